package winston.churchill.quotes.dubapps;

/**
 * Playback listener bound to one item. Only error codes -3 and -1 keep their message in
 * lastBadHtml, and other codes are ignored.
 */
final class Podcast_1609688847_eb07abd2ad_StreamStatusListener implements BadHtmlTask.Listener {
   final Podcast_1609688847_eb07abd2ad this$0;
   final AudioItem val$item;

   Podcast_1609688847_eb07abd2ad_StreamStatusListener(Podcast_1609688847_eb07abd2ad activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onError(String message, int code) {
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = message;
      }

   }

   @Override
   public final void onStreamStatus(StreamStatus streamStatus) {
      this.this$0.showTrackInfo(this.val$item, streamStatus);
   }
}
