/*
 * Two process-wide static fields, without locking, that any code can read and write.
 */
package winston.churchill.quotes.dubapps;

/**
 * Navigation bookkeeping, written by the dashboard.
 */
public final class NavigationState {
	public static boolean restoring = false;
	public static int depth = 0;
}
