/*
 * Gives FeedProvider and its callers one shared authority and the two table URIs. The provider's
 * UriMatcher and every query, insert or change notification go through these values.
 */
package winston.churchill.quotes.dubapps;

import android.net.Uri;

/**
 * The content contract of FeedProvider: feeds (one row per feed URL) and their items.
 */
public final class FeedContract {
  /**
   * FeedProvider registers all four of its URI patterns under this string, so every request has to
   * use it to reach the provider.
   */
  static final String AUTHORITY = "winston.churchill.quotes.dubapps.provider.FeedProvider";

  /**
   * Columns: _id, title, link (unique), last_update (a DateParser timestamp; "" means no completed
   * refresh).
   */
  public static final class FeedsTable {
    public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/feeds");
  }

  /**
   * Columns: _id, channel_id (the feed's _id), title, summary, description, content, link,
   * media_link, pubdate, _data, thumb. Unique by (channel_id, link).
   */
  public static final class ItemsTable {
    public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/items");
  }
}
