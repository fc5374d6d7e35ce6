/*
 * Failure path of a track-info lookup on Podcast_1586211270_427ed34677: it clears the waiting
 * dialog and then shows a long toast.
 */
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
        // Dialog 3 is the same id that the sibling listener and fallback remove before they show
        // dialog 2.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
