/*
 * Failure path of a track-info lookup on Podcast_1586211835_e2ddd23202: it removes
 * TRACK_INFO_PROGRESS_DIALOG_ID, then toasts the unable_to_get_track_info string.
 */
package winston.churchill.quotes.dubapps;

import android.widget.Toast;

/**
 * Only dismisses the progress dialog and shows a long toast. No track-info dialog follows.
 */
final class Podcast_1586211835_e2ddd23202_TrackInfoFailure implements Runnable {
	final Podcast_1586211835_e2ddd23202 outer;
	
	Podcast_1586211835_e2ddd23202_TrackInfoFailure(Podcast_1586211835_e2ddd23202 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(Podcast_1586211835_e2ddd23202.TRACK_INFO_PROGRESS_DIALOG_ID);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
