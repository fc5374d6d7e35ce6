/*
 * Collects the app's local broadcasts for a test. listen() registers a new receiver for the given
 * actions with the app's LocalBroadcastManager, and onReceive appends each intent to a list in
 * arrival order. take() or await() then removes the first intent with the wanted action, so each
 * broadcast is handed out only once.
 */
package winston.churchill.quotes.dubapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Test helper: records the app's local broadcasts and waits for them while the host runs services. */
final class Broadcasts extends BroadcastReceiver {
	/**
	 * Pending broadcasts, oldest first. onReceive fills the list, and take and clear empty it.
	 */
	private final List<Intent> received = new ArrayList<>();

	static Broadcasts listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Broadcasts broadcasts = new Broadcasts();
		LocalBroadcastManager.getInstance(SystemHost.app()).registerReceiver(broadcasts, filter);
		return broadcasts;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** Waits for the next broadcast of that action, and takes it. */
	Intent await(String action) throws InterruptedException {
		Intent[] found = new Intent[1];
		// The condition both polls and captures: each check moves a matching intent into the
		// one-element array, so the intent that ends the wait is the one returned.
		SystemHost.await(action, () -> (found[0] = take(action)) != null);
		return found[0];
	}

	/** Takes the next broadcast of that action, or null. */
	Intent take(String action) {
		for (Intent intent : received) {
			if (intent.getAction().equals(action)) {
				// Removing inside the loop works only because the method returns at once; going on
				// iterating after the removal would throw ConcurrentModificationException.
				received.remove(intent);
				return intent;
			}
		}
		return null;
	}

	void clear() {
		received.clear();
	}
}
