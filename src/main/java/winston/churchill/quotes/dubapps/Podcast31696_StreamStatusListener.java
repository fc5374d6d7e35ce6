package winston.churchill.quotes.dubapps;

/**
 * Playback listener for one item that keeps the error HTML and passes stream metadata on to the
 * track-info display.
 */
final class Podcast31696_StreamStatusListener implements BadHtmlTask.Listener {
    final Podcast31696 podcast;
    final AudioItem item;

    Podcast31696_StreamStatusListener(Podcast31696 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String html, int which) {
        // Only error codes -3 and -1 record the HTML; any other code leaves lastBadHtml unchanged.
        if (which == -3 || which == -1) {
            podcast.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamStatus(StreamStatus streamStatus) {
        podcast.showTrackInfo(this.item, streamStatus);
    }
}
