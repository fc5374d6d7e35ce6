/*
 * Keeps the running Application in a static field for code that has no Context, and starts
 * analytics once the process is up.
 */
package winston.churchill.quotes.dubapps;

import android.app.Application;
import android.content.Context;

/**
 * Process-wide context holder. The instance is set in attachBaseContext, because content providers
 * start before Application.onCreate.
 */
public class AndromoApplication extends Application {
	private static AndromoApplication instance;

	public static AndromoApplication getInstance() {
		// Null until attachBaseContext has run.
		return instance;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		instance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Analytics.init(this);
	}
}
