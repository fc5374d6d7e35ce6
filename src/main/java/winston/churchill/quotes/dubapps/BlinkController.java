/*
 * Runs an action repeatedly on a handler bound to the main looper. start runs the action once at
 * once on the calling thread, and tick then reposts itself, so later runs happen on the main
 * thread every INTERVAL_MS until stop removes the pending tick.
 */
package winston.churchill.quotes.dubapps;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every 500 ms until stopped: the blinking time or title while
 * paused.
 */
class BlinkController {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            // Reposting after the action measures the 500 ms gap from the end of each run, so a
            // slow action stretches the period instead of overlapping itself.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkController(Runnable action) {
        this.action = action;
    }

    /**
     * Runs the action at once, then every 500 ms; calling it again restarts the cycle.
     */
    void start() {
        // Removing the pending tick first keeps a second start from leaving two self-reposting
        // chains running side by side.
        handler.removeCallbacks(tick);
        tick.run();
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
