/*
 * Each key's CacheItem holds a download state, the bare name of the audio file, a downloaded flag
 * and a playback position. Mutators work inside a synchronized block and gather evicted entries
 * into a local list. They then call afterChange outside the lock, which deletes the evicted files
 * and notifies the eviction and status listeners. Readers take the lock and return either a field
 * or a copy. The whole map is saved and restored as versioned JSON through writeTo and readFrom,
 * and mergeFrom folds another map's items in.
 */
package winston.churchill.quotes.dubapps;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Bounded, thread-safe map from item URI (key) to CacheItem for one cache file. The least recently
// used item that is not queued or downloading is evicted, with its file, when an insertion would
// exceed the capacity. Listeners are called after the lock is released, on the caller's thread.

public class AudioCacheMap
{
	public interface EvictionListener
	{
		// success is false when the evicted file could not be deleted.
		void onEvicted(String key, String filePath, boolean success);
	}

	// A shared empty map whose setters are ignored.
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * The format version that writeTo writes; readFrom rejects a file with any other value.
	 */
	private static final int VERSION = 1;

	/**
	 * Captures a final dot with one to five letters or digits, e.g. ".mp3" from "talk.mp3";
	 * "archive.backup" has six and yields nothing.
	 */
	private static final Pattern EXTENSION = Pattern.compile("(\\.[A-Za-z0-9]{1,5})$");

	/**
	 * Volatile so that a listener set on one thread is seen by whichever thread runs afterChange;
	 * it is read once into a local before use.
	 */
	public volatile EvictionListener evictionListener;

	public volatile AudioCacheApi.StatusListener statusListener;

	/**
	 * Zero or less means the map never creates items; EMPTY uses 0.
	 */
	private final int capacity;

	// Access order: iteration runs from the least to the most recently used item.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, EvictionListener evictionListener)
	{
		this.capacity = capacity;
		this.evictionListener = evictionListener;
	}

	private static boolean isEmptyKey(String key)
	{
		// Every public method rejects null and empty keys, and readFrom skips them, so neither is
		// ever stored.
		return (key == null) || (key.length() <= 0);
	}

	// The item for key, created when absent (evicting into evicted); null when the map takes no items.
	private CacheItem obtain(String key, List<String[]> evicted)
	{
		CacheItem item = items.get(key);

		// Evicting down to capacity - 1 first leaves room, so the size is at most capacity after
		// the put. With capacity 3 and three finished items, the least recently used one is
		// dropped and then the new one is added. If every item is queued or downloading, none can
		// go and the map grows past capacity.
		if( (item == null) && (capacity > 0) )
		{
			evict(capacity - 1, evicted);
			item = new CacheItem();
			items.put(key, item);
		}

		return item;
	}

	// Drops least recently used items, other than queued or downloading ones, until size <= limit.
	private void evict(int limit, List<String[]> evicted)
	{
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();

		// The loop stops at the limit or when the iterator runs out; in the second case only
		// protected items remain above the limit.
		while( (items.size() > limit) && it.hasNext() )
		{
			Map.Entry<String, CacheItem> entry = it.next();
			CacheItem item = entry.getValue();

			if( (item.state != CacheItem.CacheState.QUEUED) && (item.state != CacheItem.CacheState.DOWNLOADING) )
			{
				// Removal must go through the iterator, because removing from items directly while
				// iterating would throw ConcurrentModificationException.
				it.remove();

				// Items without a file are dropped without any deletion or listener call.
				if(item.fileName.length() > 0)
				{
					evicted.add(new String[]{entry.getKey(), getCacheDirectory() + "/" + item.fileName});
				}
			}
		}
	}

	private void afterChange(List<String[]> evicted, String key, CacheItem.CacheState changedStatus)
	{
		for(String[] victim : evicted)
		{
			// The files are deleted here, after the lock is released, which keeps disk I/O out of
			// the synchronized sections.
			File f = new File(victim[1]);
			boolean deleted = f.delete();
			EvictionListener listener = evictionListener;

			if(listener != null)
			{
				// A file that is already gone counts as success: deleted || !exists is true when
				// delete failed only because there was nothing to delete.
				listener.onEvicted(victim[0], f.getAbsolutePath(), deleted || !f.exists());
			}
		}

		AudioCacheApi.StatusListener listener = statusListener;

		// The status listener fires only when the caller passed a changed state; progress and path
		// updates pass null.
		if( (changedStatus != null) && (listener != null) )
		{
			listener.onStatusChanged(key, changedStatus);
		}
	}

	public synchronized boolean isKnown(String key)
	{
		return !isEmptyKey(key) && items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = isEmptyKey(key) ? null : items.get(key);
		// Callers get a copy, so changing it does not alter the map; an unknown or empty key gives
		// CacheItem.empty().
		return (item != null) ? item.copy() : CacheItem.empty();
	}

	public void setStatus(String key, CacheItem.CacheState status)
	{
		// Passing -1 together with false leaves the stored progress untouched, so only the state
		// is set.
		setProgressAndStatus(key, -1, status, false);
	}

	public synchronized CacheItem.CacheState getStatus(String key)
	{
		CacheItem item = isEmptyKey(key) ? null : items.get(key);
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	public void setLoaded(String key, boolean loaded)
	{
		if(isEmptyKey(key)) { return; }

		List<String[]> evicted = new ArrayList<>();
		CacheItem.CacheState changed = null;

		synchronized(this)
		{
			CacheItem item = obtain(key, evicted);

			// Only a real flip counts as a change. The listener is then given the item's current
			// state, which did not change itself.
			if( (item != null) && (item.downloaded != loaded) )
			{
				item.downloaded = loaded;
				changed = item.state;
			}
		}

		afterChange(evicted, key, changed);
	}

	public synchronized boolean isDownloaded(String key)
	{
		CacheItem item = isEmptyKey(key) ? null : items.get(key);
		return (item != null) && item.downloaded;
	}

	public void setProgress(String key, int progress)
	{
		if(isEmptyKey(key)) { return; }

		List<String[]> evicted = new ArrayList<>();

		synchronized(this)
		{
			CacheItem item = obtain(key, evicted);

			if(item != null)
			{
				// Progress changes never notify the status listener.
				item.progress = progress;
			}
		}

		afterChange(evicted, key, null);
	}

	public synchronized int getProgress(String key)
	{
		CacheItem item = isEmptyKey(key) ? null : items.get(key);
		return (item != null) ? item.progress : -1;
	}

	public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status)
	{
		setProgressAndStatus(key, progress, status, true);
	}

	private void setProgressAndStatus(String key, int progress, CacheItem.CacheState status, boolean setProgress)
	{
		// A null status is ignored just as an empty key is, so no item is created for either.
		if(isEmptyKey(key) || (status == null)) { return; }

		List<String[]> evicted = new ArrayList<>();
		CacheItem.CacheState changed = null;

		synchronized(this)
		{
			CacheItem item = obtain(key, evicted);

			if(item != null)
			{
				if(setProgress)
				{
					item.progress = progress;
				}

				// Setting the same state again sends no notice, though progress is still written
				// when setProgress is true.
				if(item.state != status)
				{
					item.state = status;
					changed = status;
				}
			}
		}

		afterChange(evicted, key, changed);
	}

	// Absolute path of the audio directory, the same for every map.
	public String getCacheDirectory()
	{
		// The application id; this build generates no BuildConfig.
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/winston.churchill.quotes.dubapps/files/audio_cache";
	}

	// A new, unused path in the cache directory for key; nothing is recorded.
	public String allocateTempPath(String key)
	{
		String extension = "";
		// getPath leaves out the query and fragment, so text after "?" never ends up in the
		// extension.
		String path = Uri.parse(key).getPath();

		if(path != null)
		{
			Matcher m = EXTENSION.matcher(path.substring(path.lastIndexOf('/') + 1));

			if(m.find())
			{
				extension = m.group(1);
			}
		}

		// The name is the key's hash in hex plus the time. A key whose URI path ends in /talk.mp3
		// and whose hashCode is -1 gives <dir>/ffffffff_<millis>.mp3. toHexString prints negative
		// values unsigned, so no minus sign appears.
		String prefix = getCacheDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_";
		long number = System.currentTimeMillis();

		// Counts up from the current time until no file has that name; uniqueness is checked only
		// against files already on disk.
		while(new File(prefix + number + extension).exists())
		{
			number++;
		}

		return prefix + number + extension;
	}

	// Records the item's file by its bare name; a null or empty path clears it.
	public void setPath(String key, String path)
	{
		if(isEmptyKey(key)) { return; }

		List<String[]> evicted = new ArrayList<>();

		synchronized(this)
		{
			CacheItem item = obtain(key, evicted);

			if(item != null)
			{
				// Only the last segment is kept, so "/x/y/ab_12.mp3" becomes "ab_12.mp3".
				// getFilePath later puts the cache directory in front, whatever directory the path
				// named.
				item.fileName = ((path == null) || (path.length() <= 0)) ? "" : new File(path).getName();
			}
		}

		afterChange(evicted, key, null);
	}

	// A known key gives its item's file path ("" without a file); any other argument is taken as a
	// cache file name. Keys are URIs and file names bare generated names, so the two cannot collide.
	public synchronized String getFilePath(String keyOrFileName)
	{
		// An empty argument gives "", never the bare directory.
		if(isEmptyKey(keyOrFileName)) { return ""; }

		CacheItem item = items.get(keyOrFileName);

		if(item != null)
		{
			return (item.fileName.length() > 0) ? getCacheDirectory() + "/" + item.fileName : "";
		}

		return getCacheDirectory() + "/" + keyOrFileName;
	}

	// The file the downloader writes into while downloading; "" when the item has no file.
	public synchronized String getTempPath(String key)
	{
		CacheItem item = isEmptyKey(key) ? null : items.get(key);
		// A fileName of "ab_12.mp3" gives <dir>/ab_12.mp3.part. getFilePath is synchronized as
		// well, and the lock is reentrant.
		return ( (item != null) && (item.fileName.length() > 0) ) ? getFilePath(key) + ".part" : "";
	}

	// Copies other's items into this map; for a key in both, other's fields win where they are set.
	public void mergeFrom(AudioCacheMap other)
	{
		// Merging a map into itself changes nothing.
		if( (other == null) || (other == this) ) { return; }

		// The snapshot is taken before this map is locked, so the two maps' locks are never held
		// at the same time.
		LinkedHashMap<String, CacheItem> snapshot = other.snapshot();
		List<String[]> evicted = new ArrayList<>();

		synchronized(this)
		{
			// A map with no capacity, such as EMPTY, takes nothing.
			if(capacity <= 0) { return; }

			for(Map.Entry<String, CacheItem> entry : snapshot.entrySet())
			{
				CacheItem from = entry.getValue();
				CacheItem item = items.get(entry.getKey());

				if(item == null)
				{
					// The snapshot already holds copies, so the stored item is not shared with
					// other.
					items.put(entry.getKey(), from);
					continue;
				}

				// A NONE state, an empty file name and a negative progress count as unset and keep
				// this map's value, and downloaded moves only together with a file name. This
				// {DOWNLOADED, "a.mp3", true, 500} merged with {QUEUED, "", false, -1} becomes
				// {QUEUED, "a.mp3", true, 500}.
				if(from.state != CacheItem.CacheState.NONE)
				{
					item.state = from.state;
				}

				if(from.fileName.length() > 0)
				{
					item.fileName = from.fileName;
					item.downloaded = from.downloaded;
				}

				if(from.progress >= 0)
				{
					item.progress = from.progress;
				}
			}

			// New keys were added without eviction, so the size is trimmed back to capacity once,
			// here.
			evict(capacity, evicted);
		}

		// Merged items send no status notices; only eviction callbacks run.
		afterChange(evicted, null, null);
	}

	private synchronized LinkedHashMap<String, CacheItem> snapshot()
	{
		// Iterating entrySet does not count as access, so the copy keeps the least-to-most-recent
		// order and leaves that order unchanged.
		LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();

		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			copy.put(entry.getKey(), entry.getValue().copy());
		}

		return copy;
	}

	// Replaces the content with the persisted JSON form; no listener calls.
	public void readFrom(InputStream in) throws IOException
	{
		// The whole stream is read into memory first, because the JSON parser takes a String.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;

		while( (n = in.read(buffer)) > 0 )
		{
			bytes.write(buffer, 0, n);
		}

		// Items are parsed into a separate map, so a bad file throws before the current content is
		// touched.
		LinkedHashMap<String, CacheItem> read = new LinkedHashMap<>();

		try
		{
			JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

			// A missing version throws JSONException, which is rethrown below as an IOException.
			if(root.getInt("version") != VERSION)
			{
				throw new IOException("Unsupported cache version " + root.getInt("version"));
			}

			JSONArray array = root.optJSONArray("items");

			for(int i = 0; (array != null) && (i < array.length()); i++)
			{
				JSONObject o = array.getJSONObject(i);
				String key = o.optString("key", "");

				if(key.length() <= 0) { continue; }

				CacheItem item = new CacheItem();

				try
				{
					// An unknown state name falls back to NONE instead of failing the whole file.
					item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
				}
				catch(IllegalArgumentException e)
				{
					item.state = CacheItem.CacheState.NONE;
				}

				// The transfer died with the process; the sync tasks restart queued items.
				if(item.state == CacheItem.CacheState.DOWNLOADING)
				{
					item.state = CacheItem.CacheState.QUEUED;
				}

				item.downloaded = o.optBoolean("downloaded", false);
				item.fileName = o.optString("fileName", "");
				item.progress = o.optInt("progress", -1);
				read.put(key, item);
			}
		}
		catch(JSONException e)
		{
			throw new IOException(e.getMessage(), e);
		}

		// The replacement happens in one locked step. Entries go in in file order, which writeTo
		// wrote least recently used first, so recency survives a round trip. No eviction runs
		// here, so a file can bring in more items than capacity.
		synchronized(this)
		{
			items.clear();
			items.putAll(read);
		}
	}

	// Writes a snapshot taken under the lock, least recently used first.
	public void writeTo(OutputStream out) throws IOException
	{
		LinkedHashMap<String, CacheItem> snapshot = snapshot();

		try
		{
			JSONArray array = new JSONArray();

			for(Map.Entry<String, CacheItem> entry : snapshot.entrySet())
			{
				CacheItem item = entry.getValue();
				JSONObject o = new JSONObject();
				o.put("key", entry.getKey());
				o.put("state", item.state.name());
				o.put("downloaded", item.downloaded);
				o.put("fileName", item.fileName);
				o.put("progress", item.progress);
				array.put(o);
			}

			JSONObject root = new JSONObject();
			root.put("version", VERSION);
			root.put("items", array);
			// The stream is flushed but not closed; the caller owns it.
			out.write(root.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
		catch(JSONException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}
}
