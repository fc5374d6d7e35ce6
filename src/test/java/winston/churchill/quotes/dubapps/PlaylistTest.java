/*
 * Tests Playlist's own rules without any service. ofSize builds an n-track list through
 * PlaylistExpander. One test walks next and previous under each AdvanceReason, RepeatMode and
 * ShuffleMode. The other expands the audio player's resource arrays plus a remote feed, then
 * checks order, types and feed metadata.
 */
package winston.churchill.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the playback jobs rest on: advance, shuffle and repeat, and expansion of entries. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	@Rule
	public final MediaHost mediaHost = new MediaHost();

	/**
	 * Each file name doubles as title and description, and the types array is all null.
	 */
	private static Playlist ofSize(int n) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/list", null);
		String[] files = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "track-" + i + ".wav";
		}
		return expander.expand(files, files, files, new String[n]).build();
	}

	@Test
	public void advanceFollowsReasonRepeatAndShuffle() {
		Playlist p = ofSize(3);
		// From a fresh list, MANUAL next gives 0 and previous from 0 wraps to 2. MANUAL next from
		// 2 wraps to 0, but COMPLETED on the last track with repeat off gives -1.
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		p.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(-1, p.getCurrentIndex());

		p.setCurrentIndex(2);
		// ONE_TRACK stays on 2 after COMPLETED, yet a MANUAL next still moves on, wrapping 2 to 0.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(2, p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		// ALL_TRACKS wraps COMPLETED on the last track back to 0.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		p.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, p.getCurrentIndex());

		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(1);
		// Shuffling puts the current track first, and the order stays a permutation of 0 to 2.
		p.shuffle();
		assertEquals(1, (int) p.shuffleOrder.get(0));
		ArrayList<Integer> sorted = new ArrayList<>(p.shuffleOrder);
		sorted.sort(null);
		assertEquals(Arrays.asList(0, 1, 2), sorted);
		// Advancing follows shuffleOrder: next goes to position 1, then two previous steps go 1 to
		// 0 and wrap to 2.
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(p.shuffleOrder.get(1), (Integer) p.getCurrentIndex());
		p.previous();
		p.previous();
		assertEquals(p.shuffleOrder.get(2), (Integer) p.getCurrentIndex());
		// An out-of-range index leaves the playlist with no current track, shown as -1.
		p.setCurrentIndex(5);
		assertEquals(-1, p.getCurrentIndex());
	}

	@Test
	public void expansionReplacesAFeedAndAnM3uByTheirEntries() {
		Resources r = SystemHost.app().getResources();
		// The arguments are types first, then files; swapping them makes the check false.
		assertTrue(Playlist.isExpandable(SystemHost.app(), R.array.Audioplayer_1609704979_e80117d8d0_track_types,
				R.array.Audioplayer_1609704979_e80117d8d0_track_files));
		assertFalse(Playlist.isExpandable(SystemHost.app(), R.array.Audioplayer_1609704979_e80117d8d0_track_files,
				R.array.Audioplayer_1609704979_e80117d8d0_track_types));

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audioplayer_1609704979_e80117d8d0/playlist_7", null);
		expander.expand(r.getStringArray(R.array.Audioplayer_1609704979_e80117d8d0_track_files),
				r.getStringArray(R.array.Audioplayer_1609704979_e80117d8d0_track_titles),
				r.getStringArray(R.array.Audioplayer_1609704979_e80117d8d0_track_descriptions),
				r.getStringArray(R.array.Audioplayer_1609704979_e80117d8d0_track_types));
		// A second expand call appends to the same expander. The type " Podcast " has padding, and
		// titles and descriptions are null, so they come from the feed.
		expander.expand(new String[] { MediaHost.url("podcasts/history.xml") }, null, null, new String[] { " Podcast " });
		Playlist p = expander.build();
		// folder is the full id, and activityId is the part before the slash.
		assertEquals("Audioplayer_1609704979_e80117d8d0/playlist_7", p.folder);
		assertEquals("Audioplayer_1609704979_e80117d8d0", p.activityId);
		// 9 tracks: 6 from the arrays and 3 feed episodes.
		assertEquals(9, p.size());
		assertEquals(AudioItem.TrackType.ASSET, p.getItem(0).type);
		assertEquals(AudioItem.TrackType.STREAM, p.getItem(3).type);
		assertEquals("The end of the beginning", p.getItem(4).title);
		assertEquals(AudioItem.TrackType.REMOTE, p.getItem(4).type);
		assertEquals("Churchill radio (live)", p.getItem(5).title);
		assertEquals(AudioItem.TrackType.STREAM, p.getItem(5).type);

		// the Atom feed, in feed order: enclosure, title, summary, raw date, itunes:duration
		AudioItem episode = p.getItem(6);
		assertEquals(MediaHost.url("media/history/episode-1.wav"), episode.uri);
		assertEquals("Gallipoli", episode.title);
		assertEquals("First placeholder episode.", episode.description);
		assertEquals("2021-03-01T09:00:00Z", episode.date);
		assertEquals(3, p.getItem(8).duration);
		// The playlist's title and author are both taken from the feed.
		assertEquals("History Podcast", p.title);
		assertEquals("History Podcast", p.author);
	}
}
