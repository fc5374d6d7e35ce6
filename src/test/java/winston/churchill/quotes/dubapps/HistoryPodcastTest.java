/*
 * Gives PodcastScreenTest dashboard tile 1 and the three episode titles expected there. Every test
 * this class runs is inherited from that base class.
 */
package winston.churchill.quotes.dubapps;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Podcast_1586211270_427ed34677 (dashboard tile 1) and its episode screen, from an Atom feed. */
@RunWith(RobolectricTestRunner.class)
public class HistoryPodcastTest extends PodcastScreenTest {
	@Override
	protected int tile() {
		return 1;
	}

	@Override
	protected String[] titles() {
		return new String[] {"Gallipoli", "The wilderness years", "Victory"};
	}
}
