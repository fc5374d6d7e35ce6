package winston.churchill.quotes.dubapps;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class Podcast31696_TrackInfoFailure implements Runnable {
    final Podcast31696 podcast;

    Podcast31696_TrackInfoFailure(Podcast31696 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
