/*
 * Static helpers that start outside activities: a mail composer through a chooser, a browser view
 * of a URL, and a check for whether the device forbids setting a wallpaper.
 */
package winston.churchill.quotes.dubapps;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Mail, browser and wallpaper-support intents.
 */
public final class EmailIntents {
	public static void send(Context context, String address, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		Intent chooser = Intent.createChooser(intent, null);
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(chooser);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.no_email_app, Toast.LENGTH_SHORT).show();
		}
	}

	public static void openInBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static boolean isWallpaperDisabled() {
		// The two WallpaperManager checks exist only from API 24. Older devices are always
		// reported as allowing wallpaper.
		if (Build.VERSION.SDK_INT >= 24) {
			WallpaperManager manager = WallpaperManager.getInstance(AndromoApplication.getInstance());
			return !manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed();
		}
		return false;
	}
}
