/*
 * Handles one request at a time on the IntentService worker thread. It resolves EXTRA_FILENAME in
 * app-private storage, reads that file into a fresh AudioCacheMap and registers the map with
 * AudioCacheService. Each outcome goes out as a local broadcast: loaded, file not found, cancelled
 * or error. Every broadcast echoes the filename and the merge-and-delete flag from the request.
 * read is also called by AudioCacheUpdater to fill a map of its own.
 */
package winston.churchill.quotes.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

// Loads a cache file into a new AudioCacheMap off the main thread and registers it with
// AudioCacheService under the file's name.

public class AudioCacheLoader extends IntentService
{
	public static final String BROADCAST_LOADED = "winston.churchill.quotes.dubapps.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "winston.churchill.quotes.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = "winston.churchill.quotes.dubapps.AudioCacheLoader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "winston.churchill.quotes.dubapps.AudioCacheLoader.broadcast.CANCELLED";

	/**
	 * This service only passes the flag from request to result broadcast; it deletes and merges
	 * nothing because of it.
	 */
	public static final String EXTRA_MERGE_AND_DELETE = "winston.churchill.quotes.dubapps.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	// Reads file into map; the file is left in place.
	static void read(File file, AudioCacheMap map) throws IOException
	{
		// try-with-resources closes the stream whether readFrom finishes or throws.
		try(InputStream in = new FileInputStream(file))
		{
			map.readFrom(in);
		}
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		// Nothing is broadcast for a null intent.
		if(intent == null) { return; }

		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
		// getFileStreamPath resolves the name in the app's private files directory; a null or
		// empty name gives no file.
		File file = ( (filename != null) && (filename.length() > 0) ) ? getFileStreamPath(filename) : null;

		// A missing path and a directory are both reported as not found, with the filename as
		// given, which may be null.
		if( (file == null) || !file.isFile() )
		{
			broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete, null);
			return;
		}

		// Always a new map, never the interim one the service registered while this loads.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

		try
		{
			read(file, map);
			// This line is reached only after a complete read, so on any exception the map is
			// never registered.
			AudioCacheService.registerCache(filename, map);
			broadcast(BROADCAST_LOADED, filename, mergeAndDelete, null);
		}
		catch(InterruptedIOException e)
		{
			broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete, null);
		}
		catch(IOException e)
		{
			broadcast(BROADCAST_ERROR, filename, mergeAndDelete, e.getLocalizedMessage());
		}
	}

	private void broadcast(String action, String filename, boolean mergeAndDelete, String errorMessage)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);

		// Empty messages are left out, so the extra is present only when there is text to show.
		if( (errorMessage != null) && (errorMessage.length() > 0) )
		{
			intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
