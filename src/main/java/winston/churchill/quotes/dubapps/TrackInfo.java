/*
 * Copies title, artist, album and year out of a MediaMetadataRetriever and turns each missing tag
 * into "", so callers check length instead of null.
 */
package winston.churchill.quotes.dubapps;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one track; each is "" when absent, never null.
 */
class TrackInfo {
    String title = "";
    String artist = "";
    String album = "";
    String year = "";

    /**
     * Reads the tags from a retriever whose data source is set; null gives an empty TrackInfo.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        if (retriever != null) {
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file tagged with a date but no year still fills year from METADATA_KEY_DATE; the
            // date string is kept whole.
            if (info.year.length() == 0) {
                info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            }
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for a tag the file lacks.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
