package winston.churchill.quotes.dubapps;

/**
 * This path shows dialog 2 with only the item's title and description. The other track-info fields
 * are left empty.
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
		outer.removeDialog(3);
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
		outer.showDialog(2);
		Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
