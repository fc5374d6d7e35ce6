/*
 * Delivers one TrackInfo back to whoever started a track-info lookup.
 */
package winston.churchill.quotes.dubapps;

/**
 * Result of AssetInfoTask and RemoteInfoTask, called once on the main thread. info is never null;
 * when nothing could be read its fields are all "".
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
