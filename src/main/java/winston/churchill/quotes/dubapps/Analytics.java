/*
 * Every call writes one debug line under the Analytics tag. Nothing is sent or stored, and no call
 * depends on init having run first.
 */
package winston.churchill.quotes.dubapps;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service the app reported to. There is no such service here: every
 * call only logs.
 */
public final class Analytics {
	private static final String TAG = "Analytics";

	public static void init(Context context) {
		Log.d(TAG, "init");
	}

	/**
	 * Only the screen name reaches the log; the Activity argument does not appear in it.
	 */
	public static void startScreen(Activity activity, String screenName) {
		Log.d(TAG, "startScreen " + screenName);
	}

	public static void stopScreen(Activity activity) {
		Log.d(TAG, "stopScreen");
	}

	/** The primary event of a user action. */
	public static void trackEvent(String category, String action, String label) {
		// The parts are joined with " / ", and a null part prints as "null".
		Log.d(TAG, "event " + category + " / " + action + " / " + label);
	}

	/** The secondary, detail event that follows a primary one. */
	public static void logEvent(String category, String action, String label) {
		// The "detail" prefix tells these lines apart from the "event" lines of trackEvent.
		Log.d(TAG, "detail " + category + " / " + action + " / " + label);
	}

	public static void trackView(String name) {
		Log.d(TAG, "view " + name);
	}
}
