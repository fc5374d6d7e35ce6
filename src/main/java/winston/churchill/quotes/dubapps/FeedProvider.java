/*
 * Serves the feed URIs from one SQLite database. A UriMatcher sorts each request into whole-table
 * or single-row access on feeds or items, and an id URI becomes an extra _id=? condition. Every
 * insert, update or delete on items notifies the items URI, and item cursors watch that URI, so
 * item lists reload after any item write. Inserting a feed whose link already exists returns the
 * existing row's URI. Delete accepts only the items table URI.
 */
package winston.churchill.quotes.dubapps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * SQLite store ("feeds.db") of the RSS screens behind FeedContract. Feeds are unique by link and
 * items by (channel_id, link); items are listed newest first unless the caller gives an order.
 */
public class FeedProvider extends ContentProvider {
  private static final String FEEDS = "feeds";
  private static final String ITEMS = "items";
  private static final int MATCH_FEEDS = 1;
  private static final int MATCH_FEED_ID = 2;
  private static final int MATCH_ITEMS = 3;
  private static final int MATCH_ITEM_ID = 4;
  /**
   * Rows without a pubdate_ms value sort last, because SQLite ranks NULL below every value. _id
   * breaks ties in insertion order.
   */
  private static final String DEFAULT_ITEM_ORDER = "pubdate_ms DESC, _id ASC";

  /**
   * The matcher is static, so its patterns are registered once per process, before any provider
   * method runs.
   */
  private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    matcher.addURI(FeedContract.AUTHORITY, FEEDS, MATCH_FEEDS);
    matcher.addURI(FeedContract.AUTHORITY, FEEDS + "/#", MATCH_FEED_ID);
    matcher.addURI(FeedContract.AUTHORITY, ITEMS, MATCH_ITEMS);
    matcher.addURI(FeedContract.AUTHORITY, ITEMS + "/#", MATCH_ITEM_ID);
  }

  private DatabaseHelper helper;

  private static class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
      // SQLiteOpenHelper creates or opens the file lazily, on the first getReadableDatabase or
      // getWritableDatabase call.
      super(context, "feeds.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
          + " link TEXT UNIQUE, last_update TEXT NOT NULL DEFAULT '')");
      db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
          + " title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT,"
          + " pubdate TEXT, pubdate_ms INTEGER, _data TEXT, thumb TEXT, UNIQUE (channel_id, link))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }

  @Override
  public boolean onCreate() {
    // Only the helper is built here, so opening the database waits until the first query or write.
    helper = new DatabaseHelper(getContext());
    return true;
  }

  @Override
  public String getType(Uri uri) {
    switch (matcher.match(uri)) {
      case MATCH_FEEDS:
        return "vnd.android.cursor.dir/vnd.winston.churchill.quotes.dubapps.feed";
      case MATCH_FEED_ID:
        return "vnd.android.cursor.item/vnd.winston.churchill.quotes.dubapps.feed";
      case MATCH_ITEMS:
        return "vnd.android.cursor.dir/vnd.winston.churchill.quotes.dubapps.item";
      case MATCH_ITEM_ID:
        return "vnd.android.cursor.item/vnd.winston.churchill.quotes.dubapps.item";
      default:
        return null;
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    SQLiteDatabase db = helper.getReadableDatabase();
    int match = matcher.match(uri);
    switch (match) {
      case MATCH_FEED_ID:
      case MATCH_ITEM_ID:
        // Example: items/7 with selection "channel_id=?" and args {"3"} becomes "(_id=?) AND
        // (channel_id=?)" with args {"7","3"}. The id argument goes first because its condition
        // comes first.
        String[] idArgs = { Long.toString(ContentUris.parseId(uri)) };
        selection = DatabaseUtils.concatenateWhere("_id=?", selection);
        selectionArgs = selectionArgs == null ? idArgs
            : DatabaseUtils.appendSelectionArgs(idArgs, selectionArgs);
        break;
      case MATCH_FEEDS:
      case MATCH_ITEMS:
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    boolean items = match == MATCH_ITEMS || match == MATCH_ITEM_ID;
    // Any sort order the caller gives, even an empty one, replaces the default.
    if (items && sortOrder == null) {
      sortOrder = DEFAULT_ITEM_ORDER;
    }
    Cursor cursor = db.query(items ? ITEMS : FEEDS, projection, selection, selectionArgs, null,
        null, sortOrder);
    // Only item cursors are registered for change notification. Feed cursors never refresh on
    // their own, and feed writes send no notification.
    if (items) {
      cursor.setNotificationUri(getContext().getContentResolver(),
          FeedContract.ItemsTable.contentUri);
    }
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    SQLiteDatabase db = helper.getWritableDatabase();
    switch (matcher.match(uri)) {
      case MATCH_FEEDS: {
        // One row per feed link: an existing row is returned as it is.
        Cursor cursor = db.query(FEEDS, new String[] { "_id" }, "link=?",
            new String[] { values.getAsString("link") }, null, null, null);
        try {
          if (cursor.moveToFirst()) {
            return ContentUris.withAppendedId(FeedContract.FeedsTable.contentUri,
                cursor.getLong(0));
          }
        } finally {
          cursor.close();
        }
        // A copy is written so the caller's ContentValues stay unchanged. last_update is forced to
        // "", so a new feed always starts without a completed refresh, whatever the caller passed.
        ContentValues row = new ContentValues(values);
        row.put("last_update", "");
        long id = db.insertOrThrow(FEEDS, null, row);
        return ContentUris.withAppendedId(FeedContract.FeedsTable.contentUri, id);
      }
      case MATCH_ITEMS: {
        // insertOrThrow turns a (channel_id, link) UNIQUE violation into an SQLException, so a
        // duplicate item fails instead of replacing the stored row.
        long id = db.insertOrThrow(ITEMS, null, values);
        notifyItemsChanged();
        return ContentUris.withAppendedId(FeedContract.ItemsTable.contentUri, id);
      }
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    SQLiteDatabase db = helper.getWritableDatabase();
    switch (matcher.match(uri)) {
      case MATCH_FEEDS:
        // Feed updates work only on the table URI with the caller's selection, and they notify no
        // observers.
        return db.update(FEEDS, values, selection, selectionArgs);
      case MATCH_ITEMS: {
        int count = db.update(ITEMS, values, selection, selectionArgs);
        notifyItemsChanged();
        return count;
      }
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Id URIs are rejected as well. To delete a single item, pass a selection on the items URI.
    if (matcher.match(uri) != MATCH_ITEMS) {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    int count = helper.getWritableDatabase().delete(ITEMS, selection, selectionArgs);
    notifyItemsChanged();
    return count;
  }

  private void notifyItemsChanged() {
    // A null observer argument means every observer of the items URI is told, including the
    // cursors returned by query.
    getContext().getContentResolver().notifyChange(FeedContract.ItemsTable.contentUri, null);
  }
}
