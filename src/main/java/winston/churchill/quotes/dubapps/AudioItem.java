package winston.churchill.quotes.dubapps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: an asset, a remote file, a live stream, or a feed or playlist entry
 * that is still to be expanded. Parcelable, because it travels in intent extras and saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source, parsed from the track-type tokens of the resource arrays. The lower-case
     * name is the token stored in the playlist file.
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PODCAST, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Its uri is null, so isSameItem returns false against every item, including EMPTY itself.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    /** Raw date text for DateParser: a feed's pubDate, or a year. */
    public String date;
    /** In seconds; 0 when unknown. */
    public int duration;
    /**
     * Items built by the no-argument constructor count as REMOTE until type is set;
     * createFromParcel always overwrites it.
     */
    public TrackType type = TrackType.REMOTE;

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A shared item with no uri; it is the same item as no other. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two nulls count as the same, and a null never matches a non-null item. Otherwise isSameItem
     * decides, so two items whose uris are both null are not the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    /**
     * Titles and types are ignored, so two entries with equal uris but different metadata count as
     * one item.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && uri != null && other.uri != null && uri.equals(other.uri);
    }

    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isLocal() {
        return !isRemote();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isStream() {
        return type.isLiveStream();
    }

    public boolean isDownloadable() {
        // For example, an https uri whose type is STREAM is remote but not downloadable.
        return isRemote() && !isStream() && !isUnavailable();
    }

    public boolean isUnavailable() {
        return uri == null || uri.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeInt(duration);
        // Written by name so that createFromParcel's valueOf restores the same constant.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            // valueOf throws if the name matches no constant, so writer and reader must share the
            // enum.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
