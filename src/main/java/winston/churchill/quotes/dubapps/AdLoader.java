/*
 * Every call either hides a banner container or does nothing, and nothing is kept between calls.
 */
package winston.churchill.quotes.dubapps;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner and interstitial ad service. No ads are shown: a banner container is
 * hidden, and the action that an interstitial would have delayed runs at once.
 */
public final class AdLoader {
	public static void loadBanner(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	/**
	 * The placement is ignored, so both overloads behave the same.
	 */
	public static void loadBanner(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
		loadBanner(activity, container);
	}

	public static void runAfterInterstitial(Activity activity, StartActivityAction action) {
		// The action runs at once on the caller's thread, before this method returns.
		action.run();
	}

	public static void onActivityRestart() {
	}

	public static void stop(Activity activity) {
	}
}
