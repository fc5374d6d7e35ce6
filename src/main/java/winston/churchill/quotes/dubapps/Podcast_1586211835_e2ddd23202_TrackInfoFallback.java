/*
 * On run, swaps the activity's progress dialog for its track info dialog. It removes
 * TRACK_INFO_PROGRESS_DIALOG_ID, then resets and refills the activity's shared trackInfo fields.
 * It then calls prepareTrackInfo, sets showingTrackInfo, refreshes and shows TRACK_INFO_DIALOG_ID,
 * and logs an analytics event. The fields are written before the dialog calls, so those calls see
 * this item's values.
 */
package winston.churchill.quotes.dubapps;

/**
 * This path shows the track info dialog with only the item's title and description. The other
 * track-info fields are left empty.
 */
final class Podcast_1586211835_e2ddd23202_TrackInfoFallback implements Runnable {
	final Podcast_1586211835_e2ddd23202 outer;
	final AudioItem audioItem;
	
	Podcast_1586211835_e2ddd23202_TrackInfoFallback(Podcast_1586211835_e2ddd23202 activity, AudioItem audioitem) {
		outer = activity;
		audioItem = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(Podcast_1586211835_e2ddd23202.TRACK_INFO_PROGRESS_DIALOG_ID);
		outer.clearTrackInfo();
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.prepareTrackInfo();
		outer.showingTrackInfo = true;
		outer.updateTrackInfoDialog();
		outer.showDialog(Podcast_1586211835_e2ddd23202.TRACK_INFO_DIALOG_ID);
		Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
