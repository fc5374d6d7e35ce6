/*
 * Reads the mount state and free space of primary shared storage through Environment;
 * isDownloadAllowed builds on isExternalStorageAvailable.
 */
package winston.churchill.quotes.dubapps;

import android.os.Environment;

// Storage and download checks for the audio cache, which lives on primary shared storage.

public final class StorageUtils
{
	// True when primary shared storage is mounted read-write.
	public static boolean isExternalStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// True when storage is available and still has room; gates the automatic restart of queued downloads.
	public static boolean isDownloadAllowed()
	{
		// The && skips the space query when storage is unmounted, and a single usable byte already
		// counts as room.
		return isExternalStorageAvailable() && (Environment.getExternalStorageDirectory().getUsableSpace() > 0);
	}
}
