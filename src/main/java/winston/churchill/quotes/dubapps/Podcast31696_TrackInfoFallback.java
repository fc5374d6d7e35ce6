package winston.churchill.quotes.dubapps;

/**
 * Runnable that shows dialog 2 with only the item's title and description when no metadata is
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
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = this.item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        podcast.prepareTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.updateTrackInfoDialog();
        podcast.showDialog(2);
        Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
