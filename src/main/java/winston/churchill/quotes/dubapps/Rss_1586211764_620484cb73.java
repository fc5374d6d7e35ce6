/*
 * Activity that only fills in RSSActivityBase's hooks for one feed. It supplies its layout and
 * menu, the feed URL and title from string resources, and that a tap opens
 * Rss_1586211764_620484cb73_Detail. It also turns media off, sets the analytics labels, and shows
 * the loading view, hiding it again in onRefreshStopped.
 */
package winston.churchill.quotes.dubapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

/**
 * The news screen, a dashboard tile: the items of the feed at R.string.Rss_1586211764_620484cb73_feed_url.
 */
public class Rss_1586211764_620484cb73 extends RSSActivityBase {
  /**
   * Given this activity and "material" to decide whether the parent screen is reachable.
   */
  private final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  protected void setContentView() {
    setContentView(R.layout.rss_list_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Rss_1586211764_620484cb73_activity_title);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // RSSActivityBase looks up the refresh item, so the menu is inflated first.
    getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected int getClickAction() {
    return ClickAction.DETAIL;
  }

  @Override
  protected String getFeedUrl() {
    return getString(R.string.Rss_1586211764_620484cb73_feed_url);
  }

  @Override
  protected boolean supportsMedia() {
    return false;
  }

  @Override
  protected String getAnalyticsType() {
    return "RSS";
  }

  @Override
  protected String getAnalyticsTitle() {
    return getString(R.string.Rss_1586211764_620484cb73_activity_title);
  }

  @Override
  protected Class<?> getDetailActivityClass() {
    return Rss_1586211764_620484cb73_Detail.class;
  }

  @Override
  protected Intent getUpIntent() {
    Intent intent = new Intent(this, Rss_1586211764_620484cb73.class);
    // With CLEAR_TOP, when this list is already in the task, the activities above it are closed
    // instead of a new list being stacked on top.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }

  @Override
  protected void showLoading() {
    // The loading view must exist in rss_list_main, or findViewById returns null here.
    findViewById(R.id.loading).setVisibility(View.VISIBLE);
  }

  @Override
  protected void onRefreshStopped() {
    findViewById(R.id.loading).setVisibility(View.GONE);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
}
