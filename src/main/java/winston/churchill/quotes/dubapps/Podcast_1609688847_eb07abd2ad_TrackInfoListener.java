package winston.churchill.quotes.dubapps;

final class Podcast_1609688847_eb07abd2ad_TrackInfoListener implements TrackInfoCallback {
   final Podcast_1609688847_eb07abd2ad this$0;
   final AudioItem val$item;

   Podcast_1609688847_eb07abd2ad_TrackInfoListener(Podcast_1609688847_eb07abd2ad activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   /**
    * Clears earlier values first so no field from a previous track remains. A null trackInfo
    * leaves artist, album and year empty. Title and description always come from the item.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      // Fields are applied before the dialog is prepared and shown.
      this.this$0.prepareTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.updateTrackInfoDialog();
      this.this$0.showDialog(2);
      Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
   }
}
