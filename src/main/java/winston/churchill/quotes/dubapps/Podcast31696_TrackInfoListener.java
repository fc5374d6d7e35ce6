/*
 * Receives a TrackInfo for one AudioItem on a Podcast31696 and writes it into the screen's shared
 * trackInfo fields. It then calls prepareTrackInfo, sets showingTrackInfo, refreshes the dialog
 * and shows DIALOG_TRACK_INFO.
 */
package winston.churchill.quotes.dubapps;

/**
 * Fills the track-info fields from fetched metadata for one item, then swaps the getting-track-info
 * dialog for the track-info dialog.
 */
final class Podcast31696_TrackInfoListener implements TrackInfoCallback {
    final Podcast31696 podcast;
    final AudioItem item;

    Podcast31696_TrackInfoListener(Podcast31696 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The waiting dialog is removed before any field changes, and the track-info dialog is
        // shown only at the end.
        podcast.removeDialog(Podcast31696.DIALOG_GET_TRACK_INFO);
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
        // Shoutcast is always emptied on this path; only artist, album and year come from the
        // metadata.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        podcast.prepareTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.updateTrackInfoDialog();
        podcast.showDialog(Podcast31696.DIALOG_TRACK_INFO);
        // The MediaMetadata label is logged even when trackInfo was null, unlike the fallback
        // runnable, which logs the AssetFileDescriptor label.
        Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
