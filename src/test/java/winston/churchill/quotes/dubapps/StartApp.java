/*
 * Launches the app, makes the audio and cache services bindable, and saves the dashboard as a PNG.
 * When the tile property is set, it taps that position and runs the services the tap started. It
 * then either reports that no screen opened, or prints an intent meant for another app. Otherwise
 * it starts the app's own screen, waits for its services and looper to settle, and saves that
 * screen too.
 */
package winston.churchill.quotes.dubapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as the system would and saves the dashboard as
 * target/screens/dashboard.png. With -Dtile=N it then taps tile N and saves the screen that
 * opens as target/screens/tile-N.png; an intent the tile hands to another app is printed instead.
 * Not a test: README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {
	/**
	 * As a rule, the media host wraps the whole run.
	 */
	@Rule
	public final MediaHost mediaHost = new MediaHost();

	@Test
	public void start() throws Exception {
		Activity dashboard = SystemHost.startLauncher();
		// Both services must be bindable before any screen binds them; each action also registers
		// a bind intent with that action.
		SystemHost.bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
		SystemHost.bindable(AudioCacheService.class, "AudioCache.action.START");
		System.out.println("Saved " + SystemHost.drawPng(dashboard, "dashboard"));

		String tile = System.getProperty("tile", "");
		if (!tile.isEmpty()) {
			RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
			// The property is parsed as an adapter position, and the dashboard is not scrolled
			// first.
			recycler.findViewHolderForAdapterPosition(Integer.parseInt(tile)).itemView.performClick();
			SystemHost.runServices();
			Intent intent = shadowOf(dashboard).getNextStartedActivity();
			if (intent == null) {
				System.out.println("Tile " + tile + " opened no screen");
			} else if (intent.getComponent() == null
					|| !intent.getComponent().getPackageName().equals(dashboard.getPackageName())) {
				// An intent with no component, or one outside this package, is for another app.
				printHandedOn(tile, intent);
			} else {
				Activity opened = SystemHost.start(intent);
				// Waits up to 20 s for started services to go quiet, then idles 50 times 20 ms
				// apart, about one second.
				SystemHost.awaitServices(20000);
				// results of the services' work reach the screen through loaders and the main looper
				for (int i = 0; i < 50; i++) {
					SystemHost.idle();
					Thread.sleep(20);
				}
				System.out.println("Saved " + SystemHost.drawPng(opened, "tile-" + tile));
			}
		}
	}

	/** An intent for another app (a mail app, say) is not opened here: what it hands on is printed. */
	private static void printHandedOn(String tile, Intent intent) {
		// Prints the outer action and, for a chooser, the inner intent's action, data, recipients,
		// subject and text; a missing recipient list prints as empty.
		System.out.println("Tile " + tile + " handed an intent to another app: " + intent.getAction());
		Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (inner != null) {
			String[] to = inner.getStringArrayExtra(Intent.EXTRA_EMAIL);
			System.out.println("  chooser for: " + inner.getAction() + " " + inner.getData());
			System.out.println("  to: " + (to == null ? "" : String.join(", ", to)));
			System.out.println("  subject: " + inner.getStringExtra(Intent.EXTRA_SUBJECT));
			System.out.println("  text: " + inner.getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
