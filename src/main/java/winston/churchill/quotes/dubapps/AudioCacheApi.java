/*
 * Adapters query an item's state and saved position by URI key, and receive state changes through
 * a StatusListener.
 */
package winston.churchill.quotes.dubapps;

// Read-only view of the audio cache that AudioCacheService hands to the list adapters.

public interface AudioCacheApi
{
	interface StatusListener
	{
		// key is the item URI.
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	// NONE for an unknown or empty key.
	CacheItem.CacheState getStatus(String key);

	// The stored playback position in ms, or -1.
	int getProgress(String key);
}
