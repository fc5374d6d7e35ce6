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
import android.os.Looper;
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

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/**
 * The jobs of the two feed podcast screens (War Years, Biography), each started from its
 * dashboard tile against the stand-in media host: WarYearsPodcastTest and BiographyPodcastTest
 * run them with the tile index and the feed's third episode title.
 */
abstract class FeedPodcastScreens {
	@Rule public final MediaHost mediaHost = new MediaHost();

	private AudioService player;
	private AudioCacheService cache;

	/** The screen's dashboard tile. */
	abstract int tile();

	/** The title of the third (last) episode of the screen's feed. */
	abstract String lastTitle();

	@Test
	public void feedExpandsIsSavedAndReloadsWithoutTheHostWithinADay() throws Exception {
		Activity list = openTile();
		Broadcasts.waitFor("refresh spinner", () -> refresh(list).getActionView() != null);
		Broadcasts.waitFor("expanded feed", () -> rows(list) == 3 && refresh(list).getActionView() == null);
		assertEquals(lastTitle(), rowTitle(list, 2));
		assertTrue(new File(list.getFilesDir(), list.getClass().getSimpleName() + "_playlist.json").exists());

		mediaHost.close();
		Activity again = openTile();
		Broadcasts.waitFor("saved list", () -> rows(again) == 3);
		assertNull(refresh(again).getActionView());
		assertEquals(lastTitle(), rowTitle(again, 2));

		try (MediaHost host = MediaHost.start()) {
			menu(again).performIdentifierAction(R.id.refresh, 0);
			assertNotNull(refresh(again).getActionView());
			Broadcasts.waitFor("expanded again", () -> refresh(again).getActionView() == null);
			assertEquals(3, rows(again));
		}
	}

	@Test
	public void episodeScreenShowsTheEpisodeAndPlaysPausesAndSeeks() throws Exception {
		Activity episode = openEpisode(openExpanded(), 2);
		assertEquals(lastTitle(), text(episode, R.id.title_text));
		assertEquals("3 of 3", text(episode, R.id.track_text));
		assertTrue(text(episode, R.id.date_text).contains("2021"));
		assertEquals("Third placeholder episode.", text(episode, R.id.description_text));
		assertEquals("0:03", text(episode, R.id.time_total));

		episode.findViewById(R.id.play).performClick();
		Broadcasts.waitFor("playing", () -> player.isPlaying());
		assertEquals(lastTitle(), player.getCurrentItem().title);
		assertTrue(player.isStreaming());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals("0:01", text(episode, R.id.time_current));

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		SystemHost.idle();
		assertEquals(2000, player.getPosition());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals("0:02", text(episode, R.id.time_current));

		episode.findViewById(R.id.pause).performClick();
		Broadcasts.waitFor("paused", () -> player.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void downloadFirstPlayModeFromTheSettingsDownloadsThenPlaysTheFile() throws Exception {
		Activity list = openExpanded();
		menu(list).performIdentifierAction(R.id.preferences, 0);
		Activity settings = SystemHost.startNext(list);
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((PodcastPreferences) settings)
				.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");

		Activity episode = openEpisode(list, 0);
		String uri = ((EpisodeAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri;
		episode.findViewById(R.id.play).performClick();
		Broadcasts.waitFor("downloaded", () -> cache.isDownloaded(uri)
				&& text(episode, R.id.status_text).equals(episode.getString(R.string.status_downloaded)));
		assertFalse(player.isPlaying());

		episode.findViewById(R.id.play).performClick();
		Broadcasts.waitFor("playing the file", () -> player.isPlaying());
		assertTrue(player.isPlayingFromFile());

		File file = new File(cache.getFilePath(uri));
		chooseFromContextMenu(episode.findViewById(R.id.buttons), R.string.audio_context_menu_delete);
		Broadcasts.waitFor("deleted", () -> !cache.isDownloaded(uri) && !file.exists());
		assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));
	}

	@Test
	public void contextAndOptionsMenusDriveThePlayer() throws Exception {
		Activity list = openExpanded();
		View row = ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView;
		assertFalse(menu(list).findItem(R.id.goto_current_track).isVisible());
		chooseFromContextMenu(row, R.string.audio_context_menu_stream);
		Broadcasts.waitFor("streaming", () -> player.isPlaying() && player.trackIndex == 1);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		chooseFromContextMenu(row, R.string.audio_context_menu_pause);
		Broadcasts.waitFor("paused", () -> player.isPaused());
		chooseFromContextMenu(row, R.string.audio_context_menu_rewind);
		assertEquals(0, player.getPosition());
		chooseFromContextMenu(row, R.string.audio_context_menu_stop);
		Broadcasts.waitFor("stopped", () -> player.isStopped());

		chooseFromContextMenu(row, R.string.audio_context_menu_stream);
		Broadcasts.waitFor("streaming again", () -> player.isPlaying());
		Activity episode = openEpisode(list, 2);
		assertTrue(menu(episode).findItem(R.id.goto_current_track).isVisible());
		menu(episode).performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals("2 of 3", text(episode, R.id.track_text));

		menu(episode).performIdentifierAction(R.id.stop, 0);
		Broadcasts.waitFor("stopped from the episode screen", () -> player.isStopped());
		menu(episode).performIdentifierAction(R.id.preferences, 0);
		Intent started = shadowOf(episode).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void trackInfoShowsTheEpisodeInTheDialog() throws Exception {
		Activity list = openExpanded();
		// No menu of these screens offers the entry (group 6, item = row); the selection is handled all the same.
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		assertTrue(list.onContextItemSelected(trackInfo));
		Broadcasts.waitFor("track info dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(rowTitle(list, 0), text(dialog.findViewById(R.id.scrollview), R.id.title_text));
		assertEquals("First placeholder episode.", text(dialog.findViewById(R.id.scrollview), R.id.description_text));
	}

	private Activity openTile() throws Exception {
		Activity dashboard = SystemHost.startLauncher();
		player = SystemHost.bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
		cache = SystemHost.bindable(AudioCacheService.class, "AudioCache.action.START");
		RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
		tiles.scrollToPosition(tile());
		SystemHost.idle();
		tiles.findViewHolderForAdapterPosition(tile()).itemView.performClick();
		return SystemHost.startNext(dashboard);
	}

	private Activity openExpanded() throws Exception {
		Activity list = openTile();
		Broadcasts.waitFor("expanded feed", () -> rows(list) == 3);
		return list;
	}

	private static Activity openEpisode(Activity list, int row) throws Exception {
		((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
		Activity episode = SystemHost.startNext(list);
		Broadcasts.waitFor("services bound", () -> true);
		return episode;
	}

	/** Long-presses the view and picks the context menu entry with that title. */
	private static void chooseFromContextMenu(View view, int title) throws InterruptedException {
		assertTrue(view.performLongClick());
		SystemHost.idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String wanted = view.getContext().getString(title);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (wanted.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
				items.performItemClick(null, i, i);
				Broadcasts.waitFor(wanted, () -> true);
				return;
			}
		}
		throw new AssertionError("no context menu entry " + wanted);
	}

	private static Menu menu(Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private static MenuItem refresh(Activity list) {
		return menu(list).findItem(R.id.refresh);
	}

	private static int rows(Activity list) {
		RecyclerView.Adapter adapter = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
		return adapter == null ? 0 : adapter.getItemCount();
	}

	private static String rowTitle(Activity list, int row) {
		View item = ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView;
		return text(item, R.id.title_text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
