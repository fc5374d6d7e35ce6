/*
 * Receives a TrackInfo for one AudioItem on Podcast_1586211270_427ed34677 and writes it into the
 * screen's shared trackInfo fields. It then runs prepareTrackInfo, marks showingTrackInfo and
 * shows dialog 2.
 */
package winston.churchill.quotes.dubapps;

/**
 * Fills the track-info fields from fetched metadata for one item, then swaps dialog 3 for dialog 2
 * and logs the event.
 */
final class Podcast_1586211270_427ed34677_TrackInfoListener implements TrackInfoCallback {
    final Podcast_1586211270_427ed34677 podcast;
    final AudioItem item;

    Podcast_1586211270_427ed34677_TrackInfoListener(Podcast_1586211270_427ed34677 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dropped before any field changes, and dialog 2 appears only after all fields
        // are set.
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // Title and description always come from the item, never from trackInfo.
        podcast.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with the item's title and description and empty
        // artist, album and year.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Shoutcast is always blank on this path; only artist, album and year can come from the
        // metadata.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        podcast.prepareTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.updateTrackInfoDialog();
        podcast.showDialog(2);
        // The MediaMetadata label is logged even for a null trackInfo, unlike the fallback
        // runnable, which logs the AssetFileDescriptor label.
        Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
