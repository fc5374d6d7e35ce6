/*
 * Runs download requests one at a time on the IntentService worker thread. Each body goes to a
 * ".part" file beside the target, which is renamed into place once complete, and every step is
 * reported through LocalBroadcastManager. onStartCommand runs on the main thread: it records each
 * download request in queued before handing it to the worker, and a cancel request acts at once on
 * that list and on the running transfer. The lock guards queued, dropped and current, which both
 * threads touch. The worker polls the volatile cancelCurrent flag between buffers.
 */
package winston.churchill.quotes.dubapps;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

// The download service: fetches one URL at a time into a file and reports on it with local
// broadcasts. A CANCEL request is handled on the main thread, so it does not wait behind queued
// downloads.

public class FileDownloader extends IntentService
{
	public static final String ACTION_CANCEL = "winston.churchill.quotes.dubapps.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "winston.churchill.quotes.dubapps.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "winston.churchill.quotes.dubapps.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "winston.churchill.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "winston.churchill.quotes.dubapps.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "winston.churchill.quotes.dubapps.FileDownloader.broadcast.ERROR";

	public static final String EXTRA_ACCEPT_HEADER = "winston.churchill.quotes.dubapps.extra.ACCEPT_HEADER";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "winston.churchill.quotes.dubapps.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_TIMESTAMP = "winston.churchill.quotes.dubapps.extra.TIMESTAMP";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "winston.churchill.quotes.dubapps.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES = "winston.churchill.quotes.dubapps.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "winston.churchill.quotes.dubapps.extra.TOTAL_BYTES";

	private static final int MAX_REDIRECTS = 5;
	private static final long PROGRESS_INTERVAL_MS = 500;

	private final Object lock = new Object();

	// Download requests not yet picked up, and those a cancel dropped; both by identity.
	private final List<Intent> queued = new ArrayList<>();
	/**
	 * An entry stays here until onHandleIntent reaches that request and returns early, so the
	 * worker never downloads a request that a cancel already reported as CANCELLED.
	 */
	private final Set<Intent> dropped = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

	/**
	 * The request the worker is downloading, or null between requests; cancel matches its
	 * FROM_URI.
	 */
	private Intent current;
	/**
	 * Written by cancel on the main thread and read by the download loop without taking the lock.
	 */
	private volatile boolean cancelCurrent;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override public void onCreate()
	{
		super.onCreate();

		// Makes the system create Android/data/<package>/files, which holds the cache directory.
		getExternalFilesDir(null);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel is acted on here, before super queues the intent; onHandleIntent later receives
		// it and returns without doing anything.
		if( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) )
		{
			cancel(intent);
		}
		else if(intent != null)
		{
			synchronized(lock)
			{
				// Recorded before super.onStartCommand queues it, so the worker cannot start the
				// request before a cancel could find it in this list.
				queued.add(intent);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// Stops the running transfer of FROM_URI and drops its queued requests made no later than
	// the cancel. Only what was stopped or dropped is reported.
	private void cancel(Intent cancel)
	{
		String fromUri = cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		// A cancel without a timestamp uses Long.MAX_VALUE and so drops every queued request for
		// the URI. A request without one counts as 0 and is dropped by any matching cancel.
		// Example: a cancel stamped 2000 drops a request stamped 1500 but keeps one stamped 2500.
		long timestamp = cancel.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE);

		if(fromUri == null) { return; }

		List<Intent> cancelled = new ArrayList<>();

		synchronized(lock)
		{
			// The running transfer is stopped on a URI match alone; the timestamp limit applies
			// only to queued requests.
			if( (current != null) && fromUri.equals(current.getStringExtra(AudioCacheService.EXTRA_FROM_URI)) )
			{
				cancelCurrent = true;
			}

			for(Iterator<Intent> it = queued.iterator(); it.hasNext(); )
			{
				Intent request = it.next();

				if(fromUri.equals(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI))
						&& (request.getLongExtra(EXTRA_TIMESTAMP, 0) <= timestamp))
				{
					it.remove();
					dropped.add(request);
					cancelled.add(request);
				}
			}
		}

		// Sent after the lock is released; the running transfer reports its own CANCELLED once its
		// loop sees the flag.
		for(Intent request : cancelled)
		{
			broadcast(BROADCAST_CANCELLED, request);
		}
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		if( (intent == null) || ACTION_CANCEL.equals(intent.getAction()) ) { return; }

		synchronized(lock)
		{
			// Takes the request off the pending list whether or not it was dropped.
			queued.remove(intent);

			// A request dropped by cancel was already reported, so it is discarded without a
			// broadcast.
			if(dropped.remove(intent)) { return; }

			current = intent;
			// Reset under the lock together with current, so a flag left set by a cancel of the
			// previous request does not stop this one.
			cancelCurrent = false;
		}

		try
		{
			download(intent);
		}
		finally
		{
			synchronized(lock)
			{
				// Cleared even when download throws, so a later cancel cannot flag a transfer that
				// is no longer running.
				current = null;
			}
		}
	}

	private void download(Intent request)
	{
		String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

		// DOWNLOADING is sent first for every request that gets here, including those that then
		// fail or find the file already present.
		broadcast(BROADCAST_DOWNLOADING, request);

		if( (fromUri == null) || (toPath == null) || (toPath.length() <= 0) )
		{
			broadcastError(request, "No source or destination");
			return;
		}

		File target = new File(toPath);

		// Without EXTRA_OVERWRITE an existing target counts as downloaded and no connection is
		// made.
		if(!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists())
		{
			broadcastDownloaded(request);
			return;
		}

		// The body is written here and renamed onto the target only after the whole body arrived,
		// so the target never holds a partial body.
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;

		try
		{
			URL url = new URL(fromUri);
			int redirects = 0;

			while(true)
			{
				String protocol = url.getProtocol();

				// Checked on every pass, so a redirect to another scheme also ends in an error.
				if(!"http".equals(protocol) && !"https".equals(protocol))
				{
					broadcastError(request, "Unsupported URI scheme: " + protocol);
					return;
				}

				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				// Followed below, since HttpURLConnection does not cross between http and https.
				connection.setInstanceFollowRedirects(false);

				String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);

				if(accept != null)
				{
					connection.setRequestProperty("Accept", accept);
				}

				int code = connection.getResponseCode();
				String location = connection.getHeaderField("Location");

				// Redirects are followed by hand up to MAX_REDIRECTS, and a relative Location is
				// resolved against the current URL. Example: after five followed redirects, a
				// sixth 302 fails this test and ends below as the error "HTTP 302 ...". A 3xx
				// without Location ends the same way.
				if( (code >= 300) && (code < 400) && (location != null) && (redirects < MAX_REDIRECTS) )
				{
					redirects++;
					url = new URL(url, location);
					// The previous connection is closed here because the finally block only sees
					// the last one.
					connection.disconnect();
					continue;
				}

				if( (code < 200) || (code >= 300) )
				{
					broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
					return;
				}

				break;
			}

			String contentType = connection.getContentType();

			if(contentType != null)
			{
				// Parameters are cut off and the type is lower-cased, so "Audio/MPEG; charset=x"
				// becomes "audio/mpeg". It is compared with each list entry, trimmed and ignoring
				// case.
				String mediaType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
				ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

				if(unacceptable != null)
				{
					for(String type : unacceptable)
					{
						if(mediaType.equalsIgnoreCase(type.trim()))
						{
							broadcastError(request, "Unacceptable content type: " + mediaType);
							return;
						}
					}
				}
			}

			// An unknown length (-1) is reported as a total of 0.
			long total = Math.max(0, connection.getContentLengthLong());
			long written = 0;
			// Timing starts once the response headers are in, so the first progress broadcast
			// comes at least PROGRESS_INTERVAL_MS later.
			long lastProgress = SystemClock.elapsedRealtime();

			// Creates the destination directory if needed; if it cannot be created, opening the
			// FileOutputStream below fails with an IOException.
			part.getParentFile().mkdirs();

			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				int n;

				while( (n = in.read(buffer)) >= 0 )
				{
					// Checked each time a read returns and before writing; breaking out lets the
					// try block close both streams before the flag is acted on below.
					if(cancelCurrent)
					{
						break;
					}

					out.write(buffer, 0, n);
					written += n;

					long now = SystemClock.elapsedRealtime();

					// Throttles progress to at most one broadcast per PROGRESS_INTERVAL_MS; a
					// final one follows the loop.
					if(now - lastProgress >= PROGRESS_INTERVAL_MS)
					{
						lastProgress = now;
						broadcastProgress(request, written, total);
					}
				}
			}

			// A cancelled transfer leaves no part file and reports CANCELLED, not an error.
			if(cancelCurrent)
			{
				part.delete();
				broadcast(BROADCAST_CANCELLED, request);
				return;
			}

			// Reports the full byte count even when the last interval had not yet elapsed.
			broadcastProgress(request, written, total);

			if(!part.renameTo(target))
			{
				part.delete();
				broadcastError(request, "Unable to rename " + part.getName());
				return;
			}

			broadcastDownloaded(request);
		}
		catch(IOException | RuntimeException e)
		{
			part.delete();

			// Any exception raised while the cancel flag is set is reported as CANCELLED rather
			// than as an error.
			if(cancelCurrent)
			{
				broadcast(BROADCAST_CANCELLED, request);
			}
			else
			{
				broadcastError(request, e.getLocalizedMessage());
			}
		}
		finally
		{
			if(connection != null)
			{
				// Closes the last connection on every exit, including the early returns for HTTP
				// and content-type errors.
				connection.disconnect();
			}
		}
	}

	private Intent newBroadcast(String action, Intent request)
	{
		Intent intent = new Intent(action);
		// Because of this category, a receiver's IntentFilter must also list CATEGORY_DEFAULT to
		// match these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast copies the request's source, destination and cache filename, so
		// receivers can tell which request it concerns.
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return intent;
	}

	private void broadcast(String action, Intent request)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(action, request));
	}

	private void broadcastProgress(Intent request, long written, long total)
	{
		Intent intent = newBroadcast(BROADCAST_PROGRESS, request);
		intent.putExtra(EXTRA_PROGRESS_BYTES, written);
		intent.putExtra(EXTRA_TOTAL_BYTES, total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastDownloaded(Intent request)
	{
		Intent intent = newBroadcast(BROADCAST_DOWNLOADED, request);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));

		PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);

		if(autoplayIntent != null)
		{
			intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}

		// Missing values fall back to false and 0, and the autoplay PendingIntent is added only
		// when the request carried one.
		intent.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastError(Intent request, String errorMessage)
	{
		Intent intent = newBroadcast(BROADCAST_ERROR, request);

		// A null or empty message, as from an exception without one, leaves EXTRA_ERROR_MESSAGE
		// absent.
		if( (errorMessage != null) && (errorMessage.length() > 0) )
		{
			intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
