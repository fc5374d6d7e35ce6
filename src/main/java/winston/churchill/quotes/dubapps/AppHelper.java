/*
 * Finds a screen's position in the activity_000_classes array and uses that position to pick its
 * title from activity_000_titles.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;

/**
 * The dashboard index and title of a screen.
 */
public final class AppHelper {
	public static int getThemeIndex(Context context) {
		// Uses the Context's own class name, so it matches only when called with an Activity that
		// is listed in the array.
		return getThemeIndex(context, context.getClass().getName());
	}

	public static int getThemeIndex(Context context, String className) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].equals(className)) {
				return i;
			}
		}
		// -1 for a class not listed; getAppName turns that into the app name.
		return -1;
	}

	public static String getAppName(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// This range check also catches -1 and falls back to the app name.
		if (index >= 0 && index < titles.length) {
			return titles[index];
		}
		return context.getString(R.string.app_name);
	}
}
