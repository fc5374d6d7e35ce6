package winston.churchill.quotes.dubapps;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Biography podcast screen (Podcast_1609688847_eb07abd2ad), dashboard tile 3. */
@RunWith(RobolectricTestRunner.class)
public class BiographyPodcastTest extends FeedPodcastScreens {
	@Override int tile() {
		return 3;
	}

	@Override String lastTitle() {
		return "Prime Minister";
	}
}
