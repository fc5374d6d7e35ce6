/*
 * Runnable for a failed track-info lookup: it removes the DIALOG_GETTING_TRACK_INFO progress
 * dialog and shows a long toast, leaving the trackInfo fields and showingTrackInfo as they were.
 */
package winston.churchill.quotes.dubapps;

import android.widget.Toast;

final class Podcast_1609688847_eb07abd2ad_TrackInfoFailure implements Runnable {
   final Podcast_1609688847_eb07abd2ad activity;

   Podcast_1609688847_eb07abd2ad_TrackInfoFailure(Podcast_1609688847_eb07abd2ad activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Podcast_1609688847_eb07abd2ad.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
