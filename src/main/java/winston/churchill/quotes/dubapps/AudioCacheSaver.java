/*
 * Writes the AudioCacheMap registered under EXTRA_FILENAME to that file in app-private storage. It
 * runs as a foreground service with an ongoing notification while requests are handled. write goes
 * through a temporary file and a rename, under FILE_LOCK, which AudioCacheUpdater also holds while
 * writing, so the two never write at once. A failed write leaves the previous cache file in place.
 * The result is announced by a local broadcast that carries the filename.
 */
package winston.churchill.quotes.dubapps;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

// Writes a registered cache map to its cache file, in the foreground.

public class AudioCacheSaver extends IntentService
{
	public static final String BROADCAST_SAVED = "winston.churchill.quotes.dubapps.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "winston.churchill.quotes.dubapps.AudioCacheSaver.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "winston.churchill.quotes.dubapps.AudioCacheSaver.broadcast.CANCELLED";

	// Differs from R.id.audio_download_notification, so stopping this never removes that one.
	private static final int NOTIFICATION_ID = 1001;

	// Cache file writes by the saver and the updater share this lock.
	static final Object FILE_LOCK = new Object();

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// The ongoing notification of the cache file services. AudioCacheService creates the channel.
	static Notification buildNotification(Context context)
	{
		return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setOngoing(true).setShowWhen(false).build();
	}

	// Writes map to <filename>.tmp, then renames that onto filename.
	static void write(Context context, String filename, AudioCacheMap map) throws IOException
	{
		synchronized(FILE_LOCK)
		{
			// The temporary file sits next to the target in the same directory, so the rename
			// stays within one file system.
			File tmp = context.getFileStreamPath(filename + ".tmp");

			// try-with-resources closes the stream before the rename, even if writeTo throws.
			try(OutputStream out = new FileOutputStream(tmp))
			{
				map.writeTo(out);
			}

			// On failure the temporary file is removed and the old cache file is left as it was.
			if(!tmp.renameTo(context.getFileStreamPath(filename)))
			{
				tmp.delete();
				throw new IOException("Unable to rename " + tmp.getName() + " to " + filename);
			}
		}
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// On every start, so the foreground rule is met even when the service is already running.
		startForeground(NOTIFICATION_ID, buildNotification(this));
		// The start request is then queued for onHandleIntent on the worker thread as usual.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		if(intent == null) { return; }

		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Only a registered map can be saved; a name with no map behind it is reported as an
		// error.
		AudioCacheMap map = AudioCacheService.findCache(filename);

		if(map == null)
		{
			broadcast(BROADCAST_ERROR, filename);
			return;
		}

		try
		{
			write(this, filename, map);
			broadcast(BROADCAST_SAVED, filename);
		}
		catch(InterruptedIOException e)
		{
			broadcast(BROADCAST_CANCELLED, filename);
		}
		catch(IOException e)
		{
			broadcast(BROADCAST_ERROR, filename);
		}
	}

	private void broadcast(String action, String filename)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
