/*
 * Failure path of a track-info lookup on Podcast31696: it dismisses the waiting dialog first, then
 * shows a long toast, and opens no track-info dialog.
 */
package winston.churchill.quotes.dubapps;

import android.widget.Toast;

/**
 * Removes the getting-track-info dialog and reports that track info could not be fetched.
 */
final class Podcast31696_TrackInfoFailure implements Runnable {
    final Podcast31696 podcast;

    Podcast31696_TrackInfoFailure(Podcast31696 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Removing the dialog before the toast means the waiting dialog never stays up after a
        // failure.
        podcast.removeDialog(Podcast31696.DIALOG_GET_TRACK_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
