package winston.churchill.quotes.dubapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the system that Robolectric leaves out, for the tests and the start: finds
 * and starts the launcher activity, follows started activities, runs started services, binds
 * services and draws a window into a PNG.
 */
public final class SystemHost {
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId;

	private SystemHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity that the manifest's MAIN/LAUNCHER filter names. */
	public static Activity startLauncher() throws ClassNotFoundException {
		services.clear();
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	/** Starts, resumes and lays out the activity an explicit intent names. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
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
			service(intent).withIntent(intent).startCommand(0, ++startId);
			idle();
		}
		while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
	}

	/**
	 * Makes a service bindable: it is created (once) and its binder is handed to every
	 * bindService call for it.
	 */
	public static <T extends Service> T bindable(Class<T> cls) {
		Intent intent = new Intent(app(), cls);
		ServiceController<? extends Service> controller = service(intent);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls),
				controller.get().onBind(intent));
		return cls.cast(controller.get());
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> service(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			try {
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
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
