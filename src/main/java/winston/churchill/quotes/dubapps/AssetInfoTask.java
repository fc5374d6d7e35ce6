/*
 * doInBackground reads the tags of the given asset descriptor with a MediaMetadataRetriever and
 * builds a TrackInfo. onPostExecute then hands that result to the callback on the main thread.
 */
package winston.churchill.quotes.dubapps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track off the main thread; closes the descriptor when done.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; any others passed in are ignored.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's slice of the file that holds it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read still yields a result, built from null, so the
            // callback is reached either way.
            return TrackInfo.from(null);
        } finally {
            // Runs on both success and failure, so the retriever and the descriptor are released
            // however the read ends.
            try {
                retriever.release();
                afd.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
