package winston.churchill.quotes.dubapps;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
final class Podcast_1586211270_427ed34677_TrackInfoFailure implements Runnable {
    final Podcast_1586211270_427ed34677 podcast;

    Podcast_1586211270_427ed34677_TrackInfoFailure(Podcast_1586211270_427ed34677 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
