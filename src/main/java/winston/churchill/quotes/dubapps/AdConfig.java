package winston.churchill.quotes.dubapps;

/**
 * Ad placements.
 */
public final class AdConfig {
	private AdConfig() {
	}

	public enum AdPlacement {
		CONTENT
	}
}
