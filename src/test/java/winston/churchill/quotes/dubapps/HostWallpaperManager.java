/*
 * Shadows WallpaperManager so that setting a wallpaper from a stream works under Robolectric. The
 * stream is copied into a static byte array that tests read with wallpaper() and clear with
 * reset(), and every set is followed by an ACTION_WALLPAPER_CHANGED broadcast. The support and
 * permission checks always report true.
 */
package winston.churchill.quotes.dubapps;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The system's wallpaper service, for the tests and the start (registered in
 * robolectric.properties). Robolectric 4.18.1's own WallpaperManager shadow names a class that
 * SDK 35 lacks (android.app.wallpaper.WallpaperDescription), so any use of WallpaperManager
 * fails with NoClassDefFoundError. This one keeps the bytes it is given and, like the system,
 * broadcasts ACTION_WALLPAPER_CHANGED.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager {
	/**
	 * Static, so it is shared by every WallpaperManager instance and carries over from one test to
	 * the next until reset() runs.
	 */
	private static byte[] wallpaper;

	@Implementation
	protected boolean isWallpaperSupported() {
		return true;
	}

	@Implementation
	protected boolean isSetWallpaperAllowed() {
		return true;
	}

	@Implementation
	protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads until the end of the stream; the crop hint, the backup flag and the which target
		// are not used.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = data.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		wallpaper = out.toByteArray();
		// Sent as an ordinary application broadcast after the bytes are stored, so a receiver
		// already finds the new wallpaper in place.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		return 1;
	}

	/** The bytes of the wallpaper set last, or null. */
	public static byte[] wallpaper() {
		return wallpaper;
	}

	/** Forgets the wallpaper. Robolectric runs no resetter of a shadow the app's tests add. */
	public static void reset() {
		wallpaper = null;
	}
}
