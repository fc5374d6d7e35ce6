/*
 * Runs the shared podcast screen checks against dashboard tile 0 and its three episode titles, and
 * adds two checks of its own. The first downloads episode 1 and cancels it while progress shows,
 * downloads it again from the context menu and deletes it. The second shares row 1 from the list's
 * context menu and expects a SEND intent naming that episode.
 */
package winston.churchill.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.MediaHostServer;

/** Podcast31696 (dashboard tile 0) and its episode screen; this screen enables downloads and share. */
@RunWith(RobolectricTestRunner.class)
public class QuotesPodcastTest extends PodcastScreenTest {
	/**
	 * Dashboard adapter position that opens this podcast's list.
	 */
	@Override
	protected int tile() {
		return 0;
	}

	/**
	 * Titles in list order; index 1, "We shall fight on the beaches", is the episode both tests
	 * below open or share.
	 */
	@Override
	protected String[] titles() {
		return new String[] {"Never give in", "We shall fight on the beaches", "Their finest hour"};
	}

	@Test
	public void episodeMenusDownloadWithProgressCancelDownloadAgainAndDelete() throws Exception {
		Activity episode = openEpisode(openExpanded(), 1);
		// The rate property is set only around the download that gets cancelled and is cleared in
		// finally, so the second download and later tests run without it.
		System.setProperty(MediaHostServer.RATE_PROPERTY, "2000");
		try {
			select(episode, R.id.download);
			// the downloader reports progress every 500 ms of the (fake) clock
			await(() -> {
				elapse(500);
				return text(episode, R.id.status_text).matches("Downloading .+ of .+");
			});
			assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
			assertTrue(menu(episode).findItem(R.id.cancel_download).isVisible());
			select(episode, R.id.cancel_download);
			await(() -> episode.getString(R.string.status_cancelled).equals(text(episode, R.id.status_text)));
		} finally {
			System.clearProperty(MediaHostServer.RATE_PROPERTY);
		}
		assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());

		// A cancelled download must not block a new one; this one starts from the context menu of
		// the buttons view rather than the options menu.
		chooseFromContextMenu(episode.findViewById(R.id.buttons), R.string.audio_context_menu_download);
		await(() -> episode.getString(R.string.status_downloaded).equals(text(episode, R.id.status_text)));

		// Item 1 of the current playlist is the episode opened above; its cache path must hold a
		// file before delete and none after it.
		String uri = Podcast31696_PlaylistManager.getCurrentPlaylist().getItem(1).uri;
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());
		assertTrue(menu(episode).findItem(R.id.delete).isVisible());
		select(episode, R.id.delete);
		await(() -> !cache.isDownloaded(uri) && !file.exists());
		assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));
	}

	@Test
	public void contextMenuShareSendsTheEpisode() throws Exception {
		Activity list = openExpanded();
		chooseFromContextMenu(row(list, 1), R.string.audio_context_menu_share);
		Intent share = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to We shall fight on the beaches ("));
	}
}
