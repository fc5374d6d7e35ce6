/*
 * Callback handed to BadHtmlTask for one item. A status result is passed on to
 * activity.showTrackInfo together with that item, while an error can at most update
 * lastBad7HtmlUri and shows nothing to the user.
 */
package winston.churchill.quotes.dubapps;

/**
 * Status page listener bound to one item. Only error codes -3 and -1 keep the stream's uri in
 * lastBad7HtmlUri, and other codes are ignored.
 */
final class Podcast_1609688847_eb07abd2ad_StreamStatusListener implements BadHtmlTask.Listener {
   final Podcast_1609688847_eb07abd2ad activity;
   final AudioItem item;

   Podcast_1609688847_eb07abd2ad_StreamStatusListener(Podcast_1609688847_eb07abd2ad activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String uri, int code) {
      if(code == -3 || code == -1) {
         this.activity.lastBad7HtmlUri = uri;
      }

   }

   @Override
   public final void onStreamStatus(StreamStatus streamStatus) {
      this.activity.showTrackInfo(this.item, streamStatus);
   }
}
