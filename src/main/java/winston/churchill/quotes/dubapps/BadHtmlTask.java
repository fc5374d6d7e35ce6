/*
 * Fetches the status page from the same scheme, host and port as a stream uri, takes the page body
 * with a regex and leaves its reading to StreamStatus.parse. doInBackground records uri and
 * errorCode, which onPostExecute reads back, so each instance serves a single run.
 */
package winston.churchill.quotes.dubapps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Shoutcast status page (7.html) of a live stream. On failure the listener gets
 * onError and then onStreamStatus(StreamStatus.empty()), so every caller can close its dialog.
 */
class BadHtmlTask extends TrackInfoTask<String, StreamStatus> {

    interface Listener {
        /**
         * code: -1 = I/O or connection failure, -3 = the page holds no status line, otherwise the
         * HTTP status.
         */
        void onError(String uri, int code);

        /** status is never null: StreamStatus.empty() on failure. */
        void onStreamStatus(StreamStatus status);
    }

    private static final int TIMEOUT_MS = 10000;
    private static final String USER_AGENT
            = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36";
    /**
     * A lazy, DOTALL, case-insensitive match captures the first body's inner text across lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private String uri;
    private int errorCode;

    BadHtmlTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            int code = connection.getResponseCode();
            // Any status other than 200, redirects included, becomes the error code.
            if (code != HttpURLConnection.HTTP_OK) {
                errorCode = code;
                return null;
            }
            Matcher matcher = BODY.matcher(read(connection.getInputStream()));
            // A missing body or a null result from parse both count as error -3.
            StreamStatus status = matcher.find() ? StreamStatus.parse(matcher.group(1)) : null;
            if (status == null) {
                errorCode = -3;
            }
            return status;
        } catch (IOException | RuntimeException e) {
            errorCode = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamStatus status) {
        if (status == null) {
            listener.onError(uri, errorCode);
            status = StreamStatus.empty();
        }
        listener.onStreamStatus(status);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // ISO-8859-1 maps every byte to one char, so decoding cannot fail on arbitrary bytes.
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
