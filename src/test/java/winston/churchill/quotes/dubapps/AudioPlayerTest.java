/*
 * Opens the audio player from dashboard tile 4 and checks it against the AudioService it binds.
 * The tests cover list loading and refresh, playback controls, a track that is not audio, shuffle
 * and repeat modes with their stored preferences, and the track-info dialog for asset, remote and
 * Shoutcast rows. Extra MediaHostServer instances over a temporary folder serve status pages whose
 * content a test controls. Rows are reached through row(), which scrolls first because a
 * RecyclerView keeps view holders only for laid-out positions.
 */
package winston.churchill.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.MediaHostServer;

/** The audio player screen (dashboard tile 4) against the stand-in media host. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	@Rule public final MediaHost mediaHost = new MediaHost();
	@Rule public final TemporaryFolder folder = new TemporaryFolder();

	private Audioplayer_1609704979_e80117d8d0 player;
	/**
	 * This is the instance returned by bindable before the screen opens, and the tests read
	 * playback state straight from it.
	 */
	private AudioService service;
	private RecyclerView list;

	@Before
	public void openFromDashboard() throws Exception {
		Activity dashboard = SystemHost.startLauncher();
		service = SystemHost.bindable(AudioService.class);
		RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
		// Scrolled first so that the holder for tile 4 exists when it is clicked.
		tiles.scrollToPosition(4);
		SystemHost.idle();
		tiles.findViewHolderForAdapterPosition(4).itemView.performClick();
		player = (Audioplayer_1609704979_e80117d8d0) SystemHost.startNext(dashboard);
		list = (RecyclerView) player.findViewById(R.id.recycler);
	}

	@Test
	public void listShowsTracksWithThePlaylistExpandedAndRefreshExpandsAgain() throws Exception {
		final MenuItem refresh = menuItem(R.id.refresh);
		// The refresh action view is present while the list loads and is gone when loading is
		// done; the first wait catches the loading phase and the second catches its end with six
		// rows.
		SystemHost.await("the player", () -> refresh.getActionView() != null);
		SystemHost.await("the player", () -> refresh.getActionView() == null && list.getAdapter().getItemCount() == 6);
		assertEquals("Their finest hour", rowTitle(1));
		assertEquals("The end of the beginning", rowTitle(4));
		assertEquals("Churchill radio (live)", rowTitle(5));

		player.onOptionsItemSelected(refresh);
		// The action view is set at once, before any background work runs, which shows that a
		// reload has started.
		assertNotNull(refresh.getActionView());
		SystemHost.await("the player", () -> refresh.getActionView() == null);
		// Refresh expands the same playlist again, so the count is still six.
		assertEquals(6, list.getAdapter().getItemCount());
	}

	@Test
	public void tapPlaysTrackAndControlsActOnTheService() throws Exception {
		awaitList();
		row(1).performClick();
		SystemHost.await("the player", service::isPlaying);
		assertEquals("Their finest hour", text(R.id.track_title));
		assertTrue(row(1).isActivated());
		// Advances the main looper by 1100 ms so the screen's position update runs; one second
		// shows as 0:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("0:01", text(R.id.time_current));
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 1000);
		// Because fromUser is true, the screen seeks the service, and 2000 ms then reads 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		SystemHost.idle();
		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(R.id.time_current));

		player.findViewById(R.id.pause).performClick();
		SystemHost.await("the player", service::isPaused);
		View time = player.findViewById(R.id.time_current);
		// While paused, the current time blinks: its visibility must change within 500 ms.
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown != time.getVisibility());

		player.findViewById(R.id.next).performClick();
		SystemHost.await("the player", () -> service.trackIndex == 2 && service.isPlaying());
		player.findViewById(R.id.prev).performClick();
		SystemHost.await("the player", () -> service.trackIndex == 1 && service.isPlaying());
		player.onOptionsItemSelected(menuItem(R.id.stop));
		SystemHost.await("the player", service::isStopped);
	}

	@Test
	public void aTrackThatIsNotAudioShowsAnErrorAndStopsThePlayer() throws Exception {
		awaitList();
		((EpisodeAdapter) list.getAdapter()).getItem(2).uri = MediaHost.url("media/index.html");
		row(2).performClick();
		SystemHost.await("the player", () -> text(R.id.track_title).equals("Unable to play this track"));
		// After 2000 ms and any pending service starts, the player is stopped but still on index
		// 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		SystemHost.runServices();
		assertTrue(service.isStopped());
		assertEquals(2, service.trackIndex);
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenusReachServiceAndPreferences() throws Exception {
		awaitList();
		SharedPreferences modes = player.getSharedPreferences("winston.churchill.quotes.dubapps.AudioActivity",
				Context.MODE_PRIVATE);
		// Tapping the shuffle indicator turns shuffle on, and tapping the repeat indicator moves
		// to ONE_TRACK.
		player.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		player.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		player.onOptionsItemSelected(menuItem(R.id.repeat_mode_all));
		// The menu choices override the indicators and are also written to preferences as enum
		// names.
		player.onOptionsItemSelected(menuItem(R.id.shuffle_mode_off));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void trackInfoFromTheContextMenu() throws Exception {
		awaitList();
		Dialog info = trackInfo(0);
		assertEquals("Blood, toil, tears and sweat", dialogText(info, R.id.title_text));
		// Row 0 is an asset track, and its dialog shows the track's description.
		assertEquals("Placeholder audio kept with the app.", dialogText(info, R.id.description_text));

		String remote = MediaHost.url("media/speeches/speech-3.wav");
		// Metadata for the remote URL is registered on the Robolectric shadow, which is where the
		// info lookup reads it.
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "The Few (BBC)");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Winston Churchill");
		info = trackInfo(2);
		assertEquals("The Few (BBC)", dialogText(info, R.id.title_text));
		assertEquals("Winston Churchill", dialogText(info, R.id.artist_text));
		// No album tag was registered, so the album line is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

		info = trackInfo(3);
		// Row 3 is a Shoutcast stream: the title joins the station name and the song title, and
		// the server line comes from its status page.
		assertEquals("Churchill radio\n\nChurchill radio - The end of the beginning", dialogText(info, R.id.title_text));
		String server = dialogText(info, R.id.shoutcast_text);
		// Taken from the status line: current listeners 1, unique 2, bitrate 32.
		assertTrue(server, server.contains("Listeners: 1 (2 unique)") && server.contains("Bitrate: 32 kbps"));

		Files.write(new File(folder.getRoot(), "7.html").toPath(), "<html><body><h1>Radio</h1></body></html>".getBytes());
		// A second server whose 7.html is plain HTML, so no status line can be parsed from it.
		MediaHostServer other = MediaHostServer.start(folder.getRoot(), 0);
		try {
			((EpisodeAdapter) list.getAdapter()).getItem(5).uri = "http://127.0.0.1:" + other.getPort() + "/live";
			info = trackInfo(5);
		} finally {
			other.stop();
		}
		assertEquals("Churchill radio (live)", dialogText(info, R.id.title_text));
		// With no parsable status, the server line is hidden and the title falls back to the row
		// title.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void statusPageErrorsReportTheirCodeThenAnEmptyStatus() throws Exception {
		MediaHostServer host = MediaHostServer.start(folder.getRoot(), 0);
		String stream = "http://127.0.0.1:" + host.getPort() + "/live";
		// The folder is empty, so 7.html is not found and the code is the HTTP status 404.
		assertEquals("404", statusError(stream));
		Files.write(new File(folder.getRoot(), "7.html").toPath(), "<html><body>Radio</body></html>".getBytes());
		// A page that is not a status line gives -3.
		assertEquals("-3", statusError(stream));
		host.stop();
		// With the host stopped the connection fails, and the code is -1.
		assertEquals("-1", statusError(stream));
	}

	@Test
	public void timesReadAsMinutesOrHours() {
		// Negative times read as 0:00; 599999 ms truncates to 9:59; an hour or more adds an hour
		// field, so 3605000 ms reads 1:00:05.
		assertEquals("0:00", FormatUtils.formatTime(-1));
		assertEquals("9:59", FormatUtils.formatTime(599999));
		assertEquals("1:00:05", FormatUtils.formatTime(3605000));
	}

	private String statusError(String uri) throws Exception {
		final List<Object> calls = new ArrayList<>();
		new BadHtmlTask(new BadHtmlTask.Listener() {
			@Override public void onError(String failed, int code) {
				calls.add(code);
			}

			@Override public void onStreamStatus(StreamStatus status) {
				calls.add(status);
			}
		}).execute(uri);
		SystemHost.await("the player", () -> calls.size() == 2);
		// Every failure is followed by the shared empty status, which is compared by reference.
		assertTrue(calls.get(1) == StreamStatus.empty());
		return calls.get(0).toString();
	}

	private Dialog trackInfo(int row) throws Exception {
		// Robolectric prepares a managed dialog only when it creates it (a device prepares it on
		// every show), so the last info dialog is removed first.
		player.removeDialog(2);
		// Builds the row's context menu without showing it; the Track info item's id equals the
		// row position.
		ContextMenuBuilder menu = new ContextMenuBuilder(player);
		row(row).createContextMenu(menu);
		MenuItem item = menu.findItem(row);
		assertEquals(player.getString(R.string.audio_context_menu_track_info), item.getTitle());
		player.onContextItemSelected(item);
		// The dialog is shown only after the lookup's result arrives, so the test waits until it
		// is showing.
		SystemHost.await("the player", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private void awaitList() throws Exception {
		// Waits for six rows and a playlist in the service, so that taps act on a loaded player.
		SystemHost.await("the player", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6
				&& service.getPlaylist() != null);
	}

	private MenuItem menuItem(int id) {
		return ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private View row(int position) {
		// Scrolling and then idling lays the row out, because findViewHolderForAdapterPosition
		// returns null for positions that are not laid out.
		list.scrollToPosition(position);
		SystemHost.idle();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.title_text)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
