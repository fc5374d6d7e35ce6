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

/**
 * IntentService handles one intent at a time on a worker thread. Status is persisted to shared
 * preferences so activities can poll it without binding.
 */
public class Podcast_1609688847_eb07abd2ad_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad.PlaylistManager.";
  private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

  // Name of the shared preferences holding the status
  private static final String PREFS_NAME = "winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad.PlaylistManager";

  private static final String STATUS_KEY = "STATUS";

  // Default maximum age of a loaded playlist file: one day
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  // BROADCAST actions
  // Broadcast: The playlist has been loaded
  public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
      ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

  // Broadcast: The playlist has not been loaded
  public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

  // Broadcast: The expanded playlist has been saved
  public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
      ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

  // Broadcast: The loaded playlist has been expanded
  public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
      ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

  // Broadcast: The playlist failed to load or expand or save
  public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

  // Broadcast extras
  public static final String EXTRA_FILENAME =
      "winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID =
      "winston.churchill.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS =
      "winston.churchill.quotes.dubapps.PlaylistManager.extra.STATUS";

  // SERVICE actions
  // Service: Load the playlist file
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  // Service: Expand the playlist
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  // Service: Save the playlist file
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  // Service: Cancel any action being performed
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // ACTION_LOAD extras
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "winston.churchill.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // ACTION_EXPAND extras
  public static final String EXTRA_FILES_RES_ID =
      "winston.churchill.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "winston.churchill.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "winston.churchill.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "winston.churchill.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "winston.churchill.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread and set
   * them while onHandleIntent reads them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelRequested;
  private LocalBroadcastManager broadcaster;
  /**
   * This is static, so the playlist survives across intents and service instances. EXPAND and SAVE
   * both work on whatever the last load, expansion or setCurrentPlaylist left here.
   */
  private static Playlist currentPlaylist;

  public Podcast_1609688847_eb07abd2ad_PlaylistManager() {
    super("Podcast_1609688847_eb07abd2ad_PlaylistManager");
  }

  /**
   * Remembers the given playlist
   * @param playlist The expanded playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Retrieves the currently loaded or expanded playlist, if any
   * @return The current Playlist, or null if none loaded
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Read the PlaylistManager SharedPreferences and return the loading/expanding status
   *
   * @param context The context of the activity launching this IntentService
   * @return the loading/expanding status
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Get access to our PlaylistManager shared preferences
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      // The stored value must be an enum constant name, since valueOf throws otherwise. A missing
      // key gives UNKNOWN.
      String statusStr = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
      // Figure out its PlaylistManager.PlaylistStatus equivalent
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }

  /**
   * Convenience method for determining whether a playlist is currently being loaded or expanded.
   *
   * @param context The context of the activity launching this IntentService
   * @return true or false, whether a playlist is currently being loaded or expanded or not
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Convenience method for determining whether the expander is currently expanding a playlist.
   *
   * @param context The context of the activity launching this IntentService
   * @return true or false, whether the expander is currently expanding a playlist or not
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * Convenience method for determining whether a playlist is currently being saved or expanded.
   *
   * @param context The context of the activity launching this IntentService
   * @return true or false, whether a playlist is currently being saved or expanded or not
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Convenience method for creating the Intent for the ACTION_LOAD action
   *
   * @param context  The context of the creating activity
   * @param filename The playlist filename
   * @return The constructed Intent
   */
  static Intent createLoadIntent(Context context,
                                 String  filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1609688847_eb07abd2ad_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Max age 0 disables the age check, so the file loads however old it is. The one-day default
    // applies only when this extra is absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Convenience method to return the starting portion of an intent string.
   *
   * @return the starting portion of an intent string.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is not cancelled while saving, because savePlaylist reuses the loader field to
    // write the file.
    if (status != PlaylistStatus.SAVING &&
        loader != null &&
        (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMilliSecs = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        Playlist playlist = null;
        /*
         * Retrieve and load playlist
         */
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMilliSecs);
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Any cancellation seen after the load wins, even if a playlist was built, and it is
        // reported as CANCELLED_LOADING.
        if (cancelRequested || (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A null playlist covers stale, not found, I/O error or a cancelled or failed loader. The
        // status set in loadPlaylist goes out in EXTRA_STATUS.
        if (playlist != null) {
          /*
           * Broadcast playlist intent
           */
          broadcastPlaylistLoaded(playlist , filename);
        }
        else {
          /*
           * Broadcast playlist NOT loaded intent
           */
          broadcastPlaylistNotLoaded(filename);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // Expansion needs a current playlist. Without one it ends as ERROR_EXPANDING with neither
        // filename nor playlist id.
        Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand != null) {
          String playlistId = playlistToExpand.id;
          // All four array ids must be supplied. The default 0 is never a valid resource id, and
          // getStringArray throws for it.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, but savePlaylist rejects it and reports
          // ERROR_SAVING.
          final boolean saveAfter = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          }
          else if (playlistToExpand != null) {
            /*
             * Retrieve and expand playlist
             */
            Resources resources = getResources();
            if (resources != null) {
              // Create the expander
              expander = new Playlist.PlaylistExpander(
                  playlistToExpand.id,
                  playlistToExpand.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Now expand
                expander.sourceName = playlistToExpand.sourceName;
                expander.fileName = playlistToExpand.fileName;
                expander.playlistUrl = playlistToExpand.playlistUrl;
                expander.categoryName = playlistToExpand.categoryName;
                // The source, file, URL and category are copied, so the expanded playlist keeps
                // the loaded playlist's metadata.
                expandedPlaylist =
                    expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancellation during expansion takes precedence over any built result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Remember the expanded playlist
            AudioService.onPlaylistExpanded(expandedPlaylist);
            /*
             * Broadcast expanded intent
             */
            broadcastPlaylistExpanded(expandedPlaylist);
            // The expanded broadcast goes out before saving. Saving then sends its own SAVED or
            // ERROR broadcast.
            if (saveAfter) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null current playlist or an empty filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here because onStartCommand runs at once on the main thread.
      // onHandleIntent only sees an intent after the current job ends.
      if (ACTION_CANCEL.equals(action)) {
        cancelRequested = true;
        if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    // Passing CANCEL on queues it too, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    // Create the loader
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before opening, so a slow open does not age the file.
        long time = System.currentTimeMillis();
        loader.open(this, filename);
        // Nothing is built if loading was cancelled or failed
        if (!loader.isCancelled() && !loader.isFailed()) {
          // Example: a file last modified 23 h ago is 82,800,000 ms old, which is within the
          // one-day default, so it is FRESH. At 25 h it is STALE.
          long fileAgeMilliSecs = time - loader.timestamp;
          // A max age of 0 or less skips the check. A negative age, meaning a modification time
          // ahead of the clock, counts as stale otherwise.
          if (maxAgeMilliSecs <= 0 || (fileAgeMilliSecs >= 0 && fileAgeMilliSecs <= maxAgeMilliSecs)) {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * The field feeds EXTRA_STATUS in broadcasts, and the stored copy serves readStatus for other
   * components.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus(STATUS_KEY, status);
  }

  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      // Status is set again because a save can also start from EXPAND.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          saved = true;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // A null playlist, a null or empty filename, or an IOException all end here with the filename
    // attached.
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    if (playlist != null) {
      Intent localIntent = new Intent();
      localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The static playlist is replaced before sending, so receivers calling getCurrentPlaylist
      // see the broadcast playlist.
      currentPlaylist = playlist;
      localIntent.putExtra(EXTRA_FILENAME, filename);
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(localIntent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, status.name());
    localIntent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(localIntent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(localIntent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent localIntent = new Intent();
      localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(localIntent);
    }
  }


  private void broadcastError(String filename, String playlistId) {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, status.name());
    // Extras are added only when known, so receivers must handle a missing filename or playlist
    // id.
    if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(localIntent);
  }

  private void storeStatus(String key, PlaylistStatus status) {
    // Get access to our PlaylistManager shared preferences
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      // Get access to the editable internals inside the SharedPreferences
      SharedPreferences.Editor editPrefs = prefs.edit();
      if (editPrefs != null) {
        // Save the PlaylistManager.PlaylistStatus
        editPrefs.putString(key, status.name());
        // commit blocks until written. setStatus runs only from onHandleIntent on the worker
        // thread, so readStatus elsewhere sees the new value afterwards.
        editPrefs.commit();
      }
    }
  }
}
