/*
 * Exercises AudioService through the same START and action intents the screens send, with playback
 * run by MediaDecoderHost and time advanced on the main looper. Broadcasts listens for state,
 * position, track, error and download broadcasts, and awaitState consumes STATE_CHANGED broadcasts
 * until the wanted state arrives. The tests cover asset, remote and cached sources, controls and
 * track ends under each repeat and shuffle mode, and PLAY of a playlist the service must load
 * first.
 */
package winston.churchill.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/** AudioService bound and started as the screens do, playing through the host's decoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PREFIX = "winston.churchill.quotes.dubapps.";

	@Rule
	public final MediaHost mediaHost = new MediaHost();

	private AudioService service;
	private Broadcasts broadcasts;

	@Before
	public void setUp() throws Exception {
		SystemHost.startLauncher();
		MediaDecoderHost.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		broadcasts = Broadcasts.listen(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.POSITION_CHANGED",
				PREFIX + "broadcast.TRACK_CHANGED", PREFIX + "broadcast.ERROR", PREFIX + "AudioCache.broadcast.DOWNLOADED");
		service = SystemHost.bindable(AudioService.class);
		Intent start = new Intent(PREFIX + "audio.action.START", null, SystemHost.app(), AudioService.class);
		start.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
		SystemHost.app().startService(start);
		SystemHost.runServices();
	}

	/** A screen's playlist, expanded from its arrays as its manager does. */
	private static Playlist playlist(String id, int files, int titles, int descriptions, int types) {
		Resources r = SystemHost.app().getResources();
		// The arrays are parallel: entry i of files, titles, descriptions and types all describe
		// the same track.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
		return expander.expand(r.getStringArray(files), r.getStringArray(titles), r.getStringArray(descriptions), r.getStringArray(types)).build();
	}

	private static Playlist speeches() {
		return playlist("Audioplayer_1609704979_e80117d8d0/playlist_7", R.array.Audioplayer_1609704979_e80117d8d0_track_files,
				R.array.Audioplayer_1609704979_e80117d8d0_track_titles, R.array.Audioplayer_1609704979_e80117d8d0_track_descriptions,
				R.array.Audioplayer_1609704979_e80117d8d0_track_types);
	}

	private static Playlist quotes() {
		return playlist("Podcast31696/podcast_playlist_3", R.array.Podcast31696_track_files, R.array.Podcast31696_track_titles,
				R.array.Podcast31696_track_descriptions, R.array.Podcast31696_track_types);
	}

	private void send(String action, int index) {
		Intent intent = new Intent(PREFIX + "audio.action." + action, null, SystemHost.app(), AudioService.class);
		if (index >= 0) {
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
		}
		SystemHost.app().startService(intent);
		SystemHost.runServices();
	}

	private void awaitState(String state) throws InterruptedException {
		// Each pass takes the next STATE_CHANGED broadcast, so states that come before the wanted
		// one are consumed and skipped.
		while (!state.equals(broadcasts.await(PREFIX + "broadcast.STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE"))) {
		}
	}

	private static void elapse(long ms) {
		// Advances the main looper clock, which drives position broadcasts and track ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String notificationTitle() {
		// Returns the title of the last foreground notification, e.g. the current track's title.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		return notification.extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void playsAnAssetARemoteFileAndACachedCopy() throws Exception {
		service.setPlaylist(speeches());
		// With type 0 and the cache inactive, track 0 is an asset and plays from a file.
		service.playerType = 0;
		service.setActive(false);
		send("PLAY", 0);
		awaitState("Playing");
		assertTrue(service.isPlayingFromFile());
		assertEquals(2000, service.getDuration());
		assertEquals("Blood, toil, tears and sweat", notificationTitle());
		// Playing keeps the service in the foreground.
		assertFalse(shadowOf(service).isForegroundStopped());

		// Track 2 is a remote URL and is streamed.
		send("PLAY", 2);
		awaitState("Playing");
		assertTrue(service.isStreaming());
		assertEquals(MediaHost.url("media/speeches/speech-3.wav"), service.getCurrentItem().uri);

		// the podcast screens: the cache holds a downloaded copy, which the service plays
		AudioCacheService cache = SystemHost.bindable(AudioCacheService.class);
		SystemHost.app().startService(new Intent(PREFIX + "AudioCache.action.START", null, SystemHost.app(), AudioCacheService.class));
		SystemHost.runServices();
		cache.setCurrentFile("audio_cache.dat");
		Playlist quotes = quotes();
		Intent download = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, SystemHost.app(), AudioCacheService.class);
		download.putExtra(PREFIX + "extra.FROM_URI", quotes.getUri(1));
		SystemHost.app().startService(download);
		// Blocks until the cache reports that the download of quotes track 1 is done.
		broadcasts.await(PREFIX + "AudioCache.broadcast.DOWNLOADED");

		service.setPlaylist(quotes);
		service.playerType = 2;
		// With type 2 and the cache active, the same URL now plays from the downloaded file, and
		// the cache marks it PLAYING.
		service.setActive(true);
		SystemHost.idle();
		send("PLAY", 1);
		awaitState("Playing");
		assertTrue(service.isPlayingFromFile());
		assertEquals(2000, service.getDuration());
		assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(quotes.getUri(1)));
	}

	@Test
	public void controlsAndTrackEndsFollowTheRepeatAndShuffleModes() throws Exception {
		Playlist quotes = quotes();
		service.setPlaylist(quotes);
		send("PLAY", 2);
		awaitState("Playing");
		broadcasts.clear();
		elapse(1000);
		Intent position = broadcasts.await(PREFIX + "broadcast.POSITION_CHANGED");
		// After 1000 ms, the position broadcast carries both the position and the track's URL.
		assertEquals(1000, position.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
		assertEquals(quotes.getUri(2), position.getStringExtra(PREFIX + "extra.FILE"));
		send("PAUSE", -1);
		awaitState("Paused");
		// Pausing leaves the foreground; PLAY of the same index then resumes at 1000 ms instead of
		// restarting.
		assertTrue(shadowOf(service).isForegroundStopped());
		send("PLAY", 2);
		awaitState("Playing");
		assertEquals(1000, service.getPosition());

		send("NEXT", -1);
		// With repeat off, NEXT from the last track wraps to 0, and PREVIOUS from 0 wraps back to
		// 2.
		assertEquals(0, service.trackIndex);
		send("PREVIOUS", -1);
		assertEquals(2, service.trackIndex);
		awaitState("Playing");
		// the last track ends with repeat off: Stopped
		broadcasts.clear();
		// 3000 ms runs track 2 to its end; with repeat off, the service stops and both indices
		// drop to -1.
		elapse(3000);
		awaitState("Stopped");
		assertEquals(-1, quotes.getCurrentIndex());
		assertEquals(-1, service.trackIndex);
		assertTrue(shadowOf(service).isForegroundStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 2);
		// Under ALL_TRACKS, the end of track 2 continues with track 0.
		elapse(3000);
		assertEquals(0, service.trackIndex);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		broadcasts.clear();
		// Under ONE_TRACK, track 0 starts again when it ends, announced by TRACK_CHANGED with
		// index 0.
		elapse(1000);
		assertEquals(0, broadcasts.await(PREFIX + "broadcast.TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		assertTrue(service.isPlaying());

		quotes.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// shuffle() fills shuffleOrder, and NEXT then takes the track at its second entry.
		quotes.shuffle();
		send("NEXT", -1);
		assertEquals((int) quotes.shuffleOrder.get(1), service.trackIndex);

		send("STOP", -1);
		awaitState("Stopped");
		// STOP clears the current item, and the now-playing text falls back to no_track.
		assertNull(service.getCurrentItem().uri);
		assertEquals(SystemHost.app().getString(R.string.no_track), service.getNowPlayingText());
	}

	/** As the podcast screens' notification and autoplay intents ask for it. */
	private Intent playIntent(int index) {
		Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, SystemHost.app(), AudioService.class);
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
		// The intent names the playlist by id, manager prefix and title, and carries a
		// PendingIntent that loads it from Podcast31696_playlist.json.
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
		intent.putExtra(PREFIX + "extra.PLAYLIST_ID", "Podcast31696/podcast_playlist_3");
		intent.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Podcast31696_PlaylistManager.getPrefix());
		intent.putExtra(PREFIX + "extra.TITLE", "Their finest hour");
		Intent load = Podcast31696_PlaylistManager.createLoadIntent(SystemHost.app(), "Podcast31696_playlist.json");
		// Using index as the request code keeps PendingIntents for different tracks distinct,
		// since extras alone do not make two PendingIntents differ.
		intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(SystemHost.app(), index, load, 0));
		return intent;
	}

	@Test
	public void playOfAPlaylistTheServiceDoesNotHoldLoadsItFirst() throws Exception {
		service.setPlaylist(speeches());
		SystemHost.app().startService(playIntent(2));
		SystemHost.runServices();
		// The service holds another playlist and the file has not been saved yet, so loading fails
		// with ERROR and no track is loaded.
		broadcasts.await(PREFIX + "broadcast.ERROR");
		assertFalse(service.isTrackLoaded());

		Podcast31696_PlaylistManager.setCurrentPlaylist(quotes());
		Intent save = new Intent(Podcast31696_PlaylistManager.ACTION_SAVE, null, SystemHost.app(), Podcast31696_PlaylistManager.class);
		save.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast31696_playlist.json");
		SystemHost.app().startService(save);
		// Saves the quotes playlist under the file name the load intent reads, and waits until the
		// manager reports SAVED.
		SystemHost.await("SAVED", () -> Podcast31696_PlaylistManager.getStatus(SystemHost.app()) == PlaylistStatus.SAVED);

		SystemHost.app().startService(playIntent(2));
		SystemHost.runServices();
		// The notification already shows the intent's title before playback starts.
		assertEquals("Their finest hour", notificationTitle());
		awaitState("Playing");
		assertEquals("Podcast31696/podcast_playlist_3", service.getPlaylist().id);
		// The loaded playlist has replaced the speeches, and index 2 from the intent is the one
		// playing.
		assertEquals(2, service.trackIndex);
		assertEquals("Their finest hour", notificationTitle());
	}
}
