/*
 * Runnable that takes the same steps as this package's TrackInfoListener does for a null result.
 * It removes DIALOG_GETTING_TRACK_INFO, clears and refills the activity's trackInfo fields,
 * prepares them, sets showingTrackInfo, then updates and shows DIALOG_TRACK_INFO.
 */
package winston.churchill.quotes.dubapps;

/**
 * Runs when metadata could not be read. It shows the track info dialog with only the item's title
 * and description, and logs a separate analytics label.
 */
final class Podcast_1609688847_eb07abd2ad_TrackInfoFallback implements Runnable {
   final Podcast_1609688847_eb07abd2ad activity;
   final AudioItem item;

   Podcast_1609688847_eb07abd2ad_TrackInfoFallback(Podcast_1609688847_eb07abd2ad activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Podcast_1609688847_eb07abd2ad.DIALOG_GETTING_TRACK_INFO);
      // clearTrackInfo runs before any field is set, so none of the previous track's values
      // survive into this dialog.
      this.activity.clearTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.prepareTrackInfo();
      this.activity.showingTrackInfo = true;
      this.activity.updateTrackInfoDialog();
      this.activity.showDialog(Podcast_1609688847_eb07abd2ad.DIALOG_TRACK_INFO);
      Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
