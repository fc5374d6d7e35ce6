/*
 * Reports that no fallback exists and that a chooser is preferred; start opens a chooser over
 * ACTION_SET_WALLPAPER handlers and ignores the case where none is installed.
 */
package winston.churchill.quotes.dubapps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Another way to set a wallpaper. None is available in this build, so the photo screens set the
 * chosen photo through WallpaperManager.
 */
public final class WallpaperFallback {
	public static boolean prefersChooser() {
		return true;
	}

	public static boolean isAvailable() {
		return false;
	}

	public static void start(Activity activity) {
		try {
			// A null title gives the system's default chooser title.
			activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), null));
		} catch (ActivityNotFoundException e) {
		}
	}
}
