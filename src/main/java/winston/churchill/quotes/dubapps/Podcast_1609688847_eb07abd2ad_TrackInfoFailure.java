package winston.churchill.quotes.dubapps;

import android.widget.Toast;

final class Podcast_1609688847_eb07abd2ad_TrackInfoFailure implements Runnable {
   final Podcast_1609688847_eb07abd2ad this$0;

   Podcast_1609688847_eb07abd2ad_TrackInfoFailure(Podcast_1609688847_eb07abd2ad activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
