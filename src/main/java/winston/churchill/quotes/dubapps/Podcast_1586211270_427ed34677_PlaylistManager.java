/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a playlist file through
 * Playlist.PlaylistLoader, rejects it as STALE when it is older than the allowed age, and keeps it
 * in the static currentPlaylist. An EXPAND builds a bigger playlist from four string-array
 * resources on top of that current playlist and can then save it, while a SAVE writes
 * currentPlaylist to a file. Every status change is also written to a private SharedPreferences
 * file, so the static readStatus helpers can query it from other components. CANCEL is handled in
 * onStartCommand on the main thread by flagging the loader and expander the worker is using.
 */
package winston.churchill.quotes.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1586211270_427ed34677_PlaylistManager extends IntentService {
	/**
	 * This prefix is shared by the actions, the broadcast names and the preferences file name.
	 */
	private static final String	ACTION_PREFIX			= "winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677.PlaylistManager.";
	private static final String	ACTION_LOAD				= ACTION_PREFIX + "action.LOAD";
	private static final String	ACTION_EXPAND			= ACTION_PREFIX + "action.EXPAND";
	private static final String	ACTION_SAVE				= ACTION_PREFIX + "action.SAVE";
	private static final String	ACTION_CANCEL			= ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extras use a different prefix from the actions, so senders and receivers must use these
	 * constants rather than rebuild the strings.
	 */
	static final String			EXTRA_PREFIX			= "winston.churchill.quotes.dubapps.PlaylistManager.extra.";
	static final String			EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "FILES_RES_ID";
	static final String			EXTRA_TITLES_RES_ID		= EXTRA_PREFIX + "TITLES_RES_ID";
	static final String			EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String			EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String			EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String			EXTRA_FILENAME			= EXTRA_PREFIX + "FILENAME";
	static final String			EXTRA_MAX_AGE_MILLISECS	= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String			EXTRA_STATUS			= EXTRA_PREFIX + "STATUS";
	static final String			EXTRA_PLAYLIST_ID		= EXTRA_PREFIX + "PLAYLIST_ID";
	
	static final String			BROADCAST_PREFIX			= ACTION_PREFIX + "broadcast.";
	static final String			BROADCAST_PLAYLIST_LOADED	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String			BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String			BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String			BROADCAST_PLAYLIST_SAVED	= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String			BROADCAST_ERROR			= BROADCAST_PREFIX + "ERROR";

	/**
	 * 86400000 ms is 24 hours. It is used only when a LOAD intent carries no max-age extra.
	 */
	private static final long	DEFAULT_PLAYLIST_FILE_MAX_AGE_MILLISECS	= 86400000L;

	// Prefs
	private static final String	PREFS_FILE				= ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String	STATUS_PREF_KEY			= "STATUS";

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status					= PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
	 * while the worker thread creates and uses them.
	 */
	private volatile Playlist.PlaylistLoader		playlistLoader;
	private volatile Playlist.PlaylistExpander		playlistExpander;
	
	/**
	 * Only ever set to true, so every later load or expand handled by this service instance is
	 * reported as cancelled.
	 */
	private volatile boolean		cancelled;

	/**
	 * Static, so the playlist outlives this service instance. EXPAND builds on it, SAVE writes it,
	 * and both LOAD and EXPAND replace it.
	 */
	private static Playlist			currentPlaylist;

	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
	 * maxAgeMillisecs > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586211270_427ed34677_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	public Podcast_1586211270_427ed34677_PlaylistManager() {
		super("Podcast_1586211270_427ed34677_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running load (unless saving) and a running expansion
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// During SAVING the same playlistLoader field holds the saver (see savePlaylist), so
			// the status check keeps a save in progress from being marked cancelled.
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind the running request. The intent is still passed to super,
		// where it is queued and later ignored by onHandleIntent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return (super.onStartCommand(intent, flags, startId));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so readers of the preference
				// see the load at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Without the extra the 24-hour default applies. createLoadIntent always puts 0,
				// which turns the check off.
				long maxAgeMillisecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_PLAYLIST_FILE_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loadPlaylist returns, so a playlist that was
					// fully read before the cancel is still thrown away.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loaded_intent = new Intent();
							loaded_intent.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loaded_intent.putExtra(EXTRA_FILENAME, filename);
							loaded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loaded_intent);
						}
					} else {
						Intent notloaded_intent = new Intent();
						notloaded_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notloaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported cancel or
						// failure without throwing.
						notloaded_intent.putExtra(EXTRA_STATUS, status.name());
						notloaded_intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notloaded_intent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reads the static once, so the checks and the expansion below all use the same
				// playlist.
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					final String playlistID = loadedPlaylist.id;
					// All four arrays are read below with these IDs, so the caller must supply all
					// four extras; each one defaults to 0 when absent.
					final int filesResID = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save_after_expanding = ((!""
							.equals(filename)) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Returns early after setting CANCELLED_EXPANDING, so nothing is built and
					// currentPlaylist keeps the loaded playlist.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Assigning the field before building lets onStartCommand and
							// onDestroy cancel this expansion while it runs. The expander is
							// seeded with the loaded playlist's id and description.
							playlistExpander = new Playlist.PlaylistExpander(
									loadedPlaylist.id,
									loadedPlaylist.description);
							if (playlistExpander != null) {
								final String[] filenames = resources
										.getStringArray(filesResID);
								final String[] titles = resources
										.getStringArray(titlesResID);
								final String[] descriptions = resources
										.getStringArray(descriptionsResID);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResID);
								final Playlist.PlaylistExpander expander = playlistExpander;
								// Copies the loaded playlist's metadata so the expanded playlist
								// keeps its title, type, author and tag.
								expander.title = loadedPlaylist.title;
								expander.type = loadedPlaylist.type;
								expander.author = loadedPlaylist.author;
								expander.tag = loadedPlaylist.tag;
								playlist = expander
										.expand(
												filenames, titles, descriptions,
												trackTypes)
										.build();
							}
						}
					}
					// Checked after the build, so a cancel that arrived during expand() is
					// reported even if build() returned a playlist.
					final boolean expandCancelled = playlistExpander != null
							&& playlistExpander.isCancelled();
					if (expandCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before any broadcast receiver
						// hears about it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expanded_intent = new Intent();
							expanded_intent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded_intent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later SAVE writes the
							// expanded version.
							currentPlaylist = playlist;
							expanded_intent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(expanded_intent);
						}
						// Saving runs in this same worker call, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (save_after_expanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// There is nothing to expand until a LOAD (or setCurrentPlaylist) has set
					// currentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid. Otherwise it
				// overwrites this with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**************************************************************
	 * Does the stored status say that a playlist is being expanded?
	 *************************************************************/
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**************************************************************
	 * Does the stored status say that a playlist is being loaded or expanded?
	 *************************************************************/
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**************************************************************
	 * Does the stored status say that a playlist is being saved or expanded?
	 *************************************************************/
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when the key was never written. Any stored value comes from setStatus as an
	 * enum name, which valueOf maps back to the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS_PREF_KEY)))
			status = winston.churchill.quotes.dubapps.PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, status.name()));
		return status;
	}

	/**
	 * The current time is taken before opening the file, and the age is now minus the file's
	 * timestamp. For example, with a max age of 86400000 and a file written 25 hours ago, the age
	 * is 90000000, which is more than the limit, so the result is STALE and null without reading.
	 * A timestamp in the future gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A cancelled or failed open returns null with the status still LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long timeInFile = now - playlistLoader.timestamp;
					if ((maxAgeMillisecs > 0)
							&& ((timeInFile < 0) || (timeInFile > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException handler, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist current_playlist) {
		currentPlaylist = current_playlist;
	}

	/**
	 * Updates the in-memory field and the stored preference together, so this service and the
	 * static readers agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref(STATUS_PREF_KEY, newStatus);
	}

	/**
	 * Wraps the playlist in a new loader to write it. Success sets SAVED and broadcasts the
	 * filename. A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null)
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void saveStatusPref(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edits = prefs.edit();

			if (edits != null) {
				edits.putString(prefKey, status.name());
				// commit() writes synchronously, so readStatus called right after sees the new
				// value.
				edits.commit();
			}
		}
	}

	/**
	 * Includes the current status so receivers can tell a cancel from a failure. The filename and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent error_intent = new Intent();
		error_intent.setAction(BROADCAST_ERROR);
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		error_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error_intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			error_intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(error_intent);
	}

	/**
	 * Tells receivers which file was written. The playlist itself stays reachable through
	 * getCurrentPlaylist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent saved_intent = new Intent();
		saved_intent.setAction(BROADCAST_PLAYLIST_SAVED);
		saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
		saved_intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved_intent);
	}
}
