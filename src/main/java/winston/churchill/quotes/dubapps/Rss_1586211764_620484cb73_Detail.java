/*
 * onCreate reads the settings from the starting intent, then starts loader 1, whose cursor holds
 * every item of the channel. onLoadFinished picks the row at POSITION and either loads the item's
 * link as a page or renders its stored title, date and body into the web view. The link kept from
 * that row drives the share menu.
 */
package winston.churchill.quotes.dubapps;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * One item of a news feed, started by RSSActivityBase with the item's channel and position. The
 * item is read off the main thread in the same order as the list.
 */
public class Rss_1586211764_620484cb73_Detail extends AndromoActivity
    implements LoaderManager.LoaderCallbacks<Cursor> {
  private ExtendedWebView webView;
  private long channelId;
  private int position;
  private boolean openLinkInApp;
  private Intent upIntent;
  private String link;

  @Override
  protected void setContentView() {
    setContentView(R.layout.rss_detail_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Intent intent = getIntent();
    // The theme is applied before super.onCreate so that it is in force when the layout is
    // inflated.
    int themeResId = intent.getIntExtra("ThemeResourceId", 0);
    if (themeResId != 0) {
      setTheme(themeResId);
    }
    super.onCreate(savedInstanceState);
    channelId = intent.getLongExtra("CHANNELID", -1);
    position = intent.getIntExtra("POSITION", 0);
    openLinkInApp = intent.getBooleanExtra("OPEN_LINK_IN_APP", false);
    upIntent = intent.getParcelableExtra("UP_INTENT");
    String title = intent.getStringExtra("FEED_LIST_ACTIVITY_TITLE");
    if (title != null) {
      // Uses the window title when the theme has no action bar.
      if (getSupportActionBar() != null) {
        getSupportActionBar().setTitle(title);
      } else {
        setTitle(title);
      }
    }
    webView = (ExtendedWebView) findViewById(R.id.rss_web_view);
    // A link tapped in the page opens in this view.
    webView.setWebViewClient(new WebViewClient());
    // A banner loads only when neither suppress flag is set.
    if (!intent.getBooleanExtra("SUPPRESS_ADS", false)
        && !intent.getBooleanExtra("SUPPRESS_ADMOB", false)) {
      AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    getSupportLoaderManager().initLoader(1, null, this);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
    String[] projection = { "title", "summary", "description", "content", "link", "pubdate" };
    // A null sort order gives the list's order, so POSITION names the same row.
    return new CursorLoader(this, FeedContract.ItemsTable.contentUri, projection,
        "channel_id = ?", new String[] { Long.toString(channelId) }, null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // A missing cursor, or a POSITION beyond the rows, shows nothing and leaves link null, so
    // share stays inert.
    if (cursor == null || !cursor.moveToPosition(position)) {
      return;
    }
    link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
    // The page at the item's link is loaded and the stored text is not used.
    if (openLinkInApp) {
      webView.loadUrl(link);
      return;
    }
    String body = cursor.getString(cursor.getColumnIndexOrThrow("content"));
    // The body falls back from content to description to summary, taking the first non-empty one;
    // for example, an RSS item with only a description shows that.
    if (TextUtils.isEmpty(body)) {
      body = cursor.getString(cursor.getColumnIndexOrThrow("description"));
    }
    if (TextUtils.isEmpty(body)) {
      body = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
    }
    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
    String pubdate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
    // Title and date are HTML-escaped, while the body is inserted as stored, so its feed markup
    // renders.
    String html = "<html><body><h2>" + TextUtils.htmlEncode(title == null ? "" : title) + "</h2>"
        + "<p>" + TextUtils.htmlEncode(pubdate == null ? "" : pubdate) + "</p>"
        + (body == null ? "" : body) + "</body></html>";
    // Using the link as the base URL lets relative links and images in the body resolve against
    // the item's page.
    webView.loadDataWithBaseURL(link, html, "text/html", "utf-8", null);
  }

  /**
   * Nothing keeps a reference to the cursor, so there is nothing to release.
   */
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.rss_detail_options_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.share:
        // Until a load has picked a row, link is null and share does nothing.
        if (link != null) {
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, link);
          startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
        }
        return true;
      case android.R.id.home:
        // Without an UP_INTENT the screen just finishes, returning to whatever is below it.
        if (upIntent != null) {
          startActivity(upIntent);
        }
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Rss_1586211764_620484cb73_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "RSS";
  }
}
