/*
 * Supplies dashboard tile 2, the titles 1939 to 1941 and an empty expected artist to the checks
 * inherited from PodcastScreenTest, which run under Robolectric's JVM-side Android runtime.
 */
package winston.churchill.quotes.dubapps;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The War Years podcast screen (Podcast_1586211835_e2ddd23202), dashboard tile 2. */
@RunWith(RobolectricTestRunner.class)
public class WarYearsPodcastTest extends PodcastScreenTest {
	@Override
	protected int tile() {
		return 2;
	}

	@Override
	protected String[] titles() {
		return new String[] {"1939", "1940", "1941"};
	}

	/** This screen's track info leaves the file's tags out. */
	@Override
	protected String shownArtist() {
		return "";
	}
}
