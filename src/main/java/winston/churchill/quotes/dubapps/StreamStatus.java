/*
 * Holds the counters and song title of a Shoutcast status line; parse builds one from text or
 * returns null, and empty() stands for a status that could not be read.
 */
package winston.churchill.quotes.dubapps;

/**
 * A Shoutcast 7.html status line. empty() is one shared instance that callers compare by
 * reference.
 */
class StreamStatus {
    private static final StreamStatus EMPTY = new StreamStatus();

    /** 1 = source connected, 0 = offline. */
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** kbps */
    int bitrate;
    private String songTitle = "";

    static StreamStatus empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses "current,status,peak,max,unique,bitrate,song title"; the title is the rest of the line
     * and may hold commas. Returns null when the text is no such line.
     */
    static StreamStatus parse(String line) {
        // The limit of 7 keeps later commas in the title: "1,1,5,32,2,32,Speech, part one" gives
        // bitrate 32 and title "Speech, part one".
        String[] parts = line.trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        StreamStatus status = new StreamStatus();
        // Each field is trimmed first, so " 1" parses; any non-number field rejects the whole line
        // with null rather than returning a half-filled status.
        try {
            status.currentListeners = Integer.parseInt(parts[0].trim());
            status.serverStatus = Integer.parseInt(parts[1].trim());
            status.peakListeners = Integer.parseInt(parts[2].trim());
            status.maxListeners = Integer.parseInt(parts[3].trim());
            status.uniqueListeners = Integer.parseInt(parts[4].trim());
            status.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        status.songTitle = parts[6].trim();
        return status;
    }
}
