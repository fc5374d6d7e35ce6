/*
 * Decides how Robolectric's MediaPlayer and MediaMetadataRetriever treat each audio source by
 * reading at most its first 4096 bytes as a WAV header. install() hooks two paths: a descriptor is
 * turned into a string key with its media info registered at once, while paths and URLs are
 * described when the player asks. Retriever tags for every file the media host serves are
 * registered up front. durationOf turns the header into a millisecond duration or one of two
 * negative markers, and mediaInfo maps that to normal playback, endless playback or an IO error.
 */
package winston.churchill.quotes.dubapps;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

import stubs.MediaHostServer;

/**
 * Host side: plays the part of the device's media decoder, which Robolectric leaves out. Its
 * MediaPlayer and MediaMetadataRetriever know a source only when host code describes it; this
 * class reads the source's own bytes, as a decoder would, and describes it:
 * - an asset (a file descriptor with an offset), a downloaded file (a path) or a URL on the
 *   stand-in media host (fetched over HTTP);
 * - a WAV header gives the duration; one whose sizes are 0xFFFFFFFF, as a live encoder writes
 *   them, is a live stream: no duration and no end;
 * - a source that cannot be read or decoded fails after prepare, with MEDIA_ERROR_IO.
 * Robolectric resets these hooks after each test, so install() runs in each test's setup (and in
 * the start).
 */
public final class MediaDecoderHost {
	/**
	 * Only this much of a source is read. A data chunk whose header begins beyond it is never
	 * found, and the source then counts as unreadable.
	 */
	private static final int HEADER_BYTES = 4096;
	/**
	 * Markers returned by durationOf. Both are negative, so addTags writes no duration for them.
	 */
	private static final int LIVE = -2;
	private static final int UNREADABLE = -3;

	private MediaDecoderHost() {
	}

	public static void install() {
		DataSource.setFileDescriptorTransform(MediaDecoderHost::describeDescriptor);
		ShadowMediaPlayer.setMediaInfoProvider(MediaDecoderHost::describe);
		File root = MediaHostServer.configuredRoot();
		// root is passed twice because registerTags keeps the first argument for computing
		// relative paths while the second walks the tree.
		registerTags(root, root);
	}

	/** The retriever has no provider: the host's files are described up front, under their URLs. */
	private static void registerTags(File root, File file) {
		// listFiles returns null for anything that is not a readable directory, so a null here
		// means a file or nothing to walk.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				registerTags(root, child);
			}
		} else if (file.isFile()) {
			int duration = durationOf(read(file));
			if (duration != UNREADABLE) {
				// For example, root/media/episode-1.wav relativizes to media/episode-1.wav and is
				// registered under MediaHost.url of that path, the URL a player would be given.
				String path = root.toURI().relativize(file.toURI()).getPath();
				addTags(MediaHost.url(path), duration);
			}
		}
	}

	/** A descriptor and offset (an asset in the app's package): read the bytes there. */
	private static String describeDescriptor(FileDescriptor fd, long offset) {
		ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES);
		try {
			// The stream is left open: closing it would close the caller's descriptor.
			new FileInputStream(fd).getChannel().read(header, offset);
		} catch (IOException e) {
			// After a failed read the buffer position goes back to 0, so the header built below is
			// empty and the source is described as unreadable.
			header.clear();
		}
		// The key ties the description to this descriptor object and this offset, so reads at
		// different offsets get distinct keys.
		String key = "fd:" + Integer.toHexString(System.identityHashCode(fd)) + "@" + offset;
		int duration = durationOf(Arrays.copyOf(header.array(), header.position()));
		// Registered for both the player and the retriever under the returned key, which
		// DataSource then uses in place of the descriptor.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), mediaInfo(duration));
		addTags(key, duration);
		return key;
	}

	/** A path or URL. */
	private static ShadowMediaPlayer.MediaInfo describe(DataSource source) {
		// The shadow keeps the source string in its dataSource field, read here by reflection.
		String uri = ReflectionHelpers.getField(source, "dataSource");
		byte[] header = null;
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			header = fetch(uri);
		} else if (uri.startsWith("/")) {
			header = read(new File(uri));
		}
		// Any other kind of source leaves the header null, which durationOf treats as unreadable.
		return mediaInfo(durationOf(header));
	}

	private static ShadowMediaPlayer.MediaInfo mediaInfo(int duration) {
		if (duration == UNREADABLE) {
			// A duration of 0 and no preparation delay: prepare succeeds, and only the scheduled
			// error follows.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(0, 0);
			info.events.clear();
			// Robolectric runs a playback event only at an offset after the position playback
			// starts from, so the error comes 1 ms after prepare and start.
			info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return info;
		}
		if (duration == LIVE) {
			// A duration of -1 marks an unknown length. With the default events cleared, the only
			// event left is a no-op scheduled Integer.MAX_VALUE ms in, which playback never
			// reaches within a test.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
			info.events.clear();
			info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
			return info;
		}
		// For example, 2000 from a two-second header plays for 2000 ms and then completes.
		return new ShadowMediaPlayer.MediaInfo(duration, 0);
	}

	private static void addTags(String key, int duration) {
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
		if (duration >= 0) {
			ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_DURATION, Integer.toString(duration));
		}
	}

	/** The duration in ms from a RIFF/WAVE header, LIVE for an open-ended one, or UNREADABLE. */
	static int durationOf(byte[] bytes) {
		// The source needs at least the 12-byte RIFF header: "RIFF", a 4-byte size that is not
		// checked, then "WAVE". Chunks start at offset 12.
		if (bytes == null || bytes.length < 12 || !new String(bytes, 0, 4).equals("RIFF") || !new String(bytes, 8, 4).equals("WAVE")) {
			return UNREADABLE;
		}
		ByteBuffer b = ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		long byteRate = 0;
		for (int at = 12; at + 8 <= bytes.length; ) {
			String id = new String(bytes, at, 4);
			// Chunk sizes are unsigned 32-bit little-endian values, masked into a long so that
			// 0xFFFFFFFF stays positive.
			long size = b.getInt(at + 4) & 0xFFFFFFFFL;
			// The fmt body holds the format (2 bytes), channels (2) and sample rate (4) before the
			// byte rate, which therefore sits 16 bytes after the chunk start.
			if (id.equals("fmt ") && at + 16 <= bytes.length) {
				byteRate = b.getInt(at + 16) & 0xFFFFFFFFL;
			} else if (id.equals("data")) {
				// A data chunk seen before any fmt chunk leaves no rate to divide by.
				if (byteRate == 0) {
					return UNREADABLE;
				}
				// For example, a byte rate of 44100 and a data size of 88200 give 88200 * 1000 /
				// 44100 = 2000 ms.
				return size == 0xFFFFFFFFL ? LIVE : (int) (size * 1000 / byteRate);
			}
			// Skips the 8-byte chunk header, the body and one pad byte when the size is odd: a
			// 5-byte chunk at offset 36 moves on to 50.
			at += 8 + size + (size & 1);
		}
		// The header bytes ran out before a data chunk was found.
		return UNREADABLE;
	}

	private static byte[] read(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return head(in);
		} catch (IOException e) {
			// A missing or unreadable file becomes null, and so counts as unreadable.
			return null;
		}
	}

	private static byte[] fetch(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status other than 200, such as a 404 for a missing path, counts as
				// unreadable.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				try (InputStream in = connection.getInputStream()) {
					return head(in);
				}
			} finally {
				// Runs on every exit path, including the early return for a bad status.
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] head(InputStream in) throws IOException {
		byte[] bytes = new byte[HEADER_BYTES];
		int n = 0;
		// One read may return fewer bytes than asked, so the loop runs until the buffer is full or
		// the stream ends. The copy then trims the array to the bytes actually read.
		for (int r; n < bytes.length && (r = in.read(bytes, n, bytes.length - n)) > 0; ) {
			n += r;
		}
		return Arrays.copyOf(bytes, n);
	}
}
