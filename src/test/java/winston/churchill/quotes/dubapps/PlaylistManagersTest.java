/*
 * Runs each of five playlist manager services through the same script, using a table of Manager
 * rows. Each row bundles the service class, its action prefix, static accessors for the in-memory
 * playlist and status, the expected track count and four resource arrays. The expand helper seeds
 * a MANUAL playlist, subscribes to every outcome broadcast and then starts EXPAND. The same
 * Broadcasts object is handed on to load, which starts LOAD and waits for one named outcome. The
 * tests chain expand, load, SAVE, stale and missing files, a closed media host, and a CANCEL sent
 * mid-download.
 */
package winston.churchill.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The five playlist managers, driven with LOAD, EXPAND, SAVE and CANCEL as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Extras use this one fixed prefix for every manager, while actions and broadcasts use each
	 * manager's own prefix.
	 */
	private static final String EXTRA = "winston.churchill.quotes.dubapps.PlaylistManager.extra.";

	@Rule
	public final MediaHost mediaHost = new MediaHost();

	/**
	 * One table row, so the tests can loop over all managers with the same steps.
	 */
	private static final class Manager {
		final Class<? extends Service> cls;
		final String screen, seedId, prefix;
		final Consumer<Playlist> set;
		final Supplier<Playlist> get;
		final Supplier<PlaylistStatus> status;
		/**
		 * Resource ids in the order files, titles, descriptions, track types, which expand reads
		 * by index 0 to 3.
		 */
		final int[] arrays;
		/**
		 * Size expected after expansion; the value 6 also marks the audio player, whose entries
		 * are handled differently in the tests.
		 */
		final int tracks;

		Manager(Class<? extends Service> cls, String seedName, String prefix, Consumer<Playlist> set, Supplier<Playlist> get,
				Supplier<PlaylistStatus> status, int tracks, int... arrays) {
			this.cls = cls;
			// Strips the class suffix to name the screen. For example,
			// Podcast31696_PlaylistManager gives screen Podcast31696, seedId
			// Podcast31696/podcast_playlist_3 and file Podcast31696_playlist.json.
			this.screen = cls.getSimpleName().replace("_PlaylistManager", "");
			this.seedId = screen + "/" + seedName;
			this.prefix = prefix;
			this.set = set;
			this.get = get;
			this.status = status;
			this.tracks = tracks;
			this.arrays = arrays;
		}

		Intent intent(String action) {
			// Explicit intent aimed at the manager class, with an action such as prefix +
			// "action.EXPAND".
			return new Intent(prefix + "action." + action, null, SystemHost.app(), cls);
		}

		String file() {
			return screen + "_playlist.json";
		}
	}

	private Manager[] managers;

	@Before
	public void setUp() throws Exception {
		// The app starts before the table is built, because the intents and status suppliers go
		// through SystemHost.app().
		SystemHost.startLauncher();
		managers = new Manager[] {
			new Manager(Podcast31696_PlaylistManager.class, "podcast_playlist_3", Podcast31696_PlaylistManager.getPrefix(),
					Podcast31696_PlaylistManager::setCurrentPlaylist, Podcast31696_PlaylistManager::getCurrentPlaylist,
					() -> Podcast31696_PlaylistManager.getStatus(SystemHost.app()), 3,
					R.array.Podcast31696_track_files, R.array.Podcast31696_track_titles,
					R.array.Podcast31696_track_descriptions, R.array.Podcast31696_track_types),
			new Manager(Podcast_1586211270_427ed34677_PlaylistManager.class, "podcast_playlist_5", Podcast_1586211270_427ed34677_PlaylistManager.getActionPrefix(),
					Podcast_1586211270_427ed34677_PlaylistManager::setCurrentPlaylist, Podcast_1586211270_427ed34677_PlaylistManager::getCurrentPlaylist,
					() -> Podcast_1586211270_427ed34677_PlaylistManager.readStatus(SystemHost.app()), 3,
					R.array.Podcast_1586211270_427ed34677_track_files, R.array.Podcast_1586211270_427ed34677_track_titles,
					R.array.Podcast_1586211270_427ed34677_track_descriptions, R.array.Podcast_1586211270_427ed34677_track_types),
			new Manager(Podcast_1586211835_e2ddd23202_PlaylistManager.class, "podcast_playlist_10", Podcast_1586211835_e2ddd23202_PlaylistManager.getActionPrefix(),
					Podcast_1586211835_e2ddd23202_PlaylistManager::setSharedPlaylist, Podcast_1586211835_e2ddd23202_PlaylistManager::getSharedPlaylist,
					() -> Podcast_1586211835_e2ddd23202_PlaylistManager.readStatus(SystemHost.app()), 3,
					R.array.Podcast_1586211835_e2ddd23202_track_files, R.array.Podcast_1586211835_e2ddd23202_track_titles,
					R.array.Podcast_1586211835_e2ddd23202_track_descriptions, R.array.Podcast_1586211835_e2ddd23202_track_types),
			new Manager(Podcast_1609688847_eb07abd2ad_PlaylistManager.class, "podcast_playlist_6", Podcast_1609688847_eb07abd2ad_PlaylistManager.getActionPrefix(),
					Podcast_1609688847_eb07abd2ad_PlaylistManager::setCurrentPlaylist, Podcast_1609688847_eb07abd2ad_PlaylistManager::getCurrentPlaylist,
					() -> Podcast_1609688847_eb07abd2ad_PlaylistManager.readStatus(SystemHost.app()), 3,
					R.array.Podcast_1609688847_eb07abd2ad_track_files, R.array.Podcast_1609688847_eb07abd2ad_track_titles,
					R.array.Podcast_1609688847_eb07abd2ad_track_descriptions, R.array.Podcast_1609688847_eb07abd2ad_track_types),
			// the audio player: 2 assets, a remote file, a stream, and an .m3u of 2 entries
			new Manager(Audioplayer_1609704979_e80117d8d0_PlaylistManager.class, "playlist_7", Audioplayer_1609704979_e80117d8d0_PlaylistManager.getPrefix(),
					Audioplayer_1609704979_e80117d8d0_PlaylistManager::setCurrentPlaylist, Audioplayer_1609704979_e80117d8d0_PlaylistManager::getCurrentPlaylist,
					() -> Audioplayer_1609704979_e80117d8d0_PlaylistManager.getStatus(SystemHost.app()), 6,
					R.array.Audioplayer_1609704979_e80117d8d0_track_files, R.array.Audioplayer_1609704979_e80117d8d0_track_titles,
					R.array.Audioplayer_1609704979_e80117d8d0_track_descriptions, R.array.Audioplayer_1609704979_e80117d8d0_track_types),
		};
	}

	@After
	public void tearDown() {
		// Clears the rate set by cancelStopsARunningExpansion so it does not carry into the next
		// test.
		System.clearProperty("media.host.bytesPerSecond");
	}

	/** As the list screens do: a seed playlist goes to the manager, then EXPAND with the arrays. */
	private Broadcasts expand(Manager m, boolean save) {
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(SystemHost.app());
		// The seed id is what PLAYLIST_EXPANDED and ERROR report back as PLAYLIST_ID.
		seed.id = m.seedId;
		seed.expandMode = Playlist.ExpandMode.MANUAL;
		// The seed is put into the manager first; EXPAND then works on this in-memory playlist.
		m.set.accept(seed.build());
		// Listening starts before startService, so no early outcome is missed. The failure
		// broadcasts are included so later awaits can match any result.
		Broadcasts broadcasts = Broadcasts.listen(m.prefix + "broadcast.PLAYLIST_EXPANDED", m.prefix + "broadcast.PLAYLIST_SAVED",
				m.prefix + "broadcast.PLAYLIST_LOADED", m.prefix + "broadcast.PLAYLIST_NOT_LOADED", m.prefix + "broadcast.ERROR");
		Intent intent = m.intent("EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", m.arrays[0]);
		intent.putExtra(EXTRA + "TITLES_RES_ID", m.arrays[1]);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays[2]);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays[3]);
		intent.putExtra(EXTRA + "FILENAME", m.file());
		// True makes the manager write the file after expanding, which PLAYLIST_SAVED and the
		// later loads depend on.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
		SystemHost.app().startService(intent);
		return broadcasts;
	}

	private Intent load(Manager m, Broadcasts broadcasts, long maxAge, String outcome) throws InterruptedException {
		Intent intent = m.intent("LOAD");
		intent.putExtra(EXTRA + "FILENAME", m.file());
		// A max age of 0 accepts a file of any age; a small positive age rejects an older file as
		// STALE.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		SystemHost.app().startService(intent);
		// Returns the outcome intent so callers can read its FILENAME or STATUS extras.
		return broadcasts.await(m.prefix + "broadcast." + outcome);
	}

	@Test
	public void expandSavesAndLoadsBackThroughEachManager() throws Exception {
		for (Manager m : managers) {
			Broadcasts broadcasts = expand(m, true);
			// Expansion keeps the seed's id.
			assertEquals(m.seedId, broadcasts.await(m.prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
			broadcasts.await(m.prefix + "broadcast.PLAYLIST_SAVED");
			assertEquals(m.screen, PlaylistStatus.SAVED, m.status.get());
			Playlist expanded = m.get.get();
			assertEquals(m.screen, m.tracks, expanded.size());
			// All three-track managers expand the same feed: the first episode lasts 1 second and
			// the third 3 seconds.
			if (m.tracks == 3) {
				assertTrue(expanded.getUri(0), expanded.getUri(0).matches("http://127.0.0.1:8765/media/[a-z-]+/episode-1.wav"));
				assertEquals(1, expanded.getItem(0).duration);
				assertEquals(3, expanded.getItem(2).duration);
			}

			// a new process: nothing in memory, the file of any age (max age 0) loads
			m.set.accept(null);
			assertEquals(m.file(), load(m, broadcasts, 0, "PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
			assertEquals(PlaylistStatus.FRESH, m.status.get());
			Playlist loaded = m.get.get();
			assertTrue(m.screen, loaded.hasSameTracks(expanded));

			// SAVE of the screen's changed playlist, read back
			loaded.setCurrentIndex(2);
			loaded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			Intent save = m.intent("SAVE");
			save.putExtra(EXTRA + "FILENAME", m.file());
			SystemHost.app().startService(save);
			broadcasts.await(m.prefix + "broadcast.PLAYLIST_SAVED");
			// A one-day max age accepts the file that was just written.
			load(m, broadcasts, 24 * 60 * 60 * 1000L, "PLAYLIST_LOADED");
			assertEquals(2, m.get.get().getCurrentIndex());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, m.get.get().repeatMode);

			// The 5 ms pause makes the file older than the 1 ms max age, so LOAD answers
			// NOT_LOADED with STALE.
			Thread.sleep(5);
			assertEquals("STALE", load(m, broadcasts, 1, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
			// Asserting on delete also proves the file existed until now.
			assertTrue(new File(SystemHost.app().getFilesDir(), m.file()).delete());
			// With max age 0 again, the only cause left for failure is the missing file.
			assertEquals("NOT_FOUND", load(m, broadcasts, 0, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
			assertEquals(PlaylistStatus.NOT_FOUND, m.status.get());
		}
	}

	@Test
	public void aFeedThatFailsEndsInErrorExpanding() throws Exception {
		// With the host closed, every feed or remote fetch fails.
		mediaHost.close();
		for (Manager m : managers) {
			Broadcasts broadcasts = expand(m, true);
			// The audio player expands to 6 tracks; losing the .m3u's 2 entries leaves 4, and it
			// still reports PLAYLIST_EXPANDED.
			if (m.tracks == 6) {
				// the audio player's other entries stay; only the .m3u is skipped
				broadcasts.await(m.prefix + "broadcast.PLAYLIST_EXPANDED");
				assertEquals(4, m.get.get().size());
				continue;
			}
			// Every other manager fails the whole expansion and reports ERROR carrying
			// ERROR_EXPANDING and the seed id.
			Intent error = broadcasts.await(m.prefix + "broadcast.ERROR");
			assertEquals(m.screen, "ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
			assertEquals(m.seedId, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(PlaylistStatus.ERROR_EXPANDING, m.status.get());
		}
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		// 400 bytes per second slows the download enough that the expansion is still running when
		// CANCEL arrives.
		System.setProperty("media.host.bytesPerSecond", "400");
		for (Manager m : managers) {
			Broadcasts broadcasts = expand(m, true);
			// Waits for EXPANDING and then 200 ms more, so the cancel lands mid-download rather
			// than before the work starts.
			SystemHost.await("EXPANDING", () -> m.status.get() == PlaylistStatus.EXPANDING);
			Thread.sleep(200);
			SystemHost.app().startService(m.intent("CANCEL"));
			Intent error = broadcasts.await(m.prefix + "broadcast.ERROR");
			assertEquals(m.screen, "CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
			// After a cancel the manager holds an empty, non-null playlist, and the requested save
			// never ran, so no file exists.
			assertNotNull(m.get.get());
			assertEquals(0, m.get.get().size());
			assertTrue(!new File(SystemHost.app().getFilesDir(), m.file()).exists());
		}
	}
}
