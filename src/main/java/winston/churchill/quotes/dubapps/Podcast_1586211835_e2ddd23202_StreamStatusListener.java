/*
 * Gets BadHtmlTask callbacks for one Podcast_1586211835_e2ddd23202 screen and one AudioItem.
 * Failures may overwrite the screen's lastBad7HtmlUri, and stream status is forwarded with the
 * item to showTrackInfo.
 */
package winston.churchill.quotes.dubapps;

/**
 * Only codes -3 and -1 record the URL in lastBad7HtmlUri. Other codes are ignored.
 */
final class Podcast_1586211835_e2ddd23202_StreamStatusListener implements BadHtmlTask.Listener {
	final Podcast_1586211835_e2ddd23202 outer;
	final AudioItem audioItem;
	
	Podcast_1586211835_e2ddd23202_StreamStatusListener(Podcast_1586211835_e2ddd23202 activity, AudioItem audioitem) {
		outer = activity;
		audioItem = audioitem;
	}

	@Override
	public final void onError(String url, int httpStatusCode) {
		if (httpStatusCode == -3 || httpStatusCode == -1) outer.lastBad7HtmlUri = url;
	}

	@Override
	public final void onStreamStatus(StreamStatus status) {
		outer.showTrackInfo(audioItem, status);
	}
}
