/*
 * onHandleIntent hands the intent's item, asset folder and ringtone type to setRingtone. It turns
 * setRingtone's boolean result, or any IOException or RuntimeException, into one of the two
 * broadcasts. setRingtone builds the MediaStore values, opens the source, writes the copy the way
 * the running Android version needs, makes sure a row exists, and only then changes the default
 * sound.
 */
package winston.churchill.quotes.dubapps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies one track (an asset, or a download of a remote file) to the public ringtone,
 * notification or alarm folder, adds it to MediaStore and makes it the default sound of that
 * type. From Android 10 MediaStore places the copy itself (RELATIVE_PATH); before, the file is
 * written there and its path recorded (DATA). Answers with a local RINGTONE_SET or ERROR
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "winston.churchill.quotes.dubapps.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "winston.churchill.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "winston.churchill.quotes.dubapps.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        try {
            // Without a RINGTONE_TYPE extra, the phone ringtone is set.
            done = setRingtone((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // A false return and a thrown exception end the same way, with ERROR.
        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Streams and unavailable items are refused before any storage or network work.
        if (item == null || item.isStream() || item.isUnavailable()) {
            return false;
        }
        // Notification and alarm each pick their own folder; any other type value, ringtone
        // included, uses the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        InputStream in;
        HttpURLConnection connection = null;
        // Remote items are downloaded. Local ones are read from the assets, under folder when one
        // is given, so folder "audio" and uri "bell.mp3" open "audio/bell.mp3".
        if (item.isRemote()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Only status 200 is accepted, so 206 or a redirect the connection did not follow
            // returns false.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return false;
            }
            in = connection.getInputStream();
        } else {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        // Set by the insert on Q and later; on older versions it stays null until the row is
        // inserted after the copy.
        Uri row = null;
        try {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore files the copy in the public folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                row = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (row == null) {
                    return false;
                }
                out = getContentResolver().openOutputStream(row);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return false;
                }
                File target = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                out = new FileOutputStream(target);
            }
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            // The source stream and the connection are closed on every path, including the early
            // false returns inside the try.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (row == null) {
            // Before Q the row is added only after the file is complete, at the content uri
            // MediaStore picks for that path.
            row = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)), values);
        }
        if (row == null) {
            return false;
        }
        // Writing the default sound needs permission to change system settings; a
        // SecurityException is a RuntimeException and ends as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
        return true;
    }
}
