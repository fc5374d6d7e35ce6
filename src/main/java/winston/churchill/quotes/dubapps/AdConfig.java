/*
 * Names where a banner ad sits; CONTENT is the only placement.
 */
package winston.churchill.quotes.dubapps;

/**
 * Ad placements.
 */
public final class AdConfig {
	public enum AdPlacement {
		CONTENT
	}
}
