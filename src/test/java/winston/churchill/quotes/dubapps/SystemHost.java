/*
 * Keeps one ServiceController per service class name in static maps that outlive a test, so
 * startLauncher clears them before each run. runServices drains the starts Robolectric recorded.
 * For each it creates or reuses the controller and runs onStartCommand with a rising start id,
 * then destroys services that stopped themselves or were stopped. await and awaitServices loop
 * runServices and the main looper until a condition holds or services go quiet. bindable registers
 * binders ahead of binds, so runServices can skip the starts Robolectric records for them.
 */
package winston.churchill.quotes.dubapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the system that Robolectric leaves out, for the tests and the start: finds
 * and starts the launcher activity, follows started activities, runs started services, binds
 * services and draws a window into a PNG.
 */
public final class SystemHost {
	/**
	 * One live controller per class name, as a device keeps one instance per service.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static final Set<String> bindable = new HashSet<>();
	/**
	 * Id of each service's latest start, compared with its stopSelf id to decide whether it ends.
	 */
	private static final Map<String, Integer> lastStartIds = new HashMap<>();
	/**
	 * Shared by all services and never reset, so start ids keep rising across runs in one JVM.
	 */
	private static int startId;

	private SystemHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts the activity that the manifest's MAIN/LAUNCHER filter names, on a device whose
	 * shared storage is mounted and whose decoder knows the app's media. What an earlier run left
	 * in this JVM goes first, as with a new process: its services are destroyed, and the support
	 * library's LocalBroadcastManager, which outlives a test, is dropped with the receivers of its
	 * screens and services, and so are the cache maps AudioCacheService registers statically.
	 */
	public static Activity startLauncher() throws ClassNotFoundException {
		destroyServices();
		// With the singleton cleared, the next getInstance builds a manager with no receivers from
		// earlier runs.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaDecoderHost.install();
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	/** Starts, resumes and lays out the activity an explicit intent names. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws ClassNotFoundException {
		// The intent must name a component; the class is loaded by that name.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start, resume and visible; the idle then runs
		// what those steps posted.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller.get();
	}

	/** Starts the activity that {@code from} asked for last, or returns null when it asked for none. */
	public static Activity startNext(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the services that the app started since the last call, in order, and destroys those
	 * it stopped. A service started twice is the same instance, as on a device.
	 */
	public static void runServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// Robolectric records a bindService call as a start too; a bind reaches no
			// onStartCommand on a device. The app's binds of a bound-only service carry no action.
			if (intent.getAction() == null && bindable.contains(intent.getComponent().getClassName())) {
				continue;
			}
			// Reuses the controller of a running service, so a second start reaches the same
			// instance.
			ServiceController<? extends Service> controller = service(intent);
			// Robolectric keeps a service's "stopped itself" mark for good; a new start clears it.
			ShadowService shadow = shadowOf(controller.get());
			ReflectionHelpers.setField(shadow, "selfStopped", false);
			ReflectionHelpers.setField(shadow, "stopSelfId", 0);
			lastStartIds.put(intent.getComponent().getClassName(), ++startId);
			// Idling after each start runs what that start posted before the next start is
			// handled.
			controller.withIntent(intent).startCommand(0, startId);
			idle();
		}
		// A service that is not bound ends when it stopped itself unconditionally or for its
		// latest start, as on a device.
		Iterator<Map.Entry<String, ServiceController<? extends Service>>> running = services.entrySet().iterator();
		while (running.hasNext()) {
			Map.Entry<String, ServiceController<? extends Service>> entry = running.next();
			ShadowService shadow = shadowOf(entry.getValue().get());
			// Example: RssService's first start gets id 1, and stopSelf(1) ends it; if a second
			// start with id 2 came first, stopSelf(1) leaves it running, while stopSelf() with id
			// 0 always ends it.
			int stopId = shadow.getStopSelfId();
			if (!bindable.contains(entry.getKey()) && shadow.isStoppedBySelf()
					&& (stopId == 0 || stopId == lastStartIds.get(entry.getKey()))) {
				running.remove();
				entry.getValue().destroy();
			}
		}
		// Services stopped through stopService are destroyed too; a stop for a service never
		// created is ignored.
		while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
	}

	/**
	 * Runs started services until no started IntentService has work left and none has been
	 * started for a moment (work often starts more work through broadcasts), or the time runs out.
	 */
	public static void awaitServices(long timeoutMillis) throws InterruptedException {
		// Quiet means no controller holds an IntentService for over 500 ms; if the last one ends
		// at time t, the method returns on the first pass after t plus 500 ms.
		long end = System.currentTimeMillis() + timeoutMillis;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			runServices();
			idle();
			boolean working = false;
			for (ServiceController<? extends Service> controller : services.values()) {
				// Only IntentService instances count as work; other started services can stay in
				// the map indefinitely.
				working |= controller.get() instanceof IntentService;
			}
			if (working) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 500) {
				return;
			}
			Thread.sleep(20);
		}
	}

	/** Runs started services and the main looper until the condition holds (15 s at most). */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is tested after running services and the looper, so one already true
		// returns without sleeping; after 15 s the next failed check throws with the given
		// description.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			runServices();
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Makes a service bindable: it is created (once) and its binder is handed to every
	 * bindService call for it. Robolectric keeps one default binder for all services, so a
	 * service that is bound next to another is also registered by the actions of its bind
	 * intents (suffixes after "winston.churchill.quotes.dubapps.").
	 */
	public static <T extends Service> T bindable(Class<T> cls, String... actions) {
		Intent intent = new Intent(app(), cls);
		// Created once here; runServices later finds this same controller by class name.
		ServiceController<? extends Service> controller = service(intent);
		bindable.add(cls.getName());
		ComponentName component = new ComponentName(app(), cls);
		// This binder answers bindService calls that carry no action, registered by component.
		shadowOf(app()).setComponentNameAndServiceForBindService(component, controller.get().onBind(intent));
		for (String action : actions) {
			// Full action is the package prefix plus the suffix, matching the app's bind intents.
			Intent bind = new Intent("winston.churchill.quotes.dubapps." + action, null, app(), cls);
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, component,
					controller.get().onBind(bind));
		}
		return cls.cast(controller.get());
	}

	/** Destroys every service this host created, as the system does when the app's process ends. */
	public static void destroyServices() {
		for (ServiceController<? extends Service> controller : services.values()) {
			try {
				controller.destroy();
			} catch (RuntimeException e) {
				// a service of an earlier test's application may fail to tear down; it is gone either way
			}
		}
		services.clear();
		// Binds and start ids go with the services, so a new run registers its bindable services
		// again.
		bindable.clear();
		lastStartIds.clear();
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> service(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			try {
				// create runs only onCreate; later start intents are applied through withIntent.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("No service " + name, e);
			}
			services.put(name, controller);
		}
		return controller;
	}

	/** Draws the activity's window into target/screens/{name}.png (needs native graphics). */
	public static File drawPng(Activity activity, String name) throws IOException {
		idle();
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out: createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; mkdirs creates target/screens when it is
		// missing.
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
