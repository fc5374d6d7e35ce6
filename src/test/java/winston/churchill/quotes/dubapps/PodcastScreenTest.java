/*
 * Abstract base for per-screen tests; subclasses give the dashboard tile and the three episode
 * titles, and may change the expected artist. openList starts the launcher, makes AudioService and
 * AudioCacheService bindable, taps the tile and builds the started activity through start. start
 * records every controller in the static opened list so closeScreens can stop the screens
 * afterwards. Between steps, SystemHost.runServices and idle run started services and the main
 * looper, and await polls until a condition holds.
 */
package winston.churchill.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The jobs of a podcast list screen and its episode screen, each started from the screen's
 * dashboard tile against the stand-in media host; the subclasses name the screen.
 */
public abstract class PodcastScreenTest {
	@Rule public final MediaHost mediaHost = new MediaHost();

	/** Every screen a test opened, stopped after it so that its receivers leave the shared broadcast manager. */
	private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	/**
	 * Set by each openList; the tests read playback and cache state from these.
	 */
	protected AudioService player;
	protected AudioCacheService cache;

	/** The screen's dashboard tile. */
	protected abstract int tile();

	/** Titles of the feed's three episodes, in feed order. */
	protected abstract String[] titles();

	/** The artist that the track info shows for an episode file tagged "Winston Churchill". */
	protected String shownArtist() {
		return "Winston Churchill";
	}

	@After
	public void closeScreens() {
		for (ActivityController<? extends Activity> controller : opened) {
			// Only screens not yet destroyed are stopped.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		// Clearing the list lets a test call closeScreens midway, and the @After call then skips
		// those controllers.
		opened.clear();
	}

	@Test
	public void feedIsExpandedAndSavedThenLoadedOfflineAndRefreshed() throws Exception {
		Activity list = openList();
		MenuItem refresh = menu(list).findItem(R.id.refresh);
		// The refresh item holds an action view while expansion runs and loses it once the rows
		// are in.
		await(() -> refresh.getActionView() != null);
		awaitRows(list);
		assertNull(refresh.getActionView());
		assertEquals(titles()[1], text(row(list, 1), R.id.title_text));
		assertEquals(titles()[2], text(row(list, 2), R.id.title_text));
		// Saving writes the file as the activity's simple name plus _playlist.json.
		assertTrue(list.getFileStreamPath(list.getClass().getSimpleName() + "_playlist.json").exists());
		closeScreens();

		// With the host closed, the reopened list can only fill from the saved file.
		mediaHost.close();
		Activity again = openList();
		awaitRows(again);
		assertEquals(titles()[2], text(row(again, 2), R.id.title_text));
		MenuItem refreshAgain = menu(again).findItem(R.id.refresh);
		assertNull(refreshAgain.getActionView());

		// A fresh host serves the refresh and is closed when the block ends.
		try (MediaHost host = MediaHost.start()) {
			select(again, R.id.refresh);
			assertNotNull(refreshAgain.getActionView());
			await(() -> refreshAgain.getActionView() == null);
		}
		assertEquals(3, rows(again));
	}

	@Test
	public void episodeScreenShowsTheEpisodeAndItsControlsDriveTheService() throws Exception {
		Activity episode = openEpisode(openExpanded(), 2);
		assertEquals(titles()[2], text(episode, R.id.title_text));
		// Row 2 is shown one-based as 3 of 3.
		assertEquals("3 of 3", text(episode, R.id.track_text));
		assertTrue(text(episode, R.id.date_text).contains("2021"));
		assertEquals("Third placeholder episode.", text(episode, R.id.description_text));
		// The third episode's 3-second duration is shown as 0:03.
		assertEquals("0:03", text(episode, R.id.time_total));

		episode.findViewById(R.id.play).performClick();
		await(player::isPlaying);
		assertEquals(titles()[2], player.getCurrentItem().title);
		// Streaming is the default play mode.
		assertTrue(player.isStreaming());
		assertEquals(episode.getString(R.string.status_streaming), text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		// Advancing the main looper 1100 ms moves the seekbar, which counts in milliseconds, past
		// 1000 and the clock to 0:01.
		elapse(1100);
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals("0:01", text(episode, R.id.time_current));
		// fromUser true stands for a drag to 2000 ms, which seeks the player there.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		SystemHost.idle();
		assertEquals(2000, player.getPosition());
		// Another 900 ms leaves progress at or past 2000, shown as 0:02.
		elapse(900);
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals("0:02", text(episode, R.id.time_current));

		episode.findViewById(R.id.pause).performClick();
		await(player::isPaused);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void downloadFirstPlayModeFromTheSettingsDownloadsThenPlaysTheFile() throws Exception {
		Activity list = openExpanded();
		select(list, R.id.preferences);
		// The preference is set directly on the PodcastPreferences screen that the menu item
		// started.
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((PodcastPreferences) start(list))
				.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlayMode.DOWNLOAD.name());

		Activity episode = openEpisode(list, 0);
		String uri = adapter(list).getItem(0).uri;
		episode.findViewById(R.id.play).performClick();
		// In DOWNLOAD mode the first play only downloads, leaving the player idle.
		await(() -> cache.isDownloaded(uri)
				&& text(episode, R.id.status_text).equals(episode.getString(R.string.status_downloaded)));
		assertFalse(player.isPlaying());

		// A second play uses the downloaded file.
		episode.findViewById(R.id.play).performClick();
		await(player::isPlaying);
		assertTrue(player.isPlayingFromFile());

		File file = new File(cache.getFilePath(uri));
		// Delete from the episode buttons' context menu removes both the cache entry and the file.
		chooseFromContextMenu(episode.findViewById(R.id.buttons), R.string.audio_context_menu_delete);
		await(() -> !cache.isDownloaded(uri) && !file.exists());
		assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));
	}

	@Test
	public void contextAndOptionsMenusDriveThePlayer() throws Exception {
		Activity list = openExpanded();
		// The goto item stays hidden while nothing plays.
		assertFalse(menu(list).findItem(R.id.goto_current_track).isVisible());
		chooseFromContextMenu(row(list, 1), R.string.audio_context_menu_stream);
		// trackIndex 1 corresponds to row 1.
		await(() -> player.isPlaying() && player.trackIndex == 1);
		assertEquals(titles()[1], player.getCurrentItem().title);
		assertTrue(row(list, 1).isActivated());

		elapse(500);
		chooseFromContextMenu(row(list, 1), R.string.audio_context_menu_pause);
		await(player::isPaused);
		// Rewind is checked right away, since chooseFromContextMenu has already run the services.
		chooseFromContextMenu(row(list, 1), R.string.audio_context_menu_rewind);
		assertEquals(0, player.getPosition());
		chooseFromContextMenu(row(list, 1), R.string.audio_context_menu_stop);
		await(player::isStopped);

		chooseFromContextMenu(row(list, 1), R.string.audio_context_menu_stream);
		await(player::isPlaying);
		// Goto opens the episode screen for the playing track, row 1.
		select(list, R.id.goto_current_track);
		assertEquals(titles()[1], text(start(list), R.id.title_text));

		Activity episode = openEpisode(list, 2);
		assertTrue(menu(episode).findItem(R.id.goto_current_track).isVisible());
		// On an episode screen, goto switches the same screen to the playing track, row 1, shown
		// as 2 of 3.
		select(episode, R.id.goto_current_track);
		assertEquals("2 of 3", text(episode, R.id.track_text));

		select(episode, R.id.stop);
		await(player::isStopped);
		select(episode, R.id.preferences);
		// Only the started intent is checked; the preferences screen is not built.
		Intent started = shadowOf(episode).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void trackInfoShowsTheEpisodeAndItsTags() throws Exception {
		Activity list = openExpanded();
		// Tags are looked up by the item's uri; shownArtist gives what the dialog should show for
		// this one.
		ShadowMediaMetadataRetriever.addMetadata(adapter(list).getItem(2).uri,
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Winston Churchill");
		// No menu of these screens offers the entry (group 6, item = row); the selection is handled all the same.
		RoboMenuItem trackInfo = new RoboMenuItem(2);
		trackInfo.setGroupId(6);
		assertTrue(list.onContextItemSelected(trackInfo));
		// The info dialog appears asynchronously, so the test waits until it is showing and holds
		// its content.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals(titles()[2], text(info, R.id.title_text));
		assertEquals(shownArtist(), text(info, R.id.artist_text));
		// With no album tag, the album line is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("Third placeholder episode.", text(info, R.id.description_text));
	}

	/** Starts the app, binds its services as the system would, and taps the screen's tile. */
	protected Activity openList() throws Exception {
		Activity dashboard = SystemHost.startLauncher();
		player = SystemHost.bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
		cache = SystemHost.bindable(AudioCacheService.class, "AudioCache.action.START");
		RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
		// Scrolling to the tile and idling lays out its view holder so it can be clicked.
		tiles.scrollToPosition(tile());
		SystemHost.idle();
		tiles.findViewHolderForAdapterPosition(tile()).itemView.performClick();
		// The tile click only asks for an activity; start builds it.
		return start(dashboard);
	}

	protected Activity openExpanded() throws Exception {
		Activity list = openList();
		awaitRows(list);
		return list;
	}

	protected static Activity openEpisode(Activity list, int row) throws Exception {
		row(list, row).performClick();
		return start(list);
	}

	/** Starts what from asked for last, keeping its controller so that the test's end stops it. */
	protected static Activity start(Activity from) throws Exception {
		// Takes the latest intent that from asked for and builds that activity class by
		// reflection, so any screen can be opened.
		Intent intent = shadowOf(from).getNextStartedActivity();
		ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		opened.add(controller);
		// Runs the services the new screen started, then the looper, so their effects are in place
		// on return.
		SystemHost.runServices();
		SystemHost.idle();
		return controller.get();
	}

	@Test
	public void repeatIndicatorCyclesOneTrackAllTracksOff() throws Exception {
		Activity list = openExpanded();
		// The list layout holds no indicator; a view with its id reaches the screen's click handler as a tap would.
		View indicator = new View(list);
		indicator.setId(R.id.indicator_repeat);
		((View.OnClickListener) list).onClick(indicator);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		((View.OnClickListener) list).onClick(indicator);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		((View.OnClickListener) list).onClick(indicator);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
	}

	@Test
	public void trackInfoWithoutReadableTagsShowsTheEpisodesTitleAndDescription() throws Exception {
		Activity list = openExpanded();
		RoboMenuItem trackInfo = new RoboMenuItem(1);
		trackInfo.setGroupId(6);
		assertTrue(list.onContextItemSelected(trackInfo));
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
		// The screen's TrackInfoFallback, for an item whose file cannot be opened to read its tags.
		Runnable fallback = (Runnable) Class.forName(list.getClass().getName() + "_TrackInfoFallback")
				.getDeclaredConstructor(list.getClass(), AudioItem.class).newInstance(list, adapter(list).getItem(2));
		fallback.run();
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals(titles()[2], text(info, R.id.title_text));
		assertEquals("Third placeholder episode.", text(info, R.id.description_text));
	}

	@Test
	public void leavingTheScreenWhileItsCacheStatesAreReconciledDoesNotCrash() throws Exception {
		Activity list = openExpanded();
		chooseFromContextMenu(row(list, 2), R.string.audio_context_menu_stream);
		await(player::isPlaying);
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions on background threads are recorded instead of ending the run, and
		// the old handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// A LOADED broadcast for audio_cache.dat makes the screen reconcile its rows with the
			// cache.
			Intent loaded = new Intent("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED")
					.putExtra("winston.churchill.quotes.dubapps.extra.FILENAME", "audio_cache.dat");
			Thread[] reconciling = new Thread[1];
			// Holding the cache map stops the first of two reconciles at the first track until the screen has gone.
			synchronized (AudioCacheService.findCache("audio_cache.dat")) {
				LocalBroadcastManager.getInstance(list).sendBroadcastSync(loaded);
				LocalBroadcastManager.getInstance(list).sendBroadcastSync(loaded);
				// The thread is stored in reconciling[0] so the later wait can follow it after the
				// monitor is released.
				await(() -> (reconciling[0] = reconcileThread(list)) != null && reconciling[0].getState() == Thread.State.BLOCKED);
				closeScreens();
			}
			// Done once that thread has ended, or no reconcile frame remains and it is back
			// waiting.
			await(() -> !reconciling[0].isAlive() || reconcileThread(list) == null
					&& (reconciling[0].getState() == Thread.State.WAITING || reconciling[0].getState() == Thread.State.TIMED_WAITING));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Any exception thrown by the late reconcile would appear here.
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	/** The thread running one of the screen's background cache reconciles, if any. */
	private static Thread reconcileThread(Activity list) {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				// Matches a doInBackground frame in a nested class of the screen, whose names
				// begin with the screen's class name plus $.
				if (frame.getMethodName().equals("doInBackground") && frame.getClassName().startsWith(list.getClass().getName() + "$")) {
					return thread.getKey();
				}
			}
		}
		return null;
	}

	protected static void awaitRows(Activity list) throws InterruptedException {
		// Three rows means all three episodes are in.
		await(() -> rows(list) == 3);
	}

	/** Long-presses the view and picks the context menu entry with that title. */
	protected static void chooseFromContextMenu(View view, int title) {
		assertTrue(view.performLongClick());
		SystemHost.idle();
		// The context menu appears as an AlertDialog whose list holds the MenuItems.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String wanted = view.getContext().getString(title);
		StringBuilder entries = new StringBuilder();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			String entry = ((MenuItem) items.getAdapter().getItem(i)).getTitle().toString();
			if (wanted.equals(entry)) {
				// After the click, services and the looper are run so their effects show before
				// returning.
				items.performItemClick(null, i, i);
				SystemHost.runServices();
				SystemHost.idle();
				return;
			}
			entries.append(" / ").append(entry);
		}
		// The message lists the titles found, each after " / ".
		throw new AssertionError("no context menu entry " + wanted + " in" + entries);
	}

	/** Selects an item of the screen's toolbar menu, as a tap does. */
	protected static void select(Activity activity, int id) {
		menu(activity).performIdentifierAction(id, 0);
		SystemHost.idle();
	}

	protected static Menu menu(Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	protected static View row(Activity list, int position) {
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		// Scrolling and idling first binds the row, so a view holder exists for the position.
		recycler.scrollToPosition(position);
		SystemHost.idle();
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private static EpisodeAdapter adapter(Activity list) {
		return (EpisodeAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
	}

	private static int rows(Activity list) {
		RecyclerView.Adapter adapter = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
		// Gives 0 until the screen has set its adapter.
		return adapter == null ? 0 : adapter.getItemCount();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static void elapse(long ms) {
		// Advances the main looper's clock by ms and runs the tasks that come due, such as seekbar
		// updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static void await(BooleanSupplier done) throws InterruptedException {
		// Passes "the screen" as the name of what is awaited.
		SystemHost.await("the screen", done);
	}
}
