/*
 * Reads the track's tags with MediaMetadataRetriever in doInBackground and hands the resulting
 * TrackInfo to the callback in onPostExecute.
 */
package winston.churchill.quotes.dubapps;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL off the main thread.
 */
class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed; params[0] is the track URL and the only parameter
            // read.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // A failed read still yields the value of TrackInfo.from(null), so the callback is
            // always invoked.
            return TrackInfo.from(null);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
