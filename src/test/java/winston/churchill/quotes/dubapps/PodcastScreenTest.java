package winston.churchill.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A podcast list screen and its episode screen, opened from the screen's dashboard tile and run
 * against the stand-in media host; the subclasses name the screen.
 */
public abstract class PodcastScreenTest {
	@Rule public final MediaHost mediaHost = new MediaHost();

	/** Every screen a test opened, stopped after it so that its receivers leave the shared broadcast manager. */
	private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	protected AudioService service;
	protected ActivityController<? extends Activity> listController;
	protected Activity list;
	protected RecyclerView rows;

	/** The screen's dashboard tile. */
	protected abstract int tile();

	/** Titles of the feed's three episodes, in feed order. */
	protected abstract String[] titles();

	@Before
	public void setUp() {
		MediaDecoderHost.install();
	}

	@After
	public void closeScreens() {
		for (ActivityController<? extends Activity> controller : opened) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		opened.clear();
	}

	@Test
	public void feedIsExpandedAndSavedThenLoadedOfflineAndRefreshed() throws Exception {
		openList();
		MenuItem refresh = menuItem(list, R.id.refresh);
		await(() -> refresh.getActionView() != null);
		awaitList();
		assertNull(refresh.getActionView());
		assertEquals(titles()[1], text(row(1), R.id.title_text));
		assertTrue(list.getFileStreamPath(list.getClass().getSimpleName() + "_playlist.json").exists());
		listController.pause().stop().destroy();

		mediaHost.close();
		openList();
		awaitList();
		assertEquals(titles()[2], text(row(2), R.id.title_text));
		assertNull(menuItem(list, R.id.refresh).getActionView());

		try (MediaHost host = MediaHost.start()) {
			MenuItem again = menuItem(list, R.id.refresh);
			list.onOptionsItemSelected(again);
			assertNotNull(again.getActionView());
			await(() -> again.getActionView() == null);
		}
		assertEquals(3, rows.getAdapter().getItemCount());
	}

	@Test
	public void episodeScreenShowsTheEpisodeAndItsControlsDriveTheService() throws Exception {
		Activity episode = openEpisode(1).get();
		assertEquals(titles()[1], text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertTrue(text(episode, R.id.date_text).length() > 0);
		assertEquals("Second placeholder episode.", text(episode, R.id.description_text));
		assertEquals("0:02", text(episode, R.id.time_total));

		episode.findViewById(R.id.play).performClick();
		await(service::isPlaying);
		assertTrue(service.isStreaming());
		assertEquals(episode.getString(R.string.status_streaming), text(episode, R.id.status_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		elapse(1100);
		assertEquals("0:01", text(episode, R.id.time_current));
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 1000);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		SystemHost.idle();
		assertEquals(1500, service.getPosition());

		episode.findViewById(R.id.pause).performClick();
		await(service::isPaused);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void listContextMenuPlaysPausesRewindsAndStopsAndTheOptionsMenuFollows() throws Exception {
		openList();
		awaitList();
		contextItem(2, R.string.audio_context_menu_stream);
		await(service::isPlaying);
		assertEquals(titles()[2], service.getCurrentItem().title);
		assertTrue(row(2).isActivated());
		list.onOptionsItemSelected(menuItem(list, R.id.goto_current_track));
		assertEquals(titles()[2], text(start(list).get(), R.id.title_text));

		elapse(600);
		contextItem(2, R.string.audio_context_menu_pause);
		await(service::isPaused);
		contextItem(2, R.string.audio_context_menu_rewind);
		assertEquals(0, service.getPosition());
		contextItem(2, R.string.audio_context_menu_stop);
		await(service::isStopped);
		list.onOptionsItemSelected(menuItem(list, R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playModeChosenInTheSettingsScreenDownloadsBeforePlaying() throws Exception {
		ActivityController<? extends Activity> controller = openEpisode(0);
		Activity episode = controller.get();
		episode.onOptionsItemSelected(menuItem(episode, R.id.preferences));
		ActivityController<? extends Activity> settings = start(episode);
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((AppCompatActivity) settings.get())
				.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlayMode.DOWNLOAD.name());
		settings.pause().stop().destroy();
		controller.pause().stop().restart().resume();
		SystemHost.idle();

		episode.findViewById(R.id.play).performClick();
		await(() -> episode.getString(R.string.status_downloaded).equals(text(episode, R.id.status_text)));
		episode.findViewById(R.id.play).performClick();
		await(service::isPlaying);
		assertTrue(service.isPlayingFromFile());
	}

	@Test
	public void trackInfoShowsTheEpisodeAndItsTags() throws Exception {
		openList();
		awaitList();
		String uri = ((EpisodeAdapter) rows.getAdapter()).getItem(2).uri;
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Winston Churchill");
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		list.onContextItemSelected(menu.add(6, 2, 0, "track info"));
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(titles()[2], text(info.findViewById(R.id.title_text)));
		assertEquals("Winston Churchill", text(info.findViewById(R.id.artist_text)));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
	}

	protected void openList() throws Exception {
		Activity dashboard = SystemHost.startLauncher();
		service = SystemHost.bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
		SystemHost.bindable(AudioCacheService.class, "AudioCache.action.START");
		RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
		tiles.findViewHolderForAdapterPosition(tile()).itemView.performClick();
		listController = start(dashboard);
		list = listController.get();
		rows = (RecyclerView) list.findViewById(R.id.recycler);
	}

	protected ActivityController<? extends Activity> openEpisode(int index) throws Exception {
		openList();
		awaitList();
		row(index).performClick();
		return start(list);
	}

	/** Starts what from asked for last, keeping its controller so a test can stop it. */
	protected static ActivityController<? extends Activity> start(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		SystemHost.idle();
		opened.add(controller);
		return controller;
	}

	protected void awaitList() throws Exception {
		await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
	}

	/** Long-presses a row and picks the entry with that title. */
	protected void contextItem(int position, int title) {
		contextItem(list, row(position), title);
	}

	/** Long-presses a view of the activity and picks the entry with that title. */
	protected static void contextItem(Activity activity, View view, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		view.createContextMenu(menu);
		StringBuilder entries = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			entries.append(" / ").append(menu.getItem(i).getTitle());
			if (menu.getItem(i).getTitle().equals(activity.getString(title))) {
				activity.onContextItemSelected(menu.getItem(i));
				SystemHost.runServices();
				SystemHost.idle();
				return;
			}
		}
		throw new AssertionError("no context entry " + activity.getString(title) + " in" + entries);
	}

	protected View row(int position) {
		rows.scrollToPosition(position);
		SystemHost.idle();
		return rows.findViewHolderForAdapterPosition(position).itemView;
	}

	protected static MenuItem menuItem(Activity activity, int id) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	protected static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	protected static String text(View parent, int id) {
		return text(parent.findViewById(id));
	}

	protected static void elapse(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static void await(BooleanSupplier done) throws InterruptedException {
		Broadcasts.waitFor("the screen", done);
	}
}
