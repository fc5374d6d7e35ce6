/*
 * Shows the items of one RSS feed stored through a content provider and keeps that feed refreshed
 * by RssService. loadFeed finds or inserts the feed row and sets channelId; it then decides
 * whether to refresh (forced, never updated, or last updated more than five minutes ago), and if
 * so it clears last_update, registers a response receiver and starts the service. Broadcasts from
 * the service switch the refresh indicator on and off, and the final one stamps last_update. A
 * CursorLoader with id 1 queries the items for channelId, so loadFeed must run before the loader
 * is created. Subclasses supply the feed URL, the click action, the detail activity and analytics
 * values.
 */
package winston.churchill.quotes.dubapps;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends AndromoRecyclerActivity
    implements
    LoaderManager.LoaderCallbacks,
    FeedItemAdapter.ItemClickListener,
    FeedItemAdapter.ItemShareListener {
  /**
   * Static, so it is shared by every instance of every subclass and holds the URL from the most
   * recent onCreate; both receivers compare incoming URLs against it.
   */
  private static String feedUrl;
  /**
   * Non-null while a refresh is in progress; loadFeed does nothing at all until it is cleared.
   */
  private RSSResponseReceiver responseReceiver;
  private RSSStartReceiver startReceiver;
  private MenuItem refreshMenuItem;
  /**
   * Set when startRefreshing runs before the options menu exists, so that onCreateOptionsMenu can
   * show the indicator later.
   */
  private boolean refreshPending;

  int themeIndex = -1;

  /**
   * Stays -1 until loadFeed finds the feed row; the item query and detail intents both use this
   * value.
   */
  private long channelId = -1;

  /*
   =========================================================================================
      C O N S T A N T S
   =========================================================================================
   */

  public static final class ClickAction {
    /**
     * Values matched against getClickAction in onItemClick; any other value opens nothing.
     */
    public static final int DETAIL = 1;
    public static final int IN_APP_BROWSER = 2;
    public static final int EXTERNAL_BROWSER = 3;

    protected ClickAction() {
    }
  }

  protected abstract int getClickAction();

  @Override
  public final void onItemClick(Cursor cursor, int position) {
    if (position >= 0) {
      String link =
          cursor.getString(cursor.getColumnIndexOrThrow("link"));
      // Stays null for EXTERNAL_BROWSER and for unknown actions, so the extras block below is
      // skipped.
      Intent intent = null;
      switch (getClickAction()) {
        case ClickAction.DETAIL:
          intent = new Intent(this, getDetailActivityClass());
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("OPEN_LINK_IN_APP", false);
          break;
        case ClickAction.IN_APP_BROWSER:
          intent = new Intent(this, getDetailActivityClass());
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("OPEN_LINK_IN_APP", true);
          break;
        case ClickAction.EXTERNAL_BROWSER:
          try {
            // The link opens directly without the detail activity; if no browser can handle it,
            // only a toast is shown.
            EmailIntents.openInBrowser(this, link);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(this, winston.churchill.quotes.dubapps.R.string.error_loading_url, Toast.LENGTH_SHORT).show();
          }
          break;
      }

      if (intent != null) {
        intent.putExtra("POSITION", position);
        intent.putExtra("CHANNELID", channelId);
        intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppHelper.getAppName(this, themeIndex));
        intent.putExtra("SUPPRESS_ADMOB", false);
        intent.putExtra("SUPPRESS_ADS", false);
        intent.putExtra("UP_INTENT", getUpIntent());
        intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
        intent.putExtra("ThemeResourceId", winston.churchill.quotes.dubapps.R.style.ActivityTheme_Rss_1586211764_620484cb73);
        try {
          // If the activity cannot be found, the click is silently ignored.
          ActivityLauncher.launch(this, intent);
        } catch (ActivityNotFoundException e) {
        }
      }
    }
  }

  protected abstract String getFeedUrl();

  public final void loadFeed(boolean force) {
    boolean load = false;
    if (responseReceiver == null) {
      String url = feedUrl;
      if (url != null && !url.equals("")) {
        ContentResolver contentResolver = getContentResolver();
        // Insert a row into the Feeds Table for this feed url, if it doesn't already exist
        ContentValues values = new ContentValues();
        values.put("title", url);
        values.put("link", url);
        // The returned uri is used both to query the row and, through ContentUris.parseId, to get
        // channelId.
        Uri uri = contentResolver.insert(FeedContract.FeedsTable.contentUri, // URI
            values); // Current field values
        String now = DateParser.currentTimestamp();
        // Now query for this feed
        Cursor cursor = contentResolver.query(
            uri, // URI
            null, // Projection
            null, // Selection
            null, // Selection args
            null); // Sort order
        // If no row comes back, load stays false and channelId keeps its old value.
        if (cursor != null && cursor.moveToFirst()) {
          this.channelId = ContentUris.parseId(uri);
          if (force) {
            load = true;
          } else {
            // Get the last updated timestamp
            String lastUpdate =
                cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
            // An empty last_update means the feed was never stamped, or a refresh cleared it below
            // and never finished.
            boolean reloadFeed = lastUpdate == null || lastUpdate.equals("");
            if (!reloadFeed) {
              Date lastUpdateDate = DateParser.parse(lastUpdate);
              if (lastUpdateDate != null) {
                // Reload once five minutes have passed. For example, with a last update at 10:00
                // and now at 10:07, 10:05 compares before 10:07, so diff is negative and the feed
                // reloads. At 10:03, 10:05 compares after it and nothing loads. If now cannot be
                // parsed, diff becomes -1 and the feed reloads.
                Calendar lastUpdateDatePlus5 = Calendar.getInstance();
                lastUpdateDatePlus5.setTime(lastUpdateDate);
                lastUpdateDatePlus5.add(Calendar.MINUTE, 5);
                Date lastUpdateDatePlus5Date = lastUpdateDatePlus5.getTime();
                Date nowDate = DateParser.parse(now);
                int diff = (lastUpdateDatePlus5Date != null && nowDate != null ?
                    lastUpdateDatePlus5Date.compareTo(nowDate) :
                    -1);
                if (diff < 0) reloadFeed = true;
              } else {
                // An unparseable last_update is treated like a missing one.
                reloadFeed = true;
              }
            }
            load = reloadFeed;
          }
          cursor.close();
        }
        if (load) {
          // A forced refresh from the menu skips showLoading; the indicator comes from the
          // broadcasts instead.
          if (!force) showLoading();
          // This receiver listens only for FEED_PROCESSED. Within it, the STARTING extra marks the
          // start of a refresh, and any other message for this URL marks its end.
          IntentFilter statusFilter = new IntentFilter("winston.churchill.quotes.dubapps.intent.action.FEED_PROCESSED");
          statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
          // Instantiates a new RSSResponseReceiver
          responseReceiver = new RSSResponseReceiver();
          // Registers the RSSResponseReceiver and its intent filters
          registerReceiver(responseReceiver, statusFilter);
          // Clear the last update time while the feed is refreshed
          values = new ContentValues();
          // If the refresh is interrupted, for example by onPause stopping the service, the empty
          // value makes the next loadFeed reload.
          values.put("last_update", "");
          contentResolver.update(FeedContract.FeedsTable.contentUri,
              values,
              "_id=?",
              new String[] { channelId + "" });
          // RssService gets the URL and channel id so that it can attach parsed items to this feed
          // row.
          Intent intent = new Intent(this, RssService.class);
          intent.putExtra("URL", feedUrl);
          intent.putExtra("CHANNEL_ID", this.channelId);
          intent.putExtra("MEDIA_SUPPORT", supportsMedia());
          intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
          // Starts the IntentService
          startService(intent);
        }
        if (!load) {
          unregisterResponseReceiver();
        }
      }
    }
  }

  protected abstract boolean supportsMedia();

  protected abstract String getAnalyticsType();

  protected abstract String getAnalyticsTitle();

  @Override
  protected String getActivityTitleForAnalytics() {
    return getAnalyticsTitle();
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return getAnalyticsType();
  }

  @Override
  public final void onItemShare(Cursor cursor, int position) {
    if (position >= 0) {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      String link =
          cursor.getString(cursor.getColumnIndexOrThrow("link"));
      // Appends ": " after a non-empty link; an empty link is shared as an empty string.
      shareIntent.putExtra(Intent.EXTRA_TEXT, (link.equals("") ? link : link + ": "));
      startActivity(Intent.createChooser(shareIntent, getString(winston.churchill.quotes.dubapps.R.string.share_using)));
    }
  }

  protected abstract Class<?> getDetailActivityClass();

  protected abstract Intent getUpIntent();

  protected abstract void onRefreshStopped();

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  protected abstract void showLoading();

  /**
   * An IntentFilter-based BroadcastReceiver that listens for feed processing messages.
   */
  public class RSSResponseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String url = intent.getStringExtra("URL");
      boolean starting = intent.getBooleanExtra("STARTING", false);
      boolean stopped = false;
      // A starting message for this feed turns the indicator on. Messages for other URLs are
      // ignored. Any other message for this feed ends the refresh.
      if (intent.getAction()
          .equals("winston.churchill.quotes.dubapps.intent.action.FEED_STARTING") ||
          (url != null && url.equals(RSSActivityBase.feedUrl) && starting)) {
        startRefreshing();
      } else if (url == null || !url.equals(RSSActivityBase.feedUrl)) {
        return;
      } else {
        stopped = true;
      }
      if (stopped) {
        /*
         * Update the feed's last update time
         */
        stopRefreshing();
        unregisterResponseReceiver();
        // Stamping now makes loadFeed(false) skip reloading for the next five minutes.
        String now = DateParser.currentTimestamp();
        ContentResolver contentResolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("last_update", now);
        contentResolver.update(FeedContract.FeedsTable.contentUri,
            values,
            "_id=?",
            new String[] { channelId + "" });
      }
    }
  }

  /**
   * Repeated calls do nothing after the first, because the field is nulled.
   */
  protected final void unregisterResponseReceiver() {
    if (responseReceiver != null) {
      unregisterReceiver(responseReceiver);
      responseReceiver = null;
    }
  }

  /**
   * Registered only between onCreate or onResume and onPause; it turns on the indicator only for
   * this activity's feed URL.
   */
  public class RSSStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String url = intent.getStringExtra("URL");
      if (url != null &&
          url.equals(RSSActivityBase.feedUrl)) {
        startRefreshing();
      }
    }
  }

  private void registerStartReceiver() {
    // onCreate and onResume both call this, so the null check avoids registering twice.
    if (startReceiver == null) {
      IntentFilter statusFilter = new IntentFilter("winston.churchill.quotes.dubapps.intent.action.FEED_STARTING");
      statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
      // Instantiates a new RSSStartReceiver
      startReceiver = new RSSStartReceiver();
      // Registers the RSSStartReceiver and its intent filters
      registerReceiver(startReceiver, statusFilter);
    }
  }

  /**
   * Before the menu exists there is no item to animate, so only refreshPending is recorded.
   */
  protected final void startRefreshing() {
    boolean setRefreshPending = true;
    if (refreshMenuItem != null) {
      setRefreshPending = false;
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, winston.churchill.quotes.dubapps.R.layout.refresh_action_progress);
    }
    refreshPending = setRefreshPending;
  }

  protected final void stopRefreshing() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
    }
    // Lets subclasses undo anything they did in showLoading.
    onRefreshStopped();
    refreshPending = false;
  }

  /*
   =========================================================================================
      L I F E - C Y C L E
   =========================================================================================
   */

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set before loadFeed and the loader setup below, because both read it.
    feedUrl = getFeedUrl();

    if (themeIndex == -1) {
      themeIndex = AppHelper.getThemeIndex(this);
    }

    registerStartReceiver();

    // onResume calls loadFeed again. If this call started a refresh, that second call returns at
    // once because responseReceiver is set.
    loadFeed(false);

    String url = feedUrl;
    // The item loader is created only after loadFeed, so that onCreateLoader sees the channelId
    // that loadFeed found.
    if (url != null && !url.equals("")) {
      // Initialize the CursorLoader
      getSupportLoaderManager().initLoader(1, null, this);
    }

    AdLoader.loadBanner(this, (LinearLayout) findViewById(winston.churchill.quotes.dubapps.R.id.contentAdLayout));
  }

  @Override
  public android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    String[] projection =
        { "_id", "title", "summary", "description", "content", "link",
            "media_link", "pubdate", "_data",
            "thumb" };

    String selection = "channel_id = ?";
    // Uses channelId as it was when the loader was created; a later change does not restart the
    // query.
    String[] selectionArgs = { Long.toString(channelId) };

    // Starts the query
    return new android.support.v4.content.CursorLoader(this, FeedContract.ItemsTable.contentUri, projection, selection, selectionArgs, null);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    refreshMenuItem = menu.findItem(winston.churchill.quotes.dubapps.R.id.refresh);
    // Replays a startRefreshing that ran before the menu item could be found.
    if (refreshPending) {
      startRefreshing();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(winston.churchill.quotes.dubapps.R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
    Cursor cursor = (Cursor) data;
    // Only the feed items loader (id 1) feeds the list
    if (loader.getId() == 1) {
      // Any other loader id leaves the list untouched.
      swapCursor(cursor);
    }
  }

  @Override
  public void onLoaderReset(android.support.v4.content.Loader loader) {
    // Replace any references to the old Cursor
    swapCursor(null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case winston.churchill.quotes.dubapps.R.id.refresh:
        // Skips the five-minute check, but does nothing while a refresh's response receiver is
        // still registered.
        loadFeed(true);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops listening and stops the service, so a refresh in progress is abandoned with
    // last_update still empty; onResume then reloads.
    if (startReceiver != null) {
      unregisterReceiver(startReceiver);
      startReceiver = null;
    }
    unregisterResponseReceiver();
    stopRefreshing();
    stopService(new Intent(this, RssService.class));
  }

  @Override
  public void onResume() {
    super.onResume();
    registerStartReceiver();
    loadFeed(false);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

}
