/*
 * Handles ACTION_SET_DOWNLOADED requests. It finds or loads the named cache map, records the
 * item's file, marks it downloaded with the DOWNLOADED state, and writes the map back with
 * AudioCacheSaver.write. Success broadcasts SAVED with the key, the path, the autoplay flag and
 * any autoplay PendingIntent copied from the request. Failures broadcast ERROR or CANCELLED with
 * the key. The service runs in the foreground while requests are handled.
 */
package winston.churchill.quotes.dubapps;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

// Records a finished download in a cache file that is not AudioCacheService's current one, in
// the foreground.

public class AudioCacheUpdater extends IntentService
{
	public static final String ACTION_SET_DOWNLOADED = "winston.churchill.quotes.dubapps.AudioCacheUpdater.action.SET_DOWNLOADED";

	public static final String BROADCAST_SAVED = "winston.churchill.quotes.dubapps.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "winston.churchill.quotes.dubapps.AudioCacheUpdater.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "winston.churchill.quotes.dubapps.AudioCacheUpdater.broadcast.CANCELLED";

	public static final String EXTRA_AUDIO_CACHE_FILENAME = "winston.churchill.quotes.dubapps.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "winston.churchill.quotes.dubapps.extra.KEY";
	public static final String EXTRA_PATH = "winston.churchill.quotes.dubapps.extra.PATH";

	// Differs from AudioCacheSaver's id and from R.id.audio_download_notification.
	private static final int NOTIFICATION_ID = 1002;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The notification is shared with AudioCacheSaver, but posted under this service's own id.
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		// Null intents and other actions are dropped without any broadcast.
		if( (intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction()) ) { return; }

		String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);

		// All three extras are required. A missing one is reported as an error carrying whatever
		// key arrived, which may be null.
		if( (cacheName == null) || cacheName.isEmpty() || (key == null) || key.isEmpty()
				|| (path == null) || path.isEmpty() )
		{
			broadcastResult(BROADCAST_ERROR, key, null);
			return;
		}

		try
		{
			// A map that is already registered is updated in place, so its current users see the
			// change.
			AudioCacheMap map = AudioCacheService.findCache(cacheName);

			if(map == null)
			{
				// A missing file gives a new empty map.
				map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				File file = getFileStreamPath(cacheName);

				if(file.isFile())
				{
					AudioCacheLoader.read(file, map);
				}

				// Registering the newly read map lets later requests for the same cache find it
				// without reading the disk.
				AudioCacheService.registerCache(cacheName, map);
			}

			// The file name is recorded before the state becomes DOWNLOADED, so a status listener
			// told of DOWNLOADED already finds the file.
			map.setPath(key, path);
			map.setLoaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

			// The map is saved on this worker thread under FILE_LOCK, not through an
			// AudioCacheSaver request.
			AudioCacheSaver.write(this, cacheName, map);

			Intent saved = new Intent(BROADCAST_SAVED);
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(EXTRA_KEY, key);
			saved.putExtra(EXTRA_PATH, path);
			saved.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));

			// The PendingIntent is copied only when present, so the result carries the extra
			// exactly when the request did.
			if(intent.hasExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT))
			{
				saved.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
						(PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
			}

			LocalBroadcastManager.getInstance(this).sendBroadcast(saved);
		}
		catch(InterruptedIOException e)
		{
			broadcastResult(BROADCAST_CANCELLED, key, null);
		}
		catch(IOException e)
		{
			broadcastResult(BROADCAST_ERROR, key, e.getLocalizedMessage());
		}
	}

	private void broadcastResult(String action, String key, String errorMessage)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_KEY, key);

		if( (errorMessage != null) && (errorMessage.length() > 0) )
		{
			intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
