package winston.churchill.quotes.dubapps;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The War Years podcast screen (Podcast_1586211835_e2ddd23202), dashboard tile 2. */
@RunWith(RobolectricTestRunner.class)
public class WarYearsPodcastTest extends FeedPodcastScreens {
	@Override int tile() {
		return 2;
	}

	@Override String lastTitle() {
		return "1941";
	}
}
