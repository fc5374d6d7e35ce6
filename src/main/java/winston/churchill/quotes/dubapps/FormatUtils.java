/*
 * Static helpers that turn milliseconds, seconds and byte counts into display text, leaving size
 * formatting to the platform Formatter.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for play times and download sizes.
 */
final class FormatUtils {

    /**
     * "m:ss", or "h:mm:ss" from one hour on; a negative value gives "0:00".
     */
    static String formatTime(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        // Integer division drops the remainder: 3,725,999 ms gives 3725 s, that is 1 h, 2 min and
        // 5 s, shown as "1:02:05". 59,999 ms gives "0:59".
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    static String formatSeconds(int seconds) {
        return formatTime(seconds * 1000);
    }

    /**
     * format takes the done size as %1$s and the total size as %2$s.
     */
    static String formatProgress(Context context, long doneBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Kilobytes, small enough for ProgressBar max and progress.
     */
    static int toProgressUnits(long bytes) {
        // Truncates: 1,536 bytes give 1 and anything under 1024 gives 0, so progress and max must
        // both pass through here to keep their ratio.
        return (int) (bytes / 1024);
    }
}
