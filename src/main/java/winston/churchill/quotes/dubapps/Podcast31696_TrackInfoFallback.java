/*
 * Fills the shared trackInfo fields of a Podcast31696 from one AudioItem alone, opens
 * DIALOG_TRACK_INFO, and logs the event under the AssetFileDescriptor error label.
 */
package winston.churchill.quotes.dubapps;

/**
 * Runnable that shows the track-info dialog with only the item's title and description when no metadata is
 * available.
 */
final class Podcast31696_TrackInfoFallback implements Runnable {
    final Podcast31696 podcast;
    final AudioItem item;

    Podcast31696_TrackInfoFallback(Podcast31696 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast31696.DIALOG_GET_TRACK_INFO);
        // Cleared first, and then every field is set explicitly, so no value from an earlier item
        // survives.
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = this.item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        // The order matches the metadata path in Podcast31696_TrackInfoListener: fields,
        // prepareTrackInfo, the showingTrackInfo flag, the dialog update, then showDialog.
        podcast.prepareTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.updateTrackInfoDialog();
        podcast.showDialog(Podcast31696.DIALOG_TRACK_INFO);
        Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
