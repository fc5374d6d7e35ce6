/*
 * Callback given the result of a metadata lookup for one item. It turns the progress dialog into
 * the track info dialog, filled from that result, and logs which path produced the dialog.
 */
package winston.churchill.quotes.dubapps;

final class Podcast_1609688847_eb07abd2ad_TrackInfoListener implements TrackInfoCallback {
   /**
    * Activity whose shared trackInfo fields and dialogs this callback writes.
    */
   final Podcast_1609688847_eb07abd2ad activity;
   /**
    * Item whose title and description are shown whatever the lookup returned.
    */
   final AudioItem item;

   Podcast_1609688847_eb07abd2ad_TrackInfoListener(Podcast_1609688847_eb07abd2ad activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Clears earlier values first so no field from a previous track remains. A null trackInfo
    * leaves artist, album and year empty. Title and description always come from the item.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(Podcast_1609688847_eb07abd2ad.DIALOG_GETTING_TRACK_INFO);
      this.activity.clearTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Fields are applied before the dialog is prepared and shown.
      this.activity.prepareTrackInfo();
      this.activity.showingTrackInfo = true;
      this.activity.updateTrackInfoDialog();
      this.activity.showDialog(Podcast_1609688847_eb07abd2ad.DIALOG_TRACK_INFO);
      // The "MediaMetadata" label separates this path from the "Error (AssetFileDescriptor)" one
      // in analytics.
      Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
   }
}
