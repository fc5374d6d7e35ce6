/*
 * Feeds PodcastScreenTest the dashboard tile to open, 3, and the episode titles it should find
 * there. Every test this class runs comes from that base class.
 */
package winston.churchill.quotes.dubapps;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Biography podcast screen (Podcast_1609688847_eb07abd2ad), dashboard tile 3. */
@RunWith(RobolectricTestRunner.class)
public class BiographyPodcastTest extends PodcastScreenTest {
	@Override
	protected int tile() {
		return 3;
	}

	@Override
	protected String[] titles() {
		return new String[] {"Early years", "The Admiralty", "Prime Minister"};
	}
}
