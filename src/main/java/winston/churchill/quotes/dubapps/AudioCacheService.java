/*
 * Keeps one AudioCacheMap as the current cache, tied to a cache file name, and coordinates the
 * helper services that load, save and update such maps and download the audio files they describe.
 * Work goes out by starting AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and
 * FileDownloader with intents, and results come back as local broadcasts that four inner receivers
 * turn into state changes and this service's own broadcasts. savingFileName, loadingFileName and
 * queuedFileName track the save and load last started, while pendingDownloads and activeDownloads
 * count downloads so the foreground notification is dropped and the cache saved when the last one
 * ends. lastChangeTime against lastSaveTime decides whether a save is needed, and the static
 * cachesByName lets a map be reused by name. onCreate must run before any receiver or broadcast,
 * since it creates the broadcast manager and registers the receivers.
 */
package winston.churchill.quotes.dubapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service that manages the audio cache: downloading files, and loading and saving
// the cache maps that describe the downloaded files.

public class AudioCacheService extends Service implements AudioCacheApi
{
	// Maintains a list of AudioCacheMaps by file name, so that a cache map can be re-used
	// without re-loading it from the saved cache file.
	private static Map<String, AudioCacheMap> cachesByName;

	/**
	 * Handles AudioCacheSaver results. A result counts only when its file name equals
	 * savingFileName, so a late result for an earlier save is ignored. Every counted outcome
	 * clears savingFileName and then starts the load that was queued, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only a successful save moves lastSaveTime, so hasUnsavedChanges turns false until
			// the next status change or load moves lastChangeTime past it.
			if("winston.churchill.quotes.dubapps.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A missing name or a name that is not the one being saved leaves all state as it
				// is.
				if( (filename != null) && filename.equals(savingFileName))
				{
					lastSaveTime = System.currentTimeMillis();
					AudioCacheService.this.broadcastSaved(filename);
					// Clearing savingFileName lets startSaving accept this file name again, since
					// it refuses a name equal to savingFileName.
					savingFileName = "";

					if( (queuedFileName != null) && (queuedFileName.length() > 0) )
					{
						// Now load the file that was queued while saving...
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if("winston.churchill.quotes.dubapps.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A cancelled save leaves lastSaveTime untouched, so the cache still counts as
				// changed and the next saveCurrentCache tries again.
				if( (filename != null) && filename.equals(savingFileName))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					savingFileName = "";

					if( (queuedFileName != null) && (queuedFileName.length() > 0) )
					{
						// Now load the file that was queued while saving...
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if("winston.churchill.quotes.dubapps.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if( (filename != null) && filename.equals(savingFileName))
				{
					// The error goes out without a file name: broadcastError puts an empty
					// EXTRA_FILE. lastSaveTime is not moved, so the changes still count as
					// unsaved.
					AudioCacheService.this.broadcastError();
					savingFileName = "";

					if( (queuedFileName != null) && (queuedFileName.length() > 0) )
					{
						// Now load the file that was queued while saving...
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results for two kinds of request told apart by the MERGE_AND_DELETE
	 * extra: a plain load started by startLoader, and a merge-and-delete load started by
	 * mergeCacheFile. Plain results are matched against currentFileName or loadingFileName; merge
	 * results never touch loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("winston.churchill.quotes.dubapps.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Unlike the other branches, LOADED is not compared with loadingFileName; only a
				// non-empty name is required.
				if( (filename != null) && (filename.length() > 0) )
				{
					boolean mergeAndDelete =
							intent.getBooleanExtra("winston.churchill.quotes.dubapps.extra.MERGE_AND_DELETE", false);
					boolean doBroadcast = false;

					if(mergeAndDelete)
					{
						if( (filename.length() > 0) && (!filename.equals(currentFileName)) )
						{
							// The loaded map is looked up by name in cachesByName; if nothing is
							// registered under that name, there is no merge, no deletion and no
							// broadcast.
							AudioCacheMap cacheMap = findCache(filename);

							if(cacheMap != null)
							{
								if(cacheMap != null)
								{
									cacheMap.evictionListener = evictionListener;
									cacheMap.statusListener = cacheStatusListener;

									// The identity check keeps a map from being merged into itself
									// when the current cache is already the loaded one.
									if(cacheMap != cache && cache != null)
									{
										// The current cache map should be merged into the newly loaded
										// map, before the map is assigned as the new cache.
										cacheMap.mergeFrom(cache);
									}

									// From here the merged map is the current cache; the loaded
									// file's own name is taken out of cachesByName further down.
									cache = cacheMap;

									// The current file name is no longer associated with the old
									// AudioCacheMap, so register the current cache map with
									// the current file name again.
									registerCache(currentFileName, cache);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory. The old file is deleted on a FileDeleteTask and
								// its result is ignored.
								File f = getFileStreamPath(filename);

								String oldCacheMapPath = f.getAbsolutePath();

								if(f.exists())
								{
									// There was an old cache file that's no longer needed...
									new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
									{
										@Override public void onDeleted(boolean success)
										{
										}
									}).execute(new String[]{oldCacheMapPath});
								}

								// Remember that the file is gone, so it won't be merged again.
								markNotFound(AudioCacheService.this, filename);

								// Removing the name keeps findCache from handing out the
								// merged-away map under the old file name.
								if( (filename.length() > 0) && (cachesByName != null) )
								{
									cachesByName.remove(filename);
								}

								doBroadcast = true;
							}
						}
					}
					else if(filename.equals(currentFileName))
					{
						// A plain load of the current file: selectCache with merge true takes the
						// registered map and merges the current cache into it. If nothing is
						// registered under the name, selectCache creates an empty map instead, and
						// its call to startLoader does nothing because loadingFileName still holds
						// this name until it is cleared below.
						selectCache(filename, true);

						if(filename.equals(queuedFileName))
						{
							// The queued filename is being loaded, remove the queued status...
							queuedFileName = "";
						}

						doBroadcast = true;
						loadingFileName = "";
					}

					if(doBroadcast)
					{
						// Moving lastChangeTime makes the freshly loaded or merged map count as
						// unsaved, so the next saveCurrentCache writes it out.
						lastChangeTime = System.currentTimeMillis();

						AudioCacheService.this.broadcastLoaded(filename);
					}
				}
			}
			else if("winston.churchill.quotes.dubapps.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Only a cancel for the file being loaded is reported; clearing loadingFileName
				// lets startLoader start that file again.
				if( (filename != null) && filename.equals(loadingFileName))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			else if("winston.churchill.quotes.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete =
						intent.getBooleanExtra("winston.churchill.quotes.dubapps.extra.MERGE_AND_DELETE", false);


				// For a merge request a missing file is only recorded, so later mergeCacheFile
				// calls skip it; nothing is broadcast. markNotFound ignores a null or empty name.
				if(mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if( (filename != null) && filename.equals(loadingFileName))
				{
					AudioCacheService.this.broadcastError();
					loadingFileName = "";
				}
			}
			else if("winston.churchill.quotes.dubapps.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				boolean mergeAndDelete =
						intent.getBooleanExtra("winston.churchill.quotes.dubapps.extra.MERGE_AND_DELETE",
								false);

				// Errors of merge requests are dropped without a broadcast; only a failed plain
				// load of the file in loadingFileName is reported.
				if(!mergeAndDelete)
				{
					if( (filename != null) && filename.equals(loadingFileName))
					{
						AudioCacheService.this.broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results; FileDownloaderReceiver starts the updater for downloads
	 * that were requested by a cache file other than the current one. For a key still pending,
	 * each outcome removes it from pendingDownloads and lowers activeDownloads, ending foreground
	 * state at zero.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("winston.churchill.quotes.dubapps.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String cacheKey = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.KEY");

				if( (cacheKey != null) && (cacheKey.length() > 0) )
				{
					String filePath = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.PATH");
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

					// The autoplay PendingIntent travels in the extras copied from the downloader
					// broadcast; a PendingIntent that was cancelled is ignored.
					if(autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException ignored)
							{
							}
						}
					}

					// A key that was already removed from pendingDownloads, for instance by
					// FileDownloaderReceiver, is not counted again here, so the same download does
					// not lower activeDownloads twice through this path.
					if(isPending(cacheKey))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(cacheKey);
							if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
						}
						broadcastDownloaded(cacheKey, filePath);

						// Clamping to zero keeps a surplus decrement from carrying over and ending
						// the foreground state early during the next batch of downloads.
						activeDownloads--;

						if(activeDownloads <= 0)
						{
							// Now that there are no more downloads to be enqueued,
							// it's good to save the cache to ensure it's as up-to-date as it can be.
							activeDownloads = 0;
							saveCurrentCache();

							// stopForeground(true) also removes the shared download notification.
							AudioCacheService.this.stopForeground(true);
						}

					}
					else
					{
						// Not a pending item, but the download is still reported.
						broadcastDownloaded(cacheKey, filePath);
					}
				}
			}
			else if("winston.churchill.quotes.dubapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// The updater reports the download URI under the KEY extra, which
				// FileDownloaderReceiver filled from EXTRA_FROM_URI. Cancel and error results only
				// adjust the counts; clients get no broadcast from these branches.
				String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.KEY");

				if( (fromUri != null) && (fromUri.length() > 0) )
				{
					if(isPending(fromUri))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
						}

						activeDownloads--;

						if(activeDownloads <= 0)
						{
							// Now that there are no more downloads to be enqueued,
							// it's good to save the cache to ensure it's as up-to-date as it can be.
							activeDownloads = 0;
							saveCurrentCache();

							// Since all current downloads are complete, dismiss the foreground
							// status for the service.
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
			else if("winston.churchill.quotes.dubapps.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.KEY");

				if( (fromUri != null) && (fromUri.length() > 0) )
				{
					if(isPending(fromUri))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
						}

						activeDownloads--;

						if(activeDownloads <= 0)
						{
							// Now that there are no more downloads to be enqueued,
							// it's good to save the cache to ensure it's as up-to-date as it can be.
							activeDownloads = 0;
							saveCurrentCache();

							// Since all current downloads are complete, dismiss the foreground
							// status for the service.
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. A report applies to the current cache when its
	 * AUDIO_CACHE_FILENAME matches currentFileName or when the current cache already knows the
	 * URI; other reports are ignored, except DOWNLOADED, which is also passed to AudioCacheUpdater
	 * for the cache file that asked for it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String cacheName = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.AUDIO_CACHE_FILENAME");
			// Example: with currentFileName "a", a download started while "b" was current carries
			// "b", so requestedByCurrentFile is false and only cache.isKnown can make the report
			// apply to this cache.
			boolean requestedByCurrentFile = (cacheName != null) && cacheName.equals(currentFileName);

			if("winston.churchill.quotes.dubapps.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if( (fromUri != null) && (fromUri.length() > 0) &&
						(requestedByCurrentFile || cache.isKnown(fromUri)) )
				{
					String filePath = intent.getStringExtra(EXTRA_TO_PATH);

					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// pendingDownloads is a set, so adding a key that startDownload already added
					// changes nothing.
					addPending(fromUri);

					AudioCacheService.this.broadcastDownloading(fromUri, filePath);
				}
			}

			if("winston.churchill.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if( (fromUri != null) && (fromUri.length() > 0) )
				{
					if(requestedByCurrentFile || cache.isKnown(fromUri))
					{
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);

						// The item is marked loaded before its status changes, so a listener woken
						// by the DOWNLOADED status sees it as loaded.
						cache.setLoaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay =
								intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

						if(autoplay)
						{
							PendingIntent autoplayIntent =
									intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							if(autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException ignored)
								{
								}
							}
						}

						// noLongerPending must be read before the key is removed below. For a
						// download of the current file it is true even if the key was never
						// pending, so each finished current-file download lowers activeDownloads.
						boolean noLongerPending = requestedByCurrentFile || isPending(fromUri);

						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, filePath);

						if(noLongerPending)
						{
							activeDownloads--;

							if(activeDownloads <= 0)
							{
								// Now that there are no more downloads to be enqueued,
								// it's good to save the cache to ensure it's as up-to-date as it can be.
								activeDownloads = 0;
								saveCurrentCache();

								// Since all current downloads are complete, dismiss the foreground
								// status for the service.
								AudioCacheService.this.stopForeground(true);
							}
						}
					}

					if(!requestedByCurrentFile)
					{
						// The download was requested by some file other than the current one,
						// so the item is handed to the AudioCacheUpdater to be stored in that
						// file's cache.
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);

						// The updater is started only when the cache name, URI and path are all
						// non-empty.
						if( (cacheName != null) && !cacheName.isEmpty() && (fromUri != null) && !fromUri.isEmpty()
								&& (filePath != null) && !filePath.isEmpty() )
						{
							Intent updateIntent = new Intent("winston.churchill.quotes.dubapps.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

							if(intent != null)
							{
								// Copying the downloader's extras first carries the autoplay flag
								// and PendingIntent to the updater, whose SAVED result fires them;
								// the three explicit extras are then set on top.
								updateIntent.putExtras(intent.getExtras());
							}

							updateIntent.putExtra("winston.churchill.quotes.dubapps.extra.AUDIO_CACHE_FILENAME", cacheName);
							updateIntent.putExtra("winston.churchill.quotes.dubapps.extra.KEY", fromUri);
							updateIntent.putExtra("winston.churchill.quotes.dubapps.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if("winston.churchill.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if( (fromUri != null) && (fromUri.length() > 0) &&
						(requestedByCurrentFile || cache.isKnown(fromUri)) )
				{
					// Both byte counts default to 0 when missing and are cast to int for the
					// progress bar.
					long downloaded =
							intent.getLongExtra("winston.churchill.quotes.dubapps.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("winston.churchill.quotes.dubapps.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra(EXTRA_TO_PATH);

					String filename = "";

					// Example: path "/files/audio/a.mp3" has its last '/' before "a.mp3", so
					// "a.mp3" is shown; a path with only backslashes is cut at the last '\\', and
					// one with neither is shown whole.
					if(path != null)
					{
						filename = path;
						int slashpos = filename.lastIndexOf('/');

						if(slashpos < 0)
						{
							slashpos = filename.lastIndexOf('\\');
						}

						if(slashpos >= 0)
						{
							filename = filename.substring(slashpos + 1);
						}
					}

					// Progress reuses the shared builder and the notification id given to
					// startForeground, so it updates the one foreground notification instead of
					// adding another.
					Notification notification = getNotificationBuilder().setContentText(filename)
							.setProgress((int) total, (int) downloaded, false).build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("winston.churchill.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if( (fromUri != null) && (fromUri.length() > 0) &&
						(requestedByCurrentFile || cache.isKnown(fromUri)) )
				{
					// Cancelled downloads change only the item status and the counts; no broadcast
					// is sent to clients.
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

					if(requestedByCurrentFile || isPending(fromUri))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
						}

						activeDownloads--;

						if(activeDownloads <= 0)
						{
							// Now that there are no more downloads to be enqueued,
							// it's good to save the cache to ensure it's as up-to-date as it can be.
							activeDownloads = 0;
							saveCurrentCache();

							// Since all current downloads are complete, dismiss the foreground
							// status for the service.
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
			else if("winston.churchill.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if( (fromUri != null) && (fromUri.length() > 0) &&
						(requestedByCurrentFile || cache.isKnown(fromUri)) )
				{
					// The ERROR status is set before the broadcast, so a client reading the status
					// on receipt sees it.
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

					String errorMessage =
							intent.getStringExtra(EXTRA_ERROR_MESSAGE);

					// With a message, the text goes out under EXTRA_ERROR_MESSAGE and the URI
					// under EXTRA_FROM_URI, as broadcastErrorMessage sends them.
					if( (errorMessage != null) && (errorMessage.length() > 0) )
					{
						broadcastErrorMessage(fromUri, errorMessage);
					}
					else
					{
						AudioCacheService.this.broadcastError();
					}

					if(requestedByCurrentFile || isPending(fromUri))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
						}

						activeDownloads--;

						if(activeDownloads <= 0)
						{
							// Now that there are no more downloads to be enqueued,
							// it's good to save the cache to ensure it's as up-to-date as it can be.
							activeDownloads = 0;
							saveCurrentCache();

							// Since all current downloads are complete, dismiss the foreground
							// status for the service.
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCapacity() { return 1024; }

	/**
	 * With a service instance the changed-only save runs directly; otherwise a SAVE_CACHE intent
	 * with ONLY_IF_CHANGED asks the service, started if needed, to do the same. Both paths save
	 * only when hasUnsavedChanges is true.
	 */
	static void saveCacheIfChanged(Context context, AudioCacheService service)
	{
		if(service != null)
		{
			service.saveCurrentCache();
		}
		else
		{
			Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE,
					null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
			context.startService(intent);
		}
	}

	/**
	 * Maps a file name to a cache map in the process-wide cachesByName, which is created on first
	 * use as a ConcurrentHashMap. A null map removes the name, a null or empty name is ignored,
	 * and registering again under a name replaces the earlier map.
	 */
	public static void registerCache(String filename, AudioCacheMap cacheMap)
	{
		if( (filename != null) && (filename.length() > 0) )
		{
			if(cachesByName == null)
			{
				cachesByName = new ConcurrentHashMap<>();
			}

			if(cachesByName != null)
			{
				if(cacheMap != null)
				{
					cachesByName.put(filename, cacheMap);
				}
				else
				{
					cachesByName.remove(filename);
				}
			}
		}
	}

	private static final String PREFERENCES_CACHE_SERVICE = "AudioCacheService";
	private static final String PREFERENCE_NOTFOUND_PREFIX = "notfound_";

	/**
	 * Records in private preferences, under the notfound_ prefix plus the file name, that a cache
	 * file is gone; mergeCacheFile reads the same key and skips such files. apply writes the
	 * change asynchronously.
	 */
	private static final void markNotFound(Context context, String filename)
	{
		if( (filename != null) && (filename.length() > 0) )
		{
			SharedPreferences preferences =
					context.getSharedPreferences(PREFERENCES_CACHE_SERVICE, Context.MODE_PRIVATE);

			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if(editor != null)
				{
					editor.putBoolean(PREFERENCE_NOTFOUND_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map was registered, or when the name is
	 * not registered.
	 */
	public static final AudioCacheMap findCache(String filename)
	{
		return((filename != null) && (filename.length() > 0) && (cachesByName != null))
				? cachesByName.get(filename) : null;
	}

	/**
	 * Every broadcast this service sends or receives goes through this manager, which onCreate
	 * sets.
	 */
	LocalBroadcastManager localBroadcastManager;

	private NotificationManager notificationManager;

	private NotificationCompat.Builder notificationBuilder;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Starts AudioCacheSaver for a named file; only the name travels in the intent, and the map is
	 * registered under that name first. A name equal to savingFileName is skipped, so a second
	 * save of the file already being saved is dropped rather than queued.
	 */
	private void startSaving(String filename, AudioCacheMap cacheMap)
	{
		if( (filename != null) && (filename.length() > 0) &&
				(cacheMap != null) && (!filename.equals(savingFileName)) )
		{
			// Register the cache map against the filename, so it can be found by the
			// filename later instead of loading the file again.
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cacheMap);
			saveIntent.putExtra(EXTRA_FILENAME, filename);
			savingFileName = filename;
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * Starts AudioCacheLoader unless the file is already the one being loaded. loadingFileName
	 * stays set until a matching LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result for a plain
	 * load clears it.
	 */
	final void startLoader(String filename)
	{
		if( (filename != null) && (filename.length() > 0) && (!filename.equals(this.loadingFileName)) )
		{
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, filename);
			this.loadingFileName = filename;
			this.startService(loadIntent);

			if(filename.equals(queuedFileName))
			{
				// The queued filename is being loaded, remove the queued status...
				queuedFileName = "";
			}
		}
	}

	/**
	 * Saves the current map under currentFileName only when it changed since the last save; an
	 * empty currentFileName makes startSaving do nothing.
	 */
	private void saveCurrentCache()
	{
		if(hasUnsavedChanges())
		{
			startSaving(currentFileName, cache);
		}
	}

	/**
	 * Saves the current map under the given name whether or not it changed; a null or empty name
	 * is ignored by startSaving.
	 */
	private void saveCache(String filename)
	{
		startSaving(filename, cache);
	}

	/**
	 * Both times start at 0, so this is false before any change. Example: a status change at 5000
	 * after a save that finished at 4000 gives true until the next SAVED result sets lastSaveTime
	 * past 5000.
	 */
	private boolean hasUnsavedChanges()
	{
		return(lastChangeTime > lastSaveTime);
	}

	/**
	 * The builder is created once and reused; each caller sets its own content text and progress
	 * before building.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID).setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}

		return(notificationBuilder);
	}

	/**
	 * Called once per download actually started; the count it raises is lowered by the receivers,
	 * and the same notification id is reused each time.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		this.startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Loads the named cache file, or the current one when the FILENAME extra is missing or empty.
	 */
	public static final String ACTION_LOAD_CACHE = "winston.churchill.quotes.dubapps.AudioCache.action.LOAD_CACHE";

	// If the intent has the extra EXTRA_ONLY_IF_CHANGED and its value is true,
	// then the cache will be saved only if there are unsaved changes,
	// which may or may not be the case.
	public static final String ACTION_SAVE_CACHE = "winston.churchill.quotes.dubapps.AudioCache.action.SAVE_CACHE";
	/**
	 * onStartCommand does nothing for this action; it only makes sure the service is running.
	 */
	public static final String ACTION_START = "winston.churchill.quotes.dubapps.AudioCache.action.START";

	/**
	 * The notification channel with this id is created in onCreate on Android 8 and later.
	 */
	public static final String CHANNEL_ID = "audio_cache";

	public static final String BROADCAST_CANCELLED = "winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DELETED = "winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_DOWNLOADED = "winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_LOADED = "winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_STATUS_CHANGE = "winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_SAVED = "winston.churchill.quotes.dubapps.AudioCache.broadcast.SAVED";

	public static final String ACTION_SET_ITEM = "winston.churchill.quotes.dubapps.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "winston.churchill.quotes.dubapps.AudioCache.action.DELETE";

	public static final String EXTRA_ERROR_MESSAGE = "winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUTOPLAY = "winston.churchill.quotes.dubapps.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "winston.churchill.quotes.dubapps.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_FILE = "winston.churchill.quotes.dubapps.extra.FILE";
	public static final String EXTRA_FILENAME = "winston.churchill.quotes.dubapps.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "winston.churchill.quotes.dubapps.extra.FROM_URI";
	public static final String EXTRA_ONLY_IF_CHANGED = "winston.churchill.quotes.dubapps.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_OVERWRITE = "winston.churchill.quotes.dubapps.extra.OVERWRITE";
	public static final String EXTRA_STATUS = "winston.churchill.quotes.dubapps.extra.STATUS";
	public static final String EXTRA_TO_PATH = "winston.churchill.quotes.dubapps.extra.TO_PATH";

	/**
	 * Name under which the current map is registered and saved; empty means the current map has no
	 * file yet.
	 */
	private String currentFileName = "";

	/**
	 * A file whose load waits for the current save; the saver receiver starts it, and startLoader
	 * clears it when it is the file started.
	 */
	private String queuedFileName = "";

	/**
	 * The current map; replaced by selectCache and by merges, and null after onDestroy.
	 */
	private AudioCacheMap cache;

	/**
	 * Number of started downloads not yet finished; the service stays in the foreground while it
	 * is above zero.
	 */
	private int activeDownloads;

	/**
	 * Both names are set to empty when their receivers are registered and compared with equals on
	 * the incoming name, so a null value just matches nothing.
	 */
	private String savingFileName;
	private String loadingFileName;

	/**
	 * Set on each status change through cacheStatusListener and on each handled load.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * URIs with a download in flight; set back to null whenever its last key is removed, so every
	 * reader checks for null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * An extra listener that cacheStatusListener calls after its own broadcast, when it is
	 * non-null.
	 */
	private AudioCacheApi.StatusListener statusListener;

	/**
	 * Reports each file removed from a map: a DELETED broadcast on success, or an error broadcast
	 * with the path on failure.
	 */
	private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener()
	{
		@Override public void onEvicted(String key, String filePath, boolean success)
		{
			if(success)
			{
				broadcastDeleted(key, filePath);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Attached to every map made current; each status change marks the cache as changed and
	 * broadcasts STATUS_CHANGE with the item name and the state name.
	 */
	private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener()
	{
		@Override public void onStatusChanged(String cacheName, CacheItem.CacheState status)
		{
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();

			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, cacheName);

			localBroadcastManager.sendBroadcast(intent);

			if(statusListener != null)
			{
				statusListener.onStatusChanged(cacheName, status);
			}
		}
	};

	/**
	 * Field initializers run before this body, so evictionListener is already set when the first
	 * map is built; its statusListener is attached in onCreate.
	 */
	public AudioCacheService()
	{
		super();
		currentFileName = "";
		queuedFileName = "";

		this.cache = new AudioCacheMap(AudioCacheService.this.getDefaultCapacity(),
				evictionListener);
	}

	@Override public IBinder onBind(Intent intent)
	{
		// The binder wraps this instance so bound clients can call the AudioCacheApi methods
		// directly.
		return new ServiceBinder<>(this);
	}

	@Override public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Channels are only in use in Android 8+.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// A null map or the shared EMPTY map is replaced so later calls always have a map of their
		// own to change.
		if( (cache == null) || (cache == AudioCacheMap.EMPTY) )
		{
			cache = new AudioCacheMap(AudioCacheService.this.getDefaultCapacity(),
					evictionListener);
		}

		// (Re)assign the status listener in case it was previously set to null
		// with no replacement.
		cache.statusListener = cacheStatusListener;

		// Each receiver is registered only once per instance, and all of them take
		// CATEGORY_DEFAULT, which every broadcast here adds.
		if(downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("winston.churchill.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("winston.churchill.quotes.dubapps.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("winston.churchill.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
			filter.addAction("winston.churchill.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("winston.churchill.quotes.dubapps.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if(downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("winston.churchill.quotes.dubapps.AudioCacheSaver.broadcast.SAVED");

			filter.addAction("winston.churchill.quotes.dubapps.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("winston.churchill.quotes.dubapps.AudioCacheSaver.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if(saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				this.savingFileName = "";
			}
		}

		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("winston.churchill.quotes.dubapps.AudioCacheLoader.broadcast.LOADED");

			filter.addAction("winston.churchill.quotes.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("winston.churchill.quotes.dubapps.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("winston.churchill.quotes.dubapps.AudioCacheLoader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if(loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				this.loadingFileName = "";
			}
		}

		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("winston.churchill.quotes.dubapps.AudioCacheUpdater.broadcast.SAVED");

			filter.addAction("winston.churchill.quotes.dubapps.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("winston.churchill.quotes.dubapps.AudioCacheUpdater.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if(updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Dispatches the service actions; START_NOT_STICKY means the system does not restart the
	 * service after killing it unless intents are still pending.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if(!action.equals(ACTION_START))
		{
			if(action.equals(ACTION_SAVE_CACHE))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A missing name falls back to currentFileName; if both are empty, saveCache
				// receives the empty or null name and does nothing.
				if( (filename == null) || (filename.length() == 0) )
				{
					if( (currentFileName != null) && (currentFileName.length() > 0) )
					{
						filename = currentFileName;
					}
				}

				boolean onlyIfChanged =
						intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

				// Without ONLY_IF_CHANGED the save runs even when nothing changed.
				if(!onlyIfChanged || hasUnsavedChanges())
				{
					saveCache(filename);
				}
				// else:  do nothing: the operation was requested only if there
				// were new changes to the cache but as it turns out there were none.
			}
			else if(action.equals(ACTION_LOAD_CACHE))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if( (filename == null) || (filename.length() == 0) )
				{
					if( (currentFileName != null) && (currentFileName.length() > 0) )
					{
						filename = currentFileName;
					}
				}

				startLoader(filename);
			}
			else if(action.equals(ACTION_SET_ITEM))
			{
				// Nothing is done for this action.
			}
			else if(action.equals(ACTION_DOWNLOAD))
			{
				startDownload(intent.getStringExtra(EXTRA_FROM_URI),
						intent.getBooleanExtra(EXTRA_OVERWRITE, false),
						intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
						intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
			}
			else if(action.equals(ACTION_DELETE))
			{
				deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * Unregisters the receivers, saves unsaved changes and detaches the listeners from the map
	 * before dropping it.
	 */
	@Override public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			this.savingFileName = "";
		}

		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			this.loadingFileName = "";
		}

		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrentCache();

		// The map may stay reachable through cachesByName after this service is gone, so its
		// listeners must not keep pointing at this instance.
		if(cache != null)
		{
			cache.statusListener = null;
			cache.evictionListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * These delegates act on the current map; with no map, as after onDestroy, the setters do
	 * nothing and the getters return NONE, -1, empty strings, CacheItem.empty() or false.
	 */
	public final void setStatus(String key, CacheItem.CacheState status)
	{
		if(cache != null)
		{
			cache.setStatus(key, status);
		}
	}

	public final void setProgress(String key, int value)
	{
		if(cache != null)
		{
			cache.setProgress(key, value);
		}
	}

	public final void setProgressAndStatus(String key, int value, CacheItem.CacheState status)
	{
		if(cache != null)
		{
			cache.setProgressAndStatus(key, value, status);
		}
	}

	@Override
	public final CacheItem.CacheState getStatus(String key)
	{
		return((cache != null) ? cache.getStatus(key) : CacheItem.CacheState.NONE);
	}

	@Override
	public final int getProgress(String key)
	{
		return((cache != null) ? cache.getProgress(key) : -1);
	}

	public final void setLoaded(String key, boolean loaded)
	{
		if(cache != null)
		{
			cache.setLoaded(key, loaded);
		}
	}

	public final String getCacheDirectory()
	{
		return(cache != null) ? cache.getCacheDirectory() : "";
	}

	public final CacheItem getItem(String key)
	{
		return(cache != null ? cache.getItem(key) : CacheItem.empty());
	}

	public final boolean isKnown(String key)
	{
		return(cache != null ? cache.isKnown(key) : false);
	}

	public final boolean isDownloaded(String key)
	{
		return(cache != null ? cache.isDownloaded(key) : false);
	}

	public final String getFilePath(String key)
	{
		return(cache != null ? cache.getFilePath(key) : "");
	}

	public final String getTempPath(String key)
	{
		return(cache != null ? cache.getTempPath(key) : "");
	}

	/**
	 * A null key or a null set counts as not pending.
	 */
	final boolean isPending(String key)
	{
		return((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
	}

	private void addPending(String key)
	{
		if(pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(key);
	}
	
	/**
	 * Starts a download without overwriting and without an autoplay PendingIntent.
	 */
	public final boolean downloadAutoplay(String fromUri, boolean autoplay)
	{
		return(startDownload(fromUri, false, autoplay, null));
	}

	/**
	 * Returns true when the URI is already pending, when it is already downloaded and its file
	 * exists, or when a download is started; false when there is no map, the URI is empty or
	 * external storage is unavailable.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
	                                   PendingIntent autoplayIntent)
	{
		if(isPending(fromUri)) { return true; }

		if( (cache == null) || (fromUri == null) || (fromUri.length() <= 0) )
		{
			return(false);
		}

		if(!overwrite)
		{
			// An item listed as downloaded whose file is missing falls through and is downloaded
			// again.
			if(cache.isDownloaded(fromUri))
			{
				String cachedItemPath = cache.getFilePath(fromUri);

				File f = new File(cachedItemPath);

				if(f.exists())
				{
					cache.setStatus(fromUri, CacheItem.CacheState.READY);

					// A cached file is reported with ALREADY_IN_CACHE instead of DOWNLOADED, and
					// its status is set to READY.
					broadcastAlreadyCached(fromUri, cachedItemPath);

					return(true);
				}
			}
		}

		boolean result = false;

		if(StorageUtils.isExternalStorageAvailable())
		{
			cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

			// mkdirs makes sure the cache directory exists before the downloader writes into it;
			// its result is not checked.
			File f = new File(cache.getCacheDirectory());

			f.mkdirs();

			// Allocate a temporary path to download into.
			String tempFile = cache.allocateTempPath(fromUri);

			// The temporary path is stored as the item's path before getFilePath reads it back for
			// EXTRA_TO_PATH.
			cache.setPath(fromUri, tempFile);

			Intent intent = new Intent(this, FileDownloader.class);

			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
			intent.putExtra("winston.churchill.quotes.dubapps.extra.ACCEPT_HEADER", "audio/*");

			intent.putExtra(EXTRA_AUTOPLAY, autoplay);

			// Tags the download with the current cache name; FileDownloaderReceiver compares it
			// with currentFileName to decide where the result belongs.
			intent.putExtra("winston.churchill.quotes.dubapps.extra.AUDIO_CACHE_FILENAME", currentFileName);

			intent.putExtra("winston.churchill.quotes.dubapps.extra.TIMESTAMP", System.currentTimeMillis());

			if(autoplayIntent != null)
			{
				intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
			}

			intent.putExtra(EXTRA_OVERWRITE, false);

			ArrayList<String> unacceptables = new ArrayList<>();

			// Passed to the downloader as a MIME type it must not accept, next to the audio Accept
			// header.
			unacceptables.add("text/html");

			intent.putStringArrayListExtra("winston.churchill.quotes.dubapps.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptables);

			// Only a download that is really started increments activeDownloads and re-posts the
			// shared foreground notification; the receivers decrement once per finished download
			// and leave the foreground state when the count reaches zero.
			showForegroundNotification(getNotificationBuilder().setContentText("").build());

			// A broadcast will be sent when the file fetcher starts,
			// another one when it completes; then this service
			// modifies the associated current status of the item in the cache.
			startService(intent);

			result = true;

			// The key is added only after the download is started; the DOWNLOADING broadcast may
			// add it again.
			addPending(fromUri);
		}
		else
		{
			result = false;
		}

		return(result);
	}

	/**
	 * Returns true when storage is available and the item is listed as downloaded, even if its
	 * path is empty or its file is already gone; false otherwise. An existing file is deleted
	 * asynchronously, and the cache is updated and DELETED broadcast only after a successful
	 * delete.
	 */
	public final boolean deleteCachedFile(String fromUri)
	{
		if( (cache == null) || (fromUri == null) || (fromUri.length() <= 0) )
		{
			return(false);
		}

		if(StorageUtils.isExternalStorageAvailable() && cache.isDownloaded(fromUri))
		{
			final String filePath = cache.getFilePath(fromUri);

			if( (filePath != null) && (filePath.length() > 0) )
			{
				File f = new File(filePath);

				if(f.exists())
				{
					new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
					{
						@Override public void onDeleted(boolean success)
						{
							if(success)
							{
								cache.setLoaded(fromUri, false);
								cache.setStatus(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, filePath);
							}
							else
							{
								broadcastErrorMessage(fromUri,
										getString(R.string.unable_to_delete_file, filePath));
							}
						}
					}).execute(new String[]{filePath});
				}
				else
				{
					// The file is already gone, so only mark the item as not loaded
					// and ready, without deleting anything or sending a broadcast.
					cache.setLoaded(fromUri, false);
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
				}
			}

			return(true);
		}

		return(false);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled; the outcome comes back as a FileDownloader
	 * CANCELLED broadcast, which sets the status and adjusts the counts.
	 */
	public final void cancelDownload(String fromUri)
	{
		if( (cache == null) || (fromUri == null) || (fromUri.length() <= 0) ) { return; }

		CacheItem.CacheState status = cache.getStatus(fromUri);

		if( (status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING) )
		{
			Intent intent = new Intent("winston.churchill.quotes.dubapps.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);

			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra("winston.churchill.quotes.dubapps.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("winston.churchill.quotes.dubapps.extra.AUDIO_CACHE_FILENAME", currentFileName);

			startService(intent);
		}
	}

	/**
	 * Switches the current map to the named file: the old map is registered and saved under its
	 * own name, then selectCache without merge reuses a registered map or starts loading one.
	 * filename must be non-null; an empty name is ignored.
	 */
	public final void setCurrentFile(String filename)
	{
		if(filename.length() > 0)
		{
			// Set the new current cache map only after storing away the old one.
			if(cache != null)
			{
				if(filename.equals(currentFileName))
				{
					// The new file is already the current file: keep the current cache map.
					return;
				}

				if( (currentFileName == null) || (currentFileName.length() <= 0) )
				{
					// With no name for the current cache it can't be saved,
					// so the new file is loaded and merged with it instead.
					selectCache(filename, true);
					return;
				}

				registerCache(currentFileName, cache);
				saveCache(currentFileName);
			}

			selectCache(filename, false);
		}
	}

	/**
	 * Makes the map registered under filename current, creating and loading one when none is
	 * registered; merge true first merges the old current map into it. currentFileName is set in
	 * either case.
	 */
	private void selectCache(String filename, boolean merge)
	{
		AudioCacheMap cacheMap = findCache(filename);

		if(cacheMap == null)
		{
			// The new empty map becomes current at once; when the loader reports LOADED for this
			// name, the loader receiver runs selectCache again with merge true.
			cache = new AudioCacheMap(getDefaultCapacity(), evictionListener);
			cache.statusListener = cacheStatusListener;
			registerCache(filename, cache);
			startLoader(filename);
		}
		else
		{
			cacheMap.evictionListener = evictionListener;
			cacheMap.statusListener = cacheStatusListener;

			if(merge && (cache != null) && (cacheMap != cache))
			{
				// The current cache map should be merged into the newly loaded map,
				// before the map is assigned as the new cache.
				cacheMap.mergeFrom(cache);
			}

			cache = cacheMap;
		}

		this.currentFileName = filename;
	}

	/**
	 * Asks AudioCacheLoader to load another cache file for merging; the loader receiver sees
	 * MERGE_AND_DELETE on the result, merges the loaded map into the current one, deletes the file
	 * and marks it not found. Names already marked not found and the current file name are
	 * skipped; filename must be non-null.
	 */
	public final void mergeCacheFile(String filename)
	{
		// Check that the filename is not empty and not the current file

		if(filename.length() > 0)
		{
			boolean notFound = false;

			if(filename.length() > 0)
			{
				SharedPreferences preferences =
						getSharedPreferences(PREFERENCES_CACHE_SERVICE, Context.MODE_PRIVATE);

				if(preferences != null)
				{
					notFound = preferences.getBoolean(PREFERENCE_NOTFOUND_PREFIX + filename, false);
				}
			}

			if(!notFound)
			{
				if(!filename.equals(currentFileName))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra(EXTRA_FILENAME, filename);
					intent.putExtra("winston.churchill.quotes.dubapps.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for both save and load cancels; the file name tells clients which one was cancelled.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries no URI or file name: EXTRA_FILE is empty, so clients can't tell which item failed.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The URI goes under both EXTRA_FILE and EXTRA_FROM_URI, next to the message text.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, fromUri);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent instead of DOWNLOADED when startDownload finds the file already on disk.
	 */
	private void broadcastAlreadyCached(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
}
