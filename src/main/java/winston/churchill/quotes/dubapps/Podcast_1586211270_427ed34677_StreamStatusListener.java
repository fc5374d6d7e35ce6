package winston.churchill.quotes.dubapps;

/**
 * Playback listener for one item that keeps the error HTML and passes stream metadata on to the
 * track-info display.
 */
final class Podcast_1586211270_427ed34677_StreamStatusListener implements BadHtmlTask.Listener {
    final Podcast_1586211270_427ed34677 podcast;
    final AudioItem item;

    Podcast_1586211270_427ed34677_StreamStatusListener(Podcast_1586211270_427ed34677 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String html, int which) {
        // Only error codes -3 and -1 record the HTML in lastInvalidHtml; any other code leaves it
        // unchanged.
        if (which == -3 || which == -1) {
            podcast.lastInvalidHtml = html;
        }
    }

    @Override
    public final void onStreamStatus(StreamStatus streamStatus) {
        podcast.showTrackInfo(this.item, streamStatus);
    }
}
