package winston.churchill.quotes.dubapps;

import android.widget.Toast;

/**
 * Only dismisses dialog 3 and shows a long toast. No track-info dialog follows.
 */
final class Podcast_1586211835_e2ddd23202_TrackInfoFailure implements Runnable {
	final Podcast_1586211835_e2ddd23202 outer;
	
	Podcast_1586211835_e2ddd23202_TrackInfoFailure(Podcast_1586211835_e2ddd23202 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
