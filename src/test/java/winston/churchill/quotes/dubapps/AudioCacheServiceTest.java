/*
 * Drives AudioCacheService the way the screens do: START, bind, setCurrentFile, then DOWNLOAD and
 * DELETE intents, while recording every local broadcast in order. Assertions read that record
 * through last, status and received, and also check files on disk and item states. setUp registers
 * the receiver before startCache so the first broadcasts of a start are captured. tearDown unbinds
 * and stops the service so that each test begins with a fresh one.
 */
package winston.churchill.quotes.dubapps;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The cache jobs as the screens drive AudioCacheService (START, bind, DOWNLOAD, DELETE,
// setCurrentFile, mergeCacheFile) against the stand-in media host.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Actions are named PREFIX + "action." plus a verb, and broadcasts PREFIX + "broadcast." plus
	 * an event.
	 */
	private static final String PREFIX = "winston.churchill.quotes.dubapps.AudioCache.";

	@Rule public final MediaHost mediaHost = new MediaHost();

	private Context app;
	/**
	 * Filled on the main thread by receiver in delivery order; tests clear it to look only at
	 * later broadcasts.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent) { received.add(intent); }
	};
	/**
	 * Set by connection once the bind is delivered, and null again after a disconnect.
	 */
	private AudioCacheService cache;

	@Before public void setUp() throws Exception
	{
		// The device's shared storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SystemHost.startLauncher();
		app = SystemHost.app();
		IntentFilter filter = new IntentFilter();
		// Every broadcast kind the tests look at is registered, so received holds the full
		// sequence.
		for(String a : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE", "LOADED", "SAVED", "STATUS_CHANGE"})
		{
			filter.addAction(PREFIX + "broadcast." + a);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		startCache();
	}

	@After public void tearDown()
	{
		// Cleared so that a slowed transfer rate set by one test does not carry over into the
		// next.
		System.clearProperty("media.host.bytesPerSecond");
		stopCache();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	// As a screen does: START, bind, and make the shared file current. A new process has no
	// registered maps.
	private void startCache()
	{
		AudioCacheService.registerCache("audio_cache.dat", null);
		app.startService(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
		SystemHost.runServices();
		SystemHost.bindable(AudioCacheService.class);
		app.bindService(new Intent(app, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
		// Robolectric also records a bind as a started service; a bind starts nothing.
		shadowOf(SystemHost.app()).getNextStartedService();
		// idle delivers onServiceConnected; cache is null until then, so setCurrentFile has to
		// come after it.
		SystemHost.idle();
		cache.setCurrentFile("audio_cache.dat");
		pump();
	}

	private void stopCache()
	{
		// Unbinding comes first because a service that is both started and bound is destroyed only
		// when it is stopped and no client remains bound.
		app.unbindService(connection);
		app.stopService(new Intent(app, AudioCacheService.class));
		pump();
	}

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service, and get() returns the instance itself
			// so the tests can call it directly.
			cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override public void onServiceDisconnected(ComponentName name)
		{
			cache = null;
		}
	};

	private void pump()
	{
		SystemHost.runServices();
		SystemHost.idle();
	}

	private Intent last(String action)
	{
		// found is overwritten on each match, so the latest match wins; the result is null when
		// none arrived.
		Intent found = null;
		for(Intent i : received)
		{
			if(i.getAction().equals(PREFIX + "broadcast." + action)) { found = i; }
		}
		return found;
	}

	private Intent status(String uri, CacheItem.CacheState state)
	{
		for(Intent i : received)
		{
			// Returns the first STATUS_CHANGE for this file whose EXTRA_STATUS equals the state's
			// enum name, e.g. "ERROR".
			if(i.getAction().endsWith("STATUS_CHANGE") && uri.equals(i.getStringExtra(AudioCacheService.EXTRA_FILE))
					&& state.name().equals(i.getStringExtra(AudioCacheService.EXTRA_STATUS))) { return i; }
		}
		return null;
	}

	private List<String> received()
	{
		List<String> a = new ArrayList<>();
		for(Intent i : received)
		{
			// Keeps the text after the last dot, so "…broadcast.DOWNLOADED" becomes "DOWNLOADED";
			// a STATUS_CHANGE is replaced by its status, so the list mixes events and states.
			String s = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
			a.add(s.equals("STATUS_CHANGE") ? i.getStringExtra(AudioCacheService.EXTRA_STATUS) : s);
		}
		return a;
	}

	private void send(String action, String uri)
	{
		Intent intent = new Intent(PREFIX + "action." + action, null, app, AudioCacheService.class);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		app.startService(intent);
		pump();
	}

	private String downloaded(String path) throws Exception
	{
		String uri = MediaHost.url(path);
		send("DOWNLOAD", uri);
		// One pump does not finish the transfer, so the test waits for the DOWNLOADED broadcast
		// itself.
		SystemHost.await("DOWNLOADED", () -> last("DOWNLOADED") != null);
		return uri;
	}

	@Test public void downloadStoresTheFileAndSavesTheCache() throws Exception
	{
		String uri = downloaded("media/episode-1.wav");

		assertArrayEquals(Files.readAllBytes(new File("stubs/media/episode-1.wav").toPath()),
				Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
		List<String> got = received();
		assertTrue(got.toString(), got.indexOf("DOWNLOADING") < got.indexOf("DOWNLOADED"));
		assertEquals(uri, last("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
		assertNull(shadowOf(cache).getLastForegroundNotification());
		// SAVED can arrive after DOWNLOADED, so the test waits for it before reading the JSON from
		// the app's files directory.
		SystemHost.await("SAVED", () -> last("SAVED") != null);
		File saved = app.getFileStreamPath("audio_cache.dat");
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("\"state\":\"DOWNLOADED\""));
	}

	@Test public void cachedItemAnswersAlreadyInCacheAndDeleteRemovesIt() throws Exception
	{
		String uri = downloaded("media/episode-1.wav");
		File file = new File(cache.getFilePath(uri));

		// A second DOWNLOAD of a cached URL answers ALREADY_IN_CACHE instead of fetching the file
		// again.
		send("DOWNLOAD", uri);
		pump();
		assertNotNull(last("ALREADY_IN_CACHE"));
		// No download was started, so no downloading notification may stay up.
		assertNull(shadowOf(cache).getLastForegroundNotification());

		send("DELETE", uri);
		SystemHost.await("DELETED", () -> last("DELETED") != null);
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(uri));
		// After DELETE, the file is gone and the cache reports READY for the URL.
		assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
	}

	@Test public void missingPathEndsInError() throws Exception
	{
		String uri = MediaHost.url("media/missing.wav");
		send("DOWNLOAD", uri);
		// Waits on the ERROR status change, then reads the message from the ERROR broadcast.
		SystemHost.await("ERROR", () -> status(uri, CacheItem.CacheState.ERROR) != null);

		Intent error = last("ERROR");
		assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals("HTTP 404 Not Found", error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test public void htmlAnswerIsRefused() throws Exception
	{
		String uri = MediaHost.url("media/index.html");
		send("DOWNLOAD", uri);
		SystemHost.await("ERROR", () -> status(uri, CacheItem.CacheState.ERROR) != null);

		// A text/html answer is refused by its content type, and neither the final file nor the
		// .part file is left behind.
		assertEquals("Unacceptable content type: text/html", last("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertFalse(new File(cache.getTempPath(uri)).exists());
	}

	@Test public void cancelDuringDownloadLeavesNoFile() throws Exception
	{
		// Slows the host to 4000 bytes a second so the transfer is still running when
		// cancelDownload is called.
		System.setProperty("media.host.bytesPerSecond", "4000");
		String uri = MediaHost.url("media/episode-2.wav");
		send("DOWNLOAD", uri);
		File part = new File(cache.getTempPath(uri));
		// Waits until bytes have reached the temporary file, which shows the download has started.
		SystemHost.await(".part file", () -> part.length() > 0);

		cache.cancelDownload(uri);
		SystemHost.await("CANCELLED", () -> status(uri, CacheItem.CacheState.CANCELLED) != null);

		assertFalse(part.exists());
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertNull(last("DOWNLOADED"));
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test public void restartLoadsTheSavedCacheAndMergesAScreenFile() throws Exception
	{
		String uri = downloaded("media/episode-1.wav");
		SystemHost.await("SAVED", () -> last("SAVED") != null);
		stopCache();

		String other = MediaHost.url("media/episode-2.wav");
		// A screen's own cache map, holding progress 1234 and PAUSED for a second URL, is written
		// under the name that mergeCacheFile is given.
		AudioCacheMap screen = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		screen.setProgressAndStatus(other, 1234, CacheItem.CacheState.PAUSED);
		try(OutputStream out = new FileOutputStream(app.getFileStreamPath("Podcast31696.dat")))
		{
			screen.writeTo(out);
		}

		received.clear();
		startCache();
		SystemHost.await("LOADED", () -> last("LOADED") != null);
		assertTrue(cache.isDownloaded(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));

		cache.mergeCacheFile("Podcast31696.dat");
		// mergeCacheFile deletes the screen's file once it is merged, and that deletion is the
		// signal awaited here.
		SystemHost.await("merge", () -> !app.getFileStreamPath("Podcast31696.dat").exists());
		assertEquals(1234, cache.getProgress(other));
		assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(other));
		// The merge adds the screen's item without dropping the entry loaded from audio_cache.dat.
		assertTrue(cache.isDownloaded(uri));
	}
}
