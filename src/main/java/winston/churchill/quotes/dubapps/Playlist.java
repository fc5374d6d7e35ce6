/*
 * Holds an ordered list of AudioItems with a current index, repeat and shuffle settings and
 * descriptive metadata. It computes previous and next positions over either item order or a stored
 * shuffle permutation. PlaylistExpander builds a Playlist from string arrays, fetching RSS/Atom
 * feeds and M3U/PLS files over HTTP and putting their entries where the feed entry stood.
 * PlaylistLoader saves a Playlist as JSON through a temporary file and reads it back, with a state
 * field another thread can set to CANCELLED between steps. Metadata is copied by field name
 * through reflection, so the META list and the public String fields must stay in step.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Ordered AudioItems with a cursor, the repeat and shuffle modes and the last player state. A
 * screen and AudioService share one instance by reference. It is built by PlaylistExpander (from
 * the resource arrays, expanding feeds and playlist files over the network) or read back from its
 * JSON file by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Set on the expander only; nothing branches on it. */
    public enum ExpandMode { MANUAL, AUTOMATIC }

    public enum AdvanceReason {
        /** The screens' previous and next buttons. */
        MANUAL,
        /** AudioService at the end of a track. */
        COMPLETED
    }

    /** The descriptive metadata fields, shared by Playlist and PlaylistExpander by name. */
    private static final String[] META = { "title", "description", "author", "album", "artist",
            "genre", "artworkPath", "type", "tag", "baseName", "file", "fileName", "sourceUrl",
            "sourceName", "playlistUrl", "categoryName" };

    /**
     * Namespace of the iTunes podcast tags; with namespace processing on, parseFeed tells
     * itunes:title from a plain title by this value.
     */
    private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /**
     * Compared against the lower-cased URL path only, so a query string does not hide the
     * extension.
     */
    private static final String[] AUDIO_EXTENSIONS = { ".mp3", ".m4a", ".aac", ".ogg", ".oga",
            ".opus", ".wav", ".flac" };

    /** "<ListScreenSimpleName>/<name>"; the identity isSamePlaylist compares. */
    public String id;
    /** Asset sub-folder of the asset tracks. */
    public String folder;
    public String activityClassName;
    /** The part of id before the first '/': the list screen that owns the playlist. */
    public String activityId = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The last known player state, copied in by the screens. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of item indices, or null before shuffle(). */
    public ArrayList<Integer> shuffleOrder;

    /**
     * Each name here must also appear in META and on PlaylistExpander, because copyMeta and
     * PlaylistLoader reach these fields by name through reflection. A missing field makes build
     * throw IllegalStateException, and makes read or save throw IOException.
     */
    public String title, description, author, album, artist, genre, artworkPath, type, tag,
            baseName, file, fileName, sourceUrl, sourceName, playlistUrl, categoryName;

    /**
     * -1 means no current track; setCurrentIndex stores -1 for any out-of-range value.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so code outside this package gets instances from PlaylistExpander.build or
     * PlaylistLoader.read.
     */
    Playlist() {
    }

    /**
     * True when some entry has the token podcast or playlist and a non-empty file. Note the order
     * of the arguments: types first.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        try {
            Resources resources = context.getResources();
            String[] types = resources.getStringArray(trackTypesArrayRes);
            String[] files = resources.getStringArray(trackFilesArrayRes);
            for (int i = 0; i < types.length && i < files.length; i++) {
                AudioItem.TrackType type = typeOf(types[i], files[i]);
                if ((type == AudioItem.TrackType.PODCAST || type == AudioItem.TrackType.PLAYLIST)
                        && files[i] != null && !files[i].trim().isEmpty()) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            // a missing array means nothing to expand
        }
        return false;
    }

    /** Called before hasSameTracks; there is nothing to prepare. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example: with three items, 2 is kept, while 3 or -2 becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            // The first match wins; the result is -1 when nothing matches.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < size(); i++) {
            // A null uri never matches, so the result is then -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Playlists without an id are never the same, not even two such playlists compared with
        // each other.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasSameTracks(Object other) {
        // Compares items pairwise in order, so the same tracks in another order count as
        // different.
        if (!(other instanceof Playlist) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameItem(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** One step back in play order, wrapping to the last track; from -1 to the last track. */
    public void previous() {
        if (size() == 0) {
            currentIndex = -1;
            return;
        }
        List<Integer> order = playOrder();
        // A current index of -1 is not in the order, so position is -1 and the step wraps to the
        // last entry of the play order. Example, sequential with three items: 0 goes to 2, and 2
        // goes to 1.
        int position = order.indexOf(currentIndex);
        currentIndex = order.get(position <= 0 ? size() - 1 : position - 1);
    }

    /**
     * One step forward in play order. MANUAL wraps after the last track. COMPLETED keeps the
     * index with ONE_TRACK, wraps with ALL_TRACKS, and moves past the last track to -1 with OFF.
     */
    public void next(AdvanceReason reason) {
        if (size() == 0) {
            currentIndex = -1;
            return;
        }
        // Repeat-one holds only a valid track, and only on completion; a MANUAL step, or COMPLETED
        // from -1, advances normally.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        List<Integer> order = playOrder();
        // From -1, indexOf gives -1, so position 0 picks the first entry of the play order.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= size()) {
            // Past the end: with three items and the current track at play position 2, COMPLETED
            // with OFF stops at -1, and anything else wraps to the first entry.
            currentIndex = (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) ? -1 : order.get(0);
        } else {
            currentIndex = order.get(position);
        }
    }

    /** A new random play order over all items, with the current index first when valid. */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        // The current index is left out here and put back at the front after shuffling, so the
        // playing track keeps position 0 and next() walks the rest in random order.
        for (int i = 0; i < size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        // Uses Collections.shuffle with its default random source, so each call gives a new order.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one whose length no longer matches the item count, is rebuilt;
            // this replaces shuffleOrder and moves the current index to the front.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential order is the identity 0..size-1, built fresh on each call.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * The type of a token from the *_track_types arrays. An empty or unknown token means remote
     * for an http(s) file and asset otherwise.
     */
    static AudioItem.TrackType typeOf(String token, String file) {
        // Token matching ignores case and surrounding spaces: " Podcast " gives PODCAST.
        String t = token == null ? "" : token.trim().toLowerCase(Locale.US);
        for (AudioItem.TrackType type : AudioItem.TrackType.values()) {
            if (type.name().toLowerCase(Locale.US).equals(t)) {
                return type;
            }
        }
        // A throwaway ASSET item is built only to ask its isRemote for the fallback.
        return new AudioItem(file, null, null, AudioItem.TrackType.ASSET).isRemote()
                ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
    }

    private static void copyMeta(Object from, Object to, boolean onlyIntoNull) {
        try {
            for (String name : META) {
                Object value = from.getClass().getField(name).get(from);
                // Only non-null source values are copied, and with onlyIntoNull a target field
                // that already has a value keeps it. Example: an expander title "Speeches" and a
                // feed channel title "Feed" leave the playlist titled "Speeches".
                if (value != null && (!onlyIntoNull || to.getClass().getField(name).get(to) == null)) {
                    to.getClass().getField(name).set(to, value);
                }
            }
        } catch (ReflectiveOperationException e) {
            // Reached when a META name is missing or not public on either class.
            throw new IllegalStateException(e);
        }
    }

    private static String at(String[] array, int index) {
        // A null or too short array yields null, so the titles, descriptions and types arrays may
        // be shorter than files.
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Builds a Playlist from the four parallel resource arrays of a screen. Entries added through
     * expand() that are feeds or playlist files are fetched and replaced by their entries in
     * build(), which therefore runs on a worker thread.
     */
    public static class PlaylistExpander {
        public String id;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;
        public String folder;
        public String title, description, author, album, artist, genre, artworkPath, type, tag,
                baseName, file, fileName, sourceUrl, sourceName, playlistUrl, categoryName;

        /**
         * Values of progress, written only by build.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;

        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * Parallel to entries: marked.get(i) says whether entries.get(i) is fetched and expanded
         * in build.
         */
        private final List<Boolean> marked = new ArrayList<>();
        /**
         * Volatile so threads other than the one running build see its changes through isPending
         * and isRunning.
         */
        private volatile int progress = PENDING;
        private volatile boolean cancelled;

        /** The screen-side builder; nothing here touches the network. */
        public PlaylistExpander(Context context) {
        }

        /** The manager-side builder. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Appends one unexpanded item per entry of the arrays. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // The files array sets the count. Entries added here are never marked, so a feed
            // listed in these arrays stays a single unexpanded item.
            add(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes), false);
            return this;
        }

        /** Appends the entries and marks feeds and playlist files for expansion in build(). */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            add(files, titles, descriptions, types, true);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean mark) {
            for (int i = 0; i < files.length; i++) {
                // An empty type token still makes an http(s) file REMOTE through typeOf, but only
                // explicit podcast or playlist tokens lead to marking.
                AudioItem.TrackType trackType = typeOf(at(types, i), files[i]);
                entries.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), trackType));
                marked.add(mark && (trackType == AudioItem.TrackType.PODCAST || trackType == AudioItem.TrackType.PLAYLIST));
            }
        }

        /**
         * Creates the Playlist, fetching the marked entries (blocking network I/O). An entry that
         * fails is skipped. Returns null when cancelled, or when every marked entry failed and no
         * other item exists.
         */
        public Playlist build() {
            progress = RUNNING;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                // Folder defaults to the id, and activityId takes the text before the first '/':
                // "SpeechList/war" gives "SpeechList".
                playlist.folder = folder != null ? folder : id;
                playlist.activityClassName = detailActivityClassName;
                playlist.activityId = id == null ? "" : id.split("/", 2)[0];
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // Copies the expander's metadata first; parseFeed later adds channel metadata only
                // into fields still null, so values set here win.
                copyMeta(this, playlist, false);
                boolean anyMarked = false;
                for (int i = 0; i < entries.size(); i++) {
                    if (cancelled) {
                        return null;
                    }
                    AudioItem entry = entries.get(i);
                    // Unmarked entries are kept as they are and where they are. A marked entry is
                    // replaced by whatever its fetch yields, so feed episodes appear where the
                    // feed entry stood.
                    if (!marked.get(i)) {
                        playlist.items.add(entry);
                        continue;
                    }
                    anyMarked = true;
                    try {
                        byte[] body = fetch(entry.uri);
                        if (entry.type == AudioItem.TrackType.PODCAST) {
                            parseFeed(body, playlist);
                        } else {
                            parsePlaylistFile(new String(body, Charset.forName("UTF-8")), entry.uri, playlist);
                        }
                    } catch (IOException | XmlPullParserException e) {
                        // A failed fetch or parse is printed, and build goes on with the next
                        // entry.
                        e.printStackTrace();
                    }
                }
                // Catches a cancel that arrived during the last fetch, since fetch's "cancelled"
                // IOException was swallowed above.
                if (cancelled || (anyMarked && playlist.items.isEmpty())) {
                    return null;
                }
                return playlist;
            } finally {
                // DONE is set on every exit, including cancellation and exceptions.
                progress = DONE;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return progress == PENDING;
        }

        public boolean isRunning() {
            return progress == RUNNING;
        }

        private byte[] fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Only 200 is accepted. HttpURLConnection follows same-protocol redirects by
                // default, so an http-to-https hop ends here as an error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // A cancel aborts mid-body with an IOException, which build treats as a failed
                    // entry.
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, n);
                }
                in.close();
                // The whole body is held in memory before parsing.
                return out.toByteArray();
            } finally {
                connection.disconnect();
            }
        }

        /**
         * RSS 2.0 or Atom: one REMOTE item per entry with an enclosure, in feed order. Channel
         * metadata fills only the playlist fields that are still null.
         */
        private void parseFeed(byte[] body, Playlist playlist) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getName returns local names, so itunes:duration arrives as
            // "duration" with ITUNES_NS as its namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take it from the XML declaration or the bytes.
            parser.setInput(new ByteArrayInputStream(body), null);
            Playlist channel = new Playlist();
            List<AudioItem> found = new ArrayList<>();
            AudioItem item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (cancelled) {
                    return;
                }
                String name = parser.getName();
                // End tags are handled before the START_TAG filter below; an item that got no
                // enclosure URL is dropped.
                if (event == XmlPullParser.END_TAG && ("item".equals(name) || "entry".equals(name))) {
                    if (item != null && item.uri != null) {
                        found.add(item);
                    }
                    item = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                boolean itunes = ITUNES_NS.equals(parser.getNamespace());
                // Every element seen while an item is open belongs to that item; only elements
                // outside items set channel metadata.
                if ("item".equals(name) || "entry".equals(name)) {
                    item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                } else if (item != null) {
                    if ("enclosure".equals(name)) {
                        // Takes an RSS enclosure url or an Atom link rel=enclosure href; a later
                        // enclosure in the same item replaces an earlier one.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("link".equals(name) && "enclosure".equals(parser.getAttributeValue(null, "rel"))) {
                        item.uri = parser.getAttributeValue(null, "href");
                    } else if ("title".equals(name) && !itunes) {
                        item.title = parser.nextText().trim();
                    } else if (("description".equals(name) || "summary".equals(name)) && item.description == null) {
                        // The first description or summary is kept, and pubDate or updated is
                        // stored as raw text.
                        item.description = parser.nextText().trim();
                    } else if ("pubDate".equals(name) || "updated".equals(name)) {
                        item.date = parser.nextText().trim();
                    } else if ("duration".equals(name) && itunes) {
                        item.duration = parseDuration(parser.nextText());
                    }
                } else if ("title".equals(name) && !itunes && channel.title == null) {
                    // The first non-iTunes title wins, so an RSS image title later in the channel
                    // is ignored; description and subtitle likewise keep the first.
                    channel.title = parser.nextText().trim();
                } else if (("description".equals(name) || "subtitle".equals(name)) && channel.description == null) {
                    channel.description = parser.nextText().trim();
                } else if ("author".equals(name) && itunes) {
                    // itunes:author always overwrites, while a plain name element, such as Atom's
                    // author name, fills author only when it is still empty.
                    channel.author = parser.nextText().trim();
                } else if ("name".equals(name) && channel.author == null) {
                    channel.author = parser.nextText().trim();
                } else if ("category".equals(name) && itunes && channel.genre == null) {
                    channel.genre = parser.getAttributeValue(null, "text");
                } else if ("image".equals(name) && itunes) {
                    // itunes:image always sets the artwork, while url or logo text only fills it
                    // when still null.
                    channel.artworkPath = parser.getAttributeValue(null, "href");
                } else if (("url".equals(name) || "logo".equals(name)) && channel.artworkPath == null) {
                    channel.artworkPath = parser.nextText().trim();
                }
            }
            // Items are added only after the whole document has been parsed; a cancel returns
            // earlier with nothing added.
            playlist.items.addAll(found);
            copyMeta(channel, playlist, true);
        }

        /** "h:mm:ss", "mm:ss" or plain seconds. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // Each part multiplies the running total by 60 before adding: "1:02:03" gives
                    // ((1×60)+2)×60+3 = 3723, "90" gives 90 and "12.7" gives 12. Any unparseable
                    // part makes the whole value 0.
                    seconds = seconds * 60 + (int) Double.parseDouble(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /**
         * .m3u / .m3u8 (titles from #EXTINF) or .pls (FileN / TitleN). An entry is REMOTE when
         * its URL names an audio file, otherwise a live STREAM.
         */
        private void parsePlaylistFile(String text, String baseUrl, Playlist playlist) throws IOException {
            TreeMap<Integer, AudioItem> pls = new TreeMap<>();
            String extinf = null;
            // PLS is recognised only by a leading "[playlist]", in any case; anything else is read
            // as M3U.
            boolean isPls = text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (isPls) {
                    int eq = line.indexOf('=');
                    // Keys are lower-cased and taken before the first '='; a line that starts with
                    // '=' or has none gets the empty key and is ignored.
                    String key = eq > 0 ? line.substring(0, eq).toLowerCase(Locale.US) : "";
                    boolean isFile = key.matches("file\\d+");
                    if (isFile || key.matches("title\\d+")) {
                        // The digits after file or title. The TreeMap keeps numeric order, so
                        // File10 sorts after File2, and File2 and Title2 end up in the same item.
                        Integer n = Integer.valueOf(key.replaceAll("\\D", ""));
                        if (!pls.containsKey(n)) {
                            pls.put(n, new AudioItem());
                        }
                        if (isFile) {
                            // Relative entries are resolved against the playlist URL; a malformed
                            // one throws, and build skips the whole file.
                            pls.get(n).uri = new URL(new URL(baseUrl), line.substring(eq + 1).trim()).toString();
                        } else {
                            pls.get(n).title = line.substring(eq + 1).trim();
                        }
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:123,Speech" gives the title "Speech" to the next URL line only.
                    extinf = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    AudioItem item = new AudioItem(new URL(new URL(baseUrl), line).toString(), extinf, null, null);
                    // Keys 0, 1, 2 and so on keep M3U lines in file order.
                    pls.put(pls.size(), item);
                    extinf = null;
                }
            }
            for (AudioItem item : pls.values()) {
                // A PLS number with only a TitleN and no FileN has no uri and is left out.
                if (item.uri != null) {
                    String path = new URL(item.uri).getPath().toLowerCase(Locale.US);
                    item.type = AudioItem.TrackType.STREAM;
                    for (String extension : AUDIO_EXTENSIONS) {
                        if (path.endsWith(extension)) {
                            item.type = AudioItem.TrackType.REMOTE;
                        }
                    }
                    playlist.items.add(item);
                }
            }
        }
    }

    /**
     * Reads and writes a playlist's JSON file in the app's private files directory. Managers may
     * set state to CANCELLED from the main thread; open and save check it between steps.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Written as "format" into every saved file.
         */
        private static final int FORMAT = 1;

        /**
         * Volatile so a CANCELLED written by another thread is seen by step and isCancelled.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** The save time: read from the file by open(), written by save(). In epoch ms. */
        public long timestamp;

        /**
         * The playlist that save writes; the loading constructor leaves it null.
         */
        private Playlist playlist;
        /**
         * The parsed file, set by open and required by read.
         */
        private JSONObject json;

        /** For loading. */
        public PlaylistLoader() {
        }

        /** For saving the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /** Moves to next unless a cancel arrived meanwhile. */
        private boolean step(LoadState next) {
            // Synchronized so the check and the write happen together; once the state is
            // CANCELLED, no later step changes it.
            synchronized (this) {
                if (state == LoadState.CANCELLED) {
                    return false;
                }
                state = next;
                return true;
            }
        }

        /**
         * Reads and parses the file. Throws FileNotFoundException when there is none, and
         * IOException (state FAILED) for a read or JSON error.
         */
        public void open(Context context, String filename) throws IOException {
            if (!step(LoadState.RUNNING)) {
                // A loader cancelled before starting returns without reading or throwing, and json
                // stays null, so read then throws.
                return;
            }
            try {
                FileInputStream in = context.openFileInput(filename);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancel during the read stops before parsing, and json stays null.
                if (isCancelled()) {
                    return;
                }
                JSONObject parsed = new JSONObject(new String(out.toByteArray(), Charset.forName("UTF-8")));
                json = parsed;
                // A file without a timestamp yields 0.
                timestamp = parsed.optLong("timestamp", 0L);
                step(LoadState.DONE);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its clause comes first;
                // it is rethrown unchanged, letting callers tell a missing file apart.
                step(LoadState.FAILED);
                throw e;
            } catch (IOException | JSONException e) {
                step(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Builds the Playlist from the file read by open(). The player state comes back Stopped. */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                throw new IOException("no playlist file was opened");
            }
            // The result of step is ignored, so read runs even after a cancel, and the state then
            // stays CANCELLED when it finishes.
            step(LoadState.RUNNING);
            try {
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.folder = json.optString("folder", null);
                result.activityClassName = json.optString("activityClassName", null);
                result.activityId = json.optString("activityId", "");
                // An unknown mode name makes valueOf throw IllegalArgumentException, which is
                // reported as IOException.
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    result.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        result.shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONObject meta = json.optJSONObject("meta");
                for (String name : META) {
                    if (meta != null && meta.has(name)) {
                        // Only keys present in the file are set; save leaves out fields that were
                        // null, so they stay null here.
                        Playlist.class.getField(name).set(result, meta.getString(name));
                    }
                }
                JSONArray list = json.optJSONArray("items");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    // The type is read back through typeOf, which matches the lower-cased names
                    // save writes; an unknown token falls back to remote or asset by the uri.
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), typeOf(o.optString("type", ""), o.optString("uri", null)));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.date = o.optString("date", null);
                    item.duration = o.optInt("duration", 0);
                    result.items.add(item);
                }
                // A stored index outside the loaded items becomes -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                step(LoadState.DONE);
                return result;
            } catch (JSONException | ReflectiveOperationException | IllegalArgumentException e) {
                step(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes filename + ".tmp", then renames it over filename. */
        public void save(Context context, String filename) throws IOException {
            if (!step(LoadState.RUNNING)) {
                // Unlike open, a save that was already cancelled throws.
                throw new IOException("cancelled");
            }
            try {
                // Captured before writing; timestamp is updated only after the rename has
                // succeeded.
                long now = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("format", FORMAT);
                o.put("timestamp", now);
                o.put("id", playlist.id);
                o.put("folder", playlist.folder);
                o.put("activityClassName", playlist.activityClassName);
                o.put("activityId", playlist.activityId);
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("currentIndex", playlist.getCurrentIndex());
                if (playlist.shuffleOrder != null) {
                    o.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONObject meta = new JSONObject();
                for (String name : META) {
                    // org.json's put drops a key whose value is null, so null metadata fields, and
                    // likewise null item fields below, are absent from the file.
                    meta.put(name, Playlist.class.getField(name).get(playlist));
                }
                o.put("meta", meta);
                JSONArray list = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("album", item.album);
                    i.put("artist", item.artist);
                    i.put("date", item.date);
                    i.put("duration", item.duration);
                    i.put("type", item.type.name().toLowerCase(Locale.US));
                    list.put(i);
                }
                o.put("items", list);
                // The last cancel check, made before the file system is touched; a cancel after
                // this point does not stop the write.
                if (isCancelled()) {
                    throw new IOException("cancelled");
                }
                // Writing to a temporary name first means a failed or interrupted write leaves the
                // existing file as it was.
                String tmp = filename + ".tmp";
                FileOutputStream out = context.openFileOutput(tmp, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes(Charset.forName("UTF-8")));
                } finally {
                    out.close();
                }
                // Paths are built from getFilesDir because openFileOutput took a bare name inside
                // that directory.
                if (!new File(context.getFilesDir(), tmp).renameTo(new File(context.getFilesDir(), filename))) {
                    throw new IOException("cannot rename " + tmp + " to " + filename);
                }
                timestamp = now;
                step(LoadState.DONE);
            } catch (JSONException | ReflectiveOperationException e) {
                step(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                // The "cancelled" IOException also lands here; step cannot overwrite CANCELLED, so
                // the state stays CANCELLED rather than FAILED.
                step(LoadState.FAILED);
                throw e;
            }
        }
    }
}
