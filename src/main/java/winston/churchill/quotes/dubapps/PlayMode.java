/*
 * A two-value choice between streaming and downloading, with no fields or methods.
 */
package winston.churchill.quotes.dubapps;

/**
 * The user's default play mode for remote episodes.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
