/*
 * Keeps one track's cache record: its state, whether its file is complete, the file's bare name
 * and a playback position. The nested enum is the state shared by all cache callers, and it maps
 * each state to a localized status-line string. empty gives a fresh record, and copy gives an
 * independent duplicate that a caller can change without touching the record it came from.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;

// One cached track's record. Callers get copies from AudioCacheService.getItem.

public final class CacheItem
{
	/**
	 * The single state enum of every cache caller. name() travels as the STATUS extra and is
	 * parsed with valueOf, so the names are fixed.
	 */
	public enum CacheState
	{
		/**
		 * The constant names must stay as written, because a state travels by name() and comes
		 * back through valueOf.
		 */
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR;

		/**
		 * The state's text for a status line; "" for NONE.
		 */
		public String getLabel(Context context)
		{
			switch(this)
			{
				case QUEUED: return context.getString(R.string.status_queued);
				case DOWNLOADING: return context.getString(R.string.status_downloading);
				case DOWNLOADED: return context.getString(R.string.status_downloaded);
				case READY: return context.getString(R.string.status_ready);
				case PLAYING: return context.getString(R.string.status_playing);
				case STREAMING: return context.getString(R.string.status_streaming);
				case PAUSED: return context.getString(R.string.status_paused);
				case STOPPED: return context.getString(R.string.status_stopped);
				case CANCELLED: return context.getString(R.string.status_cancelled);
				case ERROR: return context.getString(R.string.status_error);
				// NONE lands here, so an item the cache does not track shows a blank status.
				default: return "";
			}
		}
	}

	public CacheState state = CacheState.NONE;

	// True when the item's file is completely downloaded.
	public boolean downloaded;

	// Bare name of the item's file in the cache directory; "" when there is none.
	public String fileName = "";

	// Playback position in ms; -1 means none.
	int progress = -1;

	/**
	 * A fresh record is NONE and not downloaded, with fileName "" and progress -1.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}

	/**
	 * Copies field by field. fileName is an immutable String, so sharing the reference still
	 * leaves the two records independent.
	 */
	CacheItem copy()
	{
		CacheItem item = new CacheItem();
		item.state = state;
		item.downloaded = downloaded;
		item.fileName = fileName;
		item.progress = progress;
		return item;
	}
}
