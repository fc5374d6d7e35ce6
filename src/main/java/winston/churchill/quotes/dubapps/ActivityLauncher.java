/*
 * Opens a screen either from a ready Intent or from a class name resolved by reflection. A name
 * that is not an Activity is instantiated and given the calling Activity through its runIntent
 * method.
 */
package winston.churchill.quotes.dubapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts screens. A class that is no Activity (such as an e-mail action) is run through its
 * public runIntent(Context).
 */
public final class ActivityLauncher {
	private static final String TAG = "ActivityLauncher";

	public static void launch(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}

	public static void launch(Activity activity, String className, String title) {
		// A leading dot makes the name relative to the app package, so ".Foo" becomes the package
		// name followed by ".Foo".
		if (className.startsWith(".")) {
			className = activity.getPackageName() + className;
		}
		try {
			Class<?> cls = Class.forName(className);
			if (Activity.class.isAssignableFrom(cls)) {
				activity.startActivity(new Intent(activity, cls));
			} else {
				Object target = cls.getConstructor().newInstance();
				cls.getMethod("runIntent", Context.class).invoke(target, activity);
			}
		} catch (ReflectiveOperationException e) {
			Log.e(TAG, "Unable to open " + title + " (" + className + ")", e);
		}
	}
}
