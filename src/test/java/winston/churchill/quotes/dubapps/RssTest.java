/*
 * Checks the feed tile at dashboard position 6. Opening it starts RssService, and the fetched feed
 * lists newest first. A reopen within five minutes starts no fetch, while a stored update six
 * minutes old does. Refresh shows a spinner on its menu item and updates rows by link. A tap opens
 * an item in a WebView whose share sends its link, and a missing feed ends the refresh without
 * closing the screen. Each test starts a MediaHost and a fresh launcher, and SystemHost runs the
 * queued services and the main looper.
 */
package winston.churchill.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import stubs.MediaHostServer;

@RunWith(RobolectricTestRunner.class)
public class RssTest {
	/**
	 * Adapter position of the feed tile; openTile scrolls to it first so that its view holder
	 * exists.
	 */
	private static final int TILE = 6;
	/** The titles of stubs/media/news/feed.xml, newest first. */
	private static final String[] NEWEST_FIRST = { "Photo gallery captions", "New speeches added to the player",
			"Quote of the week", "History podcast: new season", "Welcome to the news page" };
	/** Where the feed's item links point (feed data; nothing fetches them). */
	private static final String LINKS = "http://127.0.0.1:8765/media/news/";

	@Rule
	public final TemporaryFolder emptyRoot = new TemporaryFolder();

	@Test
	public void tileListsTheFeedNewestFirstAndReopensWithoutFetchWithinFiveMinutes() throws Exception {
		// The host is closed at the end of the block even when an assertion fails.
		try (MediaHost host = MediaHost.start()) {
			Activity dashboard = SystemHost.startLauncher();
			Activity list = openTile(dashboard);
			// On a first open nothing is stored yet, so the full-screen loading view shows and an
			// RssService start is queued, but it does not run until runServices.
			assertEquals(View.VISIBLE, list.findViewById(R.id.loading).getVisibility());
			assertEquals(RssService.class.getName(),
					shadowOf(SystemHost.app()).peekNextStartedService().getComponent().getClassName());
			SystemHost.runServices();
			SystemHost.await("the list", () -> list.findViewById(R.id.loading).getVisibility() == View.GONE
					&& itemCount(list) == NEWEST_FIRST.length);
			assertRows(list);

			// Reopening right after the fetch must queue no service start, because the stored
			// last_update is under five minutes old; the rows come from the stored items alone.
			Activity again = openTile(dashboard);
			assertNull(shadowOf(SystemHost.app()).peekNextStartedService());
			SystemHost.await("the list again", () -> itemCount(again) == NEWEST_FIRST.length);
			assertEquals(View.GONE, again.findViewById(R.id.loading).getVisibility());
			assertRows(again);
		}
	}

	@Test
	public void refreshFetchesAtOnceWithTheSpinnerOnItsMenuItem() throws Exception {
		try (MediaHost host = MediaHost.start()) {
			Activity list = openListAndLoad();
			MenuItem refresh = menuItem(list, R.id.refresh);
			// The rate property is set only while the refresh runs and is cleared in finally for
			// the other tests.
			System.setProperty(MediaHostServer.RATE_PROPERTY, "4000");
			try {
				list.onOptionsItemSelected(refresh);
				// A refresh of a loaded list keeps the full-screen loading view hidden; its
				// progress is the refresh item's action view, which must appear and then go back
				// to null.
				assertEquals(View.GONE, list.findViewById(R.id.loading).getVisibility());
				assertEquals(RssService.class.getName(),
						shadowOf(SystemHost.app()).peekNextStartedService().getComponent().getClassName());
				SystemHost.runServices();
				SystemHost.await("the spinner", () -> refresh.getActionView() != null);
				SystemHost.await("the refresh to end", () -> refresh.getActionView() == null);
			} finally {
				System.clearProperty(MediaHostServer.RATE_PROPERTY);
			}
			// Fetching the same five items a second time must leave exactly five rows and a stored
			// update time.
			assertFalse(lastUpdate().isEmpty());
			try (Cursor items = SystemHost.app().getContentResolver().query(FeedContract.ItemsTable.contentUri,
					null, null, null, null)) {
				assertEquals("items are updated by link, not added again", NEWEST_FIRST.length, items.getCount());
			}
		}
	}

	@Test
	public void tapOpensTheItemAndShareSendsItsLink() throws Exception {
		try (MediaHost host = MediaHost.start()) {
			Activity list = openListAndLoad();
			RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
			recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rss_item_share).performClick();
			// Row 0 is the newest item, captions.html; its share text is the link followed by ":
			// ".
			assertEquals(LINKS + "captions.html" + ": ", sharedText(list));

			// Tapping row 1 opens Rss_1586211764_620484cb73_Detail, which loads the item's HTML
			// with the item link as base URL; the detail's share menu then sends the bare link.
			recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
			Activity detail = SystemHost.startNext(list);
			assertEquals(Rss_1586211764_620484cb73_Detail.class, detail.getClass());
			ShadowWebView web = shadowOf((android.webkit.WebView) detail.findViewById(R.id.rss_web_view));
			SystemHost.await("the item", () -> web.getLastLoadDataWithBaseURL() != null);
			String link = LINKS + "speeches.html";
			assertEquals(link, web.getLastLoadDataWithBaseURL().baseUrl);
			assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h2>New speeches added to the player</h2>"));
			assertTrue(web.getLastLoadDataWithBaseURL().data.contains("ready to stream or download"));

			detail.onOptionsItemSelected(menuItem(detail, R.id.share));
			assertEquals(link, sharedText(detail));
		}
	}

	@Test
	public void missingFeedEndsTheRefreshAndTheScreenStays() throws Exception {
		// The root property points MediaHostServer at an empty temporary folder; it must be set
		// before the host starts and is cleared in finally.
		System.setProperty(MediaHostServer.ROOT_PROPERTY, emptyRoot.getRoot().getPath());
		try (MediaHost host = MediaHost.start()) {
			Activity list = openTile(SystemHost.startLauncher());
			SystemHost.runServices();
			SystemHost.await("the first load to end", () -> list.findViewById(R.id.loading).getVisibility() == View.GONE);
			// The first RssService must end so that the refresh below gets a new instance.
			endFinishedService();

			MenuItem refresh = menuItem(list, R.id.refresh);
			list.onOptionsItemSelected(refresh);
			// Right after tapping refresh no update time is stored yet; even the failed fetch then
			// stores one, which is how the wait below knows the refresh ended.
			assertEquals("", lastUpdate());
			SystemHost.runServices();
			SystemHost.await("the refresh to end", () -> !lastUpdate().isEmpty());
			assertNull(refresh.getActionView());
			assertFalse(list.isFinishing());
			assertEquals(0, itemCount(list));
		} finally {
			System.clearProperty(MediaHostServer.ROOT_PROPERTY);
		}
	}

	@Test
	public void feedOlderThanFiveMinutesIsFetchedAgain() throws Exception {
		try (MediaHost host = MediaHost.start()) {
			Activity dashboard = SystemHost.startLauncher();
			openTile(dashboard);
			SystemHost.runServices();
			SystemHost.await("the first load to end", () -> !lastUpdate().isEmpty());

			// The feeds row gets a last_update six minutes back, formatted with Locale.US so that
			// day and month names don't follow the JVM's locale; the next open must queue a fetch.
			Calendar sixMinutesAgo = Calendar.getInstance();
			sixMinutesAgo.add(Calendar.MINUTE, -6);
			ContentValues values = new ContentValues();
			values.put("last_update",
					new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(sixMinutesAgo.getTime()));
			SystemHost.app().getContentResolver().update(FeedContract.FeedsTable.contentUri, values, null, null);

			openTile(dashboard);
			assertNotNull(shadowOf(SystemHost.app()).peekNextStartedService());
		}
	}

	/**
	 * Scrolls the dashboard to TILE and idles so that its holder is bound, taps it, and starts the
	 * activity the tap asked for, which must be Rss_1586211764_620484cb73.
	 */
	private static Activity openTile(Activity dashboard) throws ClassNotFoundException {
		RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
		recycler.scrollToPosition(TILE);
		SystemHost.idle();
		recycler.findViewHolderForAdapterPosition(TILE).itemView.performClick();
		Activity list = SystemHost.startNext(dashboard);
		assertEquals(Rss_1586211764_620484cb73.class, list.getClass());
		return list;
	}

	/**
	 * Waits for all five rows and a stored update time, then lets the finished RssService end so
	 * that a later refresh gets a new instance.
	 */
	private static Activity openListAndLoad() throws Exception {
		Activity list = openTile(SystemHost.startLauncher());
		SystemHost.runServices();
		SystemHost.await("the list", () -> itemCount(list) == NEWEST_FIRST.length && !lastUpdate().isEmpty());
		endFinishedService();
		return list;
	}

	/**
	 * Lets the host end the RssService that finished its work and stopped itself, as the system
	 * does, so that the next start gets a new instance; its worker thread ends with it.
	 */
	private static void endFinishedService() throws InterruptedException {
		// Each pass runs services, which destroys one that stopped itself, until no live thread
		// carries the IntentService worker name for RssService.
		SystemHost.await("the service to end", () -> {
			SystemHost.runServices();
			return Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> t.getName().equals("IntentService[RssService]"));
		});
	}

	private static int itemCount(Activity list) {
		return ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	private static void assertRows(Activity list) {
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		for (int i = 0; i < NEWEST_FIRST.length; i++) {
			// A row has no view holder until it is laid out, so each position is scrolled to and
			// idled before it is read.
			recycler.scrollToPosition(i);
			SystemHost.idle();
			View row = recycler.findViewHolderForAdapterPosition(i).itemView;
			assertEquals(NEWEST_FIRST[i], ((TextView) row.findViewById(R.id.rss_item_title)).getText().toString());
		}
	}

	private static MenuItem menuItem(Activity activity, int id) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/**
	 * Share starts a chooser whose EXTRA_INTENT is the SEND intent; that intent's text is
	 * returned.
	 */
	private static String sharedText(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * Reads last_update from the first feeds row; with no row the result is an empty string, which
	 * the tests take as not fetched yet.
	 */
	private static String lastUpdate() {
		try (Cursor cursor = SystemHost.app().getContentResolver().query(FeedContract.FeedsTable.contentUri,
				new String[] { "last_update" }, null, null, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		}
	}
}
