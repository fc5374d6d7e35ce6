package winston.churchill.quotes.dubapps;

import android.widget.Toast;

final class Podcast_1609688847_eb07abd2ad_TrackInfoFailure implements Runnable {
   final Podcast_1609688847_eb07abd2ad activity;

   Podcast_1609688847_eb07abd2ad_TrackInfoFailure(Podcast_1609688847_eb07abd2ad activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
