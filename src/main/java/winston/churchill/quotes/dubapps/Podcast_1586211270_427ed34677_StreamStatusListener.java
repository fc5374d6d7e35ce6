/*
 * Gets BadHtmlTask callbacks for one Podcast_1586211270_427ed34677 screen and one AudioItem,
 * storing some failing uris in the screen's shared lastBad7HtmlUri field.
 */
package winston.churchill.quotes.dubapps;

/**
 * Playback listener for one item that keeps the failing uri and passes stream metadata on to the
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
    public final void onError(String uri, int code) {
        // Only error codes -3 and -1 record the uri in lastBad7HtmlUri; any other code leaves it
        // unchanged.
        if (code == -3 || code == -1) {
            podcast.lastBad7HtmlUri = uri;
        }
    }

    @Override
    public final void onStreamStatus(StreamStatus streamStatus) {
        // The item given at construction is passed along, so each listener reports status for its
        // own item only.
        podcast.showTrackInfo(this.item, streamStatus);
    }
}
