/*
 * IntentService that handles one feed per intent on its worker thread. onHandleIntent opens an
 * HTTP connection, and store pull-parses the stream, writing each item through the ContentResolver
 * as soon as its element ends. Once the document has ended, store optionally prunes rows the feed
 * no longer lists and saves the channel title. Network and parse errors are only logged, and the
 * two broadcasts bracket every attempt, so a listener always sees a start and an end.
 */
package winston.churchill.quotes.dubapps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Downloads one RSS 2.0 or Atom feed into FeedProvider. Extras: "URL", "CHANNEL_ID",
 * "MEDIA_SUPPORT", "REMOVE_ITEMS_NOT_IN_FEED". Sends FEED_STARTING when the work starts and
 * FEED_PROCESSED when it ends, on success or failure, both with "URL".
 */
public class RssService extends IntentService {
  private static final String TAG = "RssService";
  static final String ACTION_FEED_STARTING = "winston.churchill.quotes.dubapps.intent.action.FEED_STARTING";
  static final String ACTION_FEED_PROCESSED = "winston.churchill.quotes.dubapps.intent.action.FEED_PROCESSED";
  private static final int TIMEOUT_MS = 15000;
  private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
  private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

  public RssService() {
    super("RssService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService may deliver a null intent; nothing is broadcast in that case.
    if (intent == null) {
      return;
    }
    String url = intent.getStringExtra("URL");
    long channelId = intent.getLongExtra("CHANNEL_ID", -1);
    boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
    boolean removeItemsNotInFeed = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
    broadcast(ACTION_FEED_STARTING, url);
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      connection.setInstanceFollowRedirects(true);
      try {
        int code = connection.getResponseCode();
        // Redirects are followed first, so only the final status is checked; any status outside
        // 200 to 299 becomes an IOException handled below.
        if (code < 200 || code >= 300) {
          throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        InputStream in = connection.getInputStream();
        try {
          store(in, channelId, mediaSupport, removeItemsNotInFeed);
        } finally {
          in.close();
        }
      } finally {
        connection.disconnect();
      }
    } catch (IOException | XmlPullParserException e) {
      // Failures are only logged. Items upserted before a parse error stay stored, while pruning
      // and the title update are skipped.
      Log.w(TAG, "Unable to load feed " + url, e);
    } finally {
      // In finally, so FEED_PROCESSED follows FEED_STARTING even when a RuntimeException escapes.
      broadcast(ACTION_FEED_PROCESSED, url);
    }
  }

  private void broadcast(String action, String url) {
    Intent intent = new Intent(action);
    intent.setPackage(getPackageName());
    intent.putExtra("URL", url);
    sendBroadcast(intent);
  }

  /**
   * Parses the feed and upserts its items by (channel_id, link); the channel title goes to the feed
   * row.
   */
  private void store(InputStream in, long channelId, boolean mediaSupport,
      boolean removeItemsNotInFeed) throws XmlPullParserException, IOException {
    // Namespace-aware: names are local, so content:encoded is "encoded" in CONTENT_NS.
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(in, null);
    ContentResolver resolver = getContentResolver();
    String channelIdArg = Long.toString(channelId);
    // Every item link seen, in document order, kept for pruning after the parse.
    List<String> links = new ArrayList<>();
    String channelTitle = null;
    ContentValues item = null;
    String parent = null;
    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
      if (event == XmlPullParser.END_TAG) {
        String name = parser.getName();
        // An item is written only at its end tag, once all of its child elements have been read.
        if (item != null && (name.equals("item") || name.equals("entry"))) {
          String link = item.getAsString("link");
          // Items without a link are all stored under the empty link, so each one overwrites the
          // row of the one before.
          if (link == null) {
            link = "";
            item.put("link", link);
          }
          links.add(link);
          String[] args = { channelIdArg, link };
          // The update runs first, and a row is inserted only when zero rows changed. channel_id
          // is added only for the insert, because on update the where clause already fixes it.
          if (resolver.update(FeedContract.ItemsTable.contentUri, item,
              "channel_id=? AND link=?", args) == 0) {
            item.put("channel_id", channelId);
            resolver.insert(FeedContract.ItemsTable.contentUri, item);
          }
          item = null;
        }
        continue;
      }
      if (event != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      String ns = parser.getNamespace();
      if (name.equals("channel") || name.equals("feed")) {
        parent = name;
      } else if (name.equals("item") || name.equals("entry")) {
        item = new ContentValues();
      } else if (item == null) {
        // Only the first title outside any item, at the channel's own level, counts. Atom
        // feed/title is depth 2 and RSS rss/channel/title is depth 3, so an image/title at depth 4
        // is skipped.
        if (name.equals("title") && channelTitle == null && parent != null
            && parser.getDepth() == (parent.equals("feed") ? 2 : 3)) {
          channelTitle = readText(parser);
        }
      } else if (MEDIA_NS.equals(ns)) {
        // Media-namespace elements are caught before the name checks below, so media:content never
        // reaches the content branch and media:title is dropped.
        if (mediaSupport && name.equals("content")) {
          item.put("media_link", parser.getAttributeValue(null, "url"));
        } else if (mediaSupport && name.equals("thumbnail")) {
          item.put("thumb", parser.getAttributeValue(null, "url"));
        }
      } else if (name.equals("title")) {
        item.put("title", readText(parser));
      } else if (name.equals("link")) {
        String href = parser.getAttributeValue(null, "href");
        String rel = parser.getAttributeValue(null, "rel");
        // RSS links carry the URL as text. Atom links carry it in href, and only those with no rel
        // or rel="alternate" are kept, so a self or enclosure link does not replace the item link.
        if (href == null) {
          item.put("link", readText(parser).trim());
        } else if (rel == null || rel.equals("alternate")) {
          item.put("link", href);
        }
      } else if (name.equals("description")) {
        item.put("description", readText(parser));
      } else if (name.equals("summary")) {
        item.put("summary", readText(parser));
      } else if ((name.equals("encoded") && CONTENT_NS.equals(ns)) || name.equals("content")) {
        // Atom content and RSS content:encoded both land in the content column.
        item.put("content", readText(parser));
      } else if (name.equals("pubDate") || name.equals("published")
          || (name.equals("updated") && !item.containsKey("pubdate"))) {
        // updated is read only while no date is stored, but a later pubDate or published still
        // replaces it; for example, updated followed by published keeps the published date.
        String pubdate = readText(parser).trim();
        Date date = DateParser.parse(pubdate);
        item.put("pubdate", pubdate);
        // pubdate_ms is null when DateParser returns no date, while the raw string is still kept.
        item.put("pubdate_ms", date != null ? date.getTime() : null);
      } else if (mediaSupport && name.equals("enclosure")) {
        // Enclosure and media:content both write media_link, so whichever comes later in the item
        // wins.
        item.put("media_link", parser.getAttributeValue(null, "url"));
      }
    }
    // Runs only after the whole document has parsed, so links holds every item of the feed.
    if (removeItemsNotInFeed) {
      removeItemsNotIn(resolver, channelIdArg, links);
    }
    if (channelTitle != null) {
      ContentValues feed = new ContentValues();
      feed.put("title", channelTitle.trim());
      resolver.update(FeedContract.FeedsTable.contentUri, feed, "_id=?",
          new String[] { channelIdArg });
    }
  }

  private static void removeItemsNotIn(ContentResolver resolver, String channelIdArg,
      List<String> links) {
    Cursor cursor = resolver.query(FeedContract.ItemsTable.contentUri,
        new String[] { "_id", "link" }, "channel_id=?", new String[] { channelIdArg }, null);
    if (cursor == null) {
      return;
    }
    try {
      while (cursor.moveToNext()) {
        // links.contains is a linear scan, so pruning costs stored rows times feed items. A row
        // whose link is not in this download is deleted by _id.
        if (!links.contains(cursor.getString(1))) {
          resolver.delete(FeedContract.ItemsTable.contentUri, "_id=?",
              new String[] { Long.toString(cursor.getLong(0)) });
        }
      }
    } finally {
      cursor.close();
    }
  }

  /**
   * The text inside the current element, with the text of any nested elements (Atom xhtml
   * content); the parser ends on the element's end tag.
   */
  private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
    StringBuilder text = new StringBuilder();
    // Starts at 1 because the element's start tag is already consumed; nested start tags raise the
    // depth and end tags lower it.
    int depth = 1;
    while (depth > 0) {
      int event = parser.next();
      if (event == XmlPullParser.TEXT) {
        text.append(parser.getText());
      } else if (event == XmlPullParser.START_TAG) {
        depth++;
      } else if (event == XmlPullParser.END_TAG) {
        depth--;
      } else if (event == XmlPullParser.END_DOCUMENT) {
        break;
      }
    }
    return text.toString();
  }
}
