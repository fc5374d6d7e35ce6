/*
 * Callback given the result of a metadata lookup for one item. It fills the activity's shared
 * trackInfo fields, then prepares and shows the dialog, in the same order as the Runnable that
 * serves the no-metadata path. Title and description always come from the item, never from
 * trackInfo.
 */
package winston.churchill.quotes.dubapps;

/**
 * Replaces the progress dialog with the track info dialog and fills the track-info fields from the
 * fetched metadata.
 */
final class Podcast_1586211835_e2ddd23202_TrackInfoListener implements TrackInfoCallback {
	final Podcast_1586211835_e2ddd23202 outer;
	final AudioItem audioItem;
	
	Podcast_1586211835_e2ddd23202_TrackInfoListener(Podcast_1586211835_e2ddd23202 activity, AudioItem audioitem) {
		outer = activity;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Podcast_1586211835_e2ddd23202.TRACK_INFO_PROGRESS_DIALOG_ID);
		outer.clearTrackInfo();
		outer.trackInfoTitle = audioItem.title;
		// A null result still shows the dialog, with empty artist, album and year instead of
		// nulls.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast is always set empty here, whatever trackInfo holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.prepareTrackInfo();
		outer.showingTrackInfo = true;
		outer.updateTrackInfoDialog();
		outer.showDialog(Podcast_1586211835_e2ddd23202.TRACK_INFO_DIALOG_ID);
		// The "MediaMetadata" label tells these events apart from the "Error
		// (AssetFileDescriptor)" path in analytics.
		Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
