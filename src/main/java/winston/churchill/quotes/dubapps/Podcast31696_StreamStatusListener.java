/*
 * Receives BadHtmlTask callbacks for one Podcast31696 screen and one AudioItem, writing some
 * failing uris into the screen's shared lastBad7HtmlUri field.
 */
package winston.churchill.quotes.dubapps;

/**
 * Status-page listener for one item that remembers the uri whose 7.html failed and passes stream
 * metadata on to the track-info display.
 */
final class Podcast31696_StreamStatusListener implements BadHtmlTask.Listener {
    final Podcast31696 podcast;
    final AudioItem item;

    Podcast31696_StreamStatusListener(Podcast31696 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String uri, int code) {
        // Only error codes -3 and -1 record the uri; any other code leaves lastBad7HtmlUri unchanged.
        if (code == -3 || code == -1) {
            podcast.lastBad7HtmlUri = uri;
        }
    }

    @Override
    public final void onStreamStatus(StreamStatus streamStatus) {
        // The item given at construction is passed along so that showTrackInfo knows which entry
        // the status belongs to.
        podcast.showTrackInfo(this.item, streamStatus);
    }
}
