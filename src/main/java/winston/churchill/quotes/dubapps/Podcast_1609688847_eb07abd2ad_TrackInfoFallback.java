package winston.churchill.quotes.dubapps;

/**
 * Runs when metadata could not be read. It shows the track info dialog with only the item's title
 * and description, and logs a separate analytics label.
 */
final class Podcast_1609688847_eb07abd2ad_TrackInfoFallback implements Runnable {
   final Podcast_1609688847_eb07abd2ad this$0;
   final AudioItem val$item;

   Podcast_1609688847_eb07abd2ad_TrackInfoFallback(Podcast_1609688847_eb07abd2ad activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.prepareTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.updateTrackInfoDialog();
      this.this$0.showDialog(2);
      Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
