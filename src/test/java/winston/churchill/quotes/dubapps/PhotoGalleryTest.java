/*
 * Drives the photo gallery end to end under Robolectric. Each test starts the launcher and taps
 * the gallery tile, then, where needed, taps a thumbnail and builds the viewer activity from the
 * intent the grid started. Helpers shared with other tests read cells, the visible pager page,
 * toolbar menu items, chooser intents and asset bytes. Every test gets a fresh HostMediaStore and
 * a cleared HostWallpaperManager. Wallpaper checks compare the stored bytes with the asset's own
 * bytes after a storage permission grant.
 */
package winston.churchill.quotes.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

/** The photo gallery, opened from its dashboard tile: grid, viewer, captions, share and wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {
	/**
	 * Asset folder holding photo_0.png to photo_3.png, the four grid entries in order.
	 */
	private static final String FOLDER = "Photogallery_1598463436_0a529c3386/gallery_0/";
	/**
	 * Expected pixel at (5, 5) of photos 0 to 3, in order; the viewer tests title index 1 Green
	 * and index 2 Blue.
	 */
	private static final int[] COLOURS = { 0xFFC62828, 0xFF2E7D32, 0xFF1565C0, 0xFFFF8F00 };

	@Before
	public void setUpHost() {
		Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
		HostWallpaperManager.reset();
	}

	@Test
	public void gridShowsTheThumbnailsAndATapOpensTheViewerOnThatPhoto() throws Exception {
		Activity grid = openGallery();
		RecyclerView recycler = (RecyclerView) grid.findViewById(R.id.recycler);
		// Each thumbnail is checked by its sampled pixel, so a wrong order or a missing bitmap
		// fails here.
		assertEquals(4, recycler.getAdapter().getItemCount());
		for (int i = 0; i < 4; i++) {
			ImageView thumbnail = (ImageView) cell(grid, i).findViewById(R.id.thumbnail);
			assertEquals(COLOURS[i], pixel(thumbnail));
		}

		// Position 2 of the grid must open the pager at item 2, not at its first item.
		FragmentActivity viewer = openViewer(grid, 2).get();
		assertEquals(2, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("Blue", text(page(viewer), R.id.photo_title));
		assertEquals(COLOURS[2], pixel((ImageView) page(viewer).findViewById(R.id.photo_image)));
	}

	@Test
	public void swipingChangesPages() throws Exception {
		FragmentActivity viewer = openViewer(openGallery(), 0).get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		// A leftward drag of 60% of the pager's width, far enough that the pager moves on to the
		// next item when the drag ends.
		pager.beginFakeDrag();
		pager.fakeDragBy(-pager.getWidth() * 0.6f);
		pager.endFakeDrag();
		// The pager animates into place, so it reports item 1 only after frames have run.
		frames(viewer);

		assertEquals(1, pager.getCurrentItem());
		assertEquals("Green", text(page(viewer), R.id.photo_title));
	}

	@Test
	public void captionsItemHidesAndShowsCaptionsAcrossAConfigurationChange() throws Exception {
		ActivityController<FragmentActivity> controller = openViewer(openGallery(), 1);
		assertEquals(View.VISIBLE, page(controller.get()).findViewById(R.id.photo_caption_panel).getVisibility());

		// Toggling captions off must hide the panel on the current page.
		menuAction(controller.get(), R.id.captions);
		assertEquals(View.GONE, page(controller.get()).findViewById(R.id.photo_caption_panel).getVisibility());

		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Recreates the activity in landscape. The caption setting and the pager position both
		// have to survive, and a second toggle brings the panel back.
		controller.configurationChange(landscape).visible();
		SystemHost.idle();
		assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
		assertEquals(View.GONE, page(controller.get()).findViewById(R.id.photo_caption_panel).getVisibility());

		menuAction(controller.get(), R.id.captions);
		assertEquals(View.VISIBLE, page(controller.get()).findViewById(R.id.photo_caption_panel).getVisibility());
	}

	@Test
	public void shareFromTheGridSendsTheAssetProviderUri() throws Exception {
		Activity grid = openGallery();
		// A long press on a cell opens a list dialog in which item 0 sets the wallpaper and item 1
		// shares, as the two grid tests use them.
		cell(grid, 3).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share", menu.getListView().getAdapter().getItem(1).toString());
		shadowOf(menu).clickOnItem(1);

		Intent send = chosen(grid);
		// From the grid, the asset itself is shared through FileAssetProvider and reported as
		// image/jpeg.
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.parse("content://winston.churchill.quotes.dubapps.provider.FileAssetProvider/" + FOLDER + "photo_3.png"),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareFromTheViewerSendsAFileProviderUriWithAReadGrant() throws Exception {
		FragmentActivity viewer = openViewer(openGallery(), 2).get();
		menuAction(viewer, R.id.share);

		Intent send = chosen(viewer);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The viewer shares through a different authority than the grid and must grant read access
		// to the receiver.
		assertEquals("winston.churchill.quotes.dubapps.provider", stream.getAuthority());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The shared file is named by the URI's last segment and must hold exactly the bytes of
		// photo_2.png.
		File shared = new File(viewer.getFilesDir(), stream.getLastPathSegment());
		assertArrayEquals(asset(FOLDER + "photo_2.png"), read(new FileInputStream(shared)));
	}

	@Test
	public void setAsWallpaperAsksForStorageThenSetsThePhoto() throws Exception {
		FragmentActivity viewer = openViewer(openGallery(), 1).get();
		menuAction(viewer, R.id.set_as_wallpaper);

		// Before the grant nothing is set; the tap only asks for WRITE_EXTERNAL_STORAGE.
		assertEquals(null, HostWallpaperManager.wallpaper());
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(viewer).getLastRequestedPermission().requestedPermissions);
		grant(viewer, shadowOf(viewer).getLastRequestedPermission().requestCode);

		assertArrayEquals(asset(FOLDER + "photo_1.png"), HostWallpaperManager.wallpaper());
		assertEquals(viewer.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gridWallpaperExplainsThePermissionFirstWhenTheSystemAsks() throws Exception {
		Activity grid = openGallery();
		// With a rationale requested, tapping the wallpaper item must first show an explanation
		// dialog and request nothing until its positive button is pressed.
		shadowOf(SystemHost.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		cell(grid, 0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// The rationale is a support-library AlertDialog, unlike the long-press menu, so it is
		// found through ShadowDialog.
		android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(null, shadowOf(grid).getLastRequestedPermission());
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SystemHost.idle();
		grant(grid, shadowOf(grid).getLastRequestedPermission().requestCode);

		assertArrayEquals(asset(FOLDER + "photo_0.png"), HostWallpaperManager.wallpaper());
		assertEquals(grid.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
	}

	static Activity openGallery() throws Exception {
		Activity dashboard = SystemHost.startLauncher();
		String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
		// The tile is found by class name in activity_000_classes, so the gallery's position on
		// the dashboard does not matter.
		int tile = Arrays.asList(classes).indexOf(Photogallery_1598463436_0a529c3386.class.getName());
		RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
		// Scrolling and idling make sure the tile's view holder exists before it is tapped.
		recycler.scrollToPosition(tile);
		SystemHost.idle();
		recycler.findViewHolderForAdapterPosition(tile).itemView.performClick();
		return SystemHost.startNext(dashboard);
	}

	/** Taps the thumbnail and starts the screen the grid asked for. */
	@SuppressWarnings("unchecked")
	static ActivityController<FragmentActivity> openViewer(Activity grid, int position) throws Exception {
		cell(grid, position).performClick();
		// Takes the intent the grid started, which must target
		// Photogallery_1598463436_0a529c3386_Content.
		Intent intent = shadowOf(grid).getNextStartedActivity();
		assertEquals(Photogallery_1598463436_0a529c3386_Content.class.getName(), intent.getComponent().getClassName());
		// The cast from Class.forName is unchecked, hence the suppression. setup() takes the
		// activity through create, start, resume and visible, and the idle afterwards lets posted
		// work run.
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(
				(Class<FragmentActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		SystemHost.idle();
		return controller;
	}

	/** Lets the screen run and draw a second of frames, which ends the pager's scroll animation. */
	static void frames(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// The bitmap has to match the laid-out window; a window with zero width or height would
		// make createBitmap fail.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// 60 steps of 16 ms, 960 ms in all. Each frame is drawn because the pager advances its
		// scroll during draw.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(canvas);
		}
	}

	static View cell(Activity grid, int position) {
		// Works only for a cell that has been laid out; otherwise the holder is null and this
		// throws.
		return ((RecyclerView) grid.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The view of the page the pager shows. */
	static View page(FragmentActivity viewer) {
		for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
			// Only the current page's fragment has its user-visible hint set, so the first one
			// found is the page on screen.
			if (fragment.getUserVisibleHint()) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no page shown");
	}

	/** Selects an item of the screen's toolbar menu, as a tap does. */
	static void menuAction(Activity activity, int id) {
		// Idling before and after lets the screen's posted work run around the selection.
		// performIdentifierAction returns false when no item has that id, which fails the
		// assertion.
		SystemHost.idle();
		assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
		SystemHost.idle();
	}

	/** The user grants the storage permission. No app on this host takes ACTION_ATTACH_DATA. */
	static void grant(Activity activity, int requestCode) {
		shadowOf(SystemHost.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With activity checking on, starting an intent that nothing resolves throws
		// ActivityNotFoundException instead of being recorded.
		shadowOf(SystemHost.app()).checkActivities(true);
		// Delivers the result the system would deliver after the user accepts, then idles so the
		// follow-up work runs.
		activity.onRequestPermissionsResult(requestCode, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		SystemHost.idle();
	}

	/** The intent inside the chooser the activity started last. */
	static Intent chosen(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so a later call sees only newer
		// starts.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	static int pixel(ImageView view) throws InterruptedException {
		// Waits because the drawable may be set after the screen appears; the label names what is
		// awaited.
		SystemHost.await("the photo", () -> view.getDrawable() != null);
		// Samples (5, 5), which lies inside even a small thumbnail; the drawable has to be a
		// BitmapDrawable.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(5, 5);
	}

	static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	static byte[] asset(String path) throws Exception {
		// The expected bytes, read straight from the app's assets.
		return read(SystemHost.app().getAssets().open(path));
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// The stream is closed here, so callers pass in a fresh stream and do not close it
		// themselves.
		in.close();
		return out.toByteArray();
	}
}
