/*
 * Runnable that, when run, starts the held intent from the held activity.
 */
package winston.churchill.quotes.dubapps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

/**
 * The deferred "open this screen" action.
 */
public class StartActivityAction implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public StartActivityAction(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("StartActivityAction", "No activity for " + intent, e);
		}
	}
}
