/*
 * Loads, expands and saves a playlist in the background, one request at a time, and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. A load reads a
 * file through Playlist.PlaylistLoader into the static sharedPlaylist, an expand builds a new
 * playlist from sharedPlaylist plus four string-array resources, and a save writes sharedPlaylist
 * to a file. Load, expand and save record their PlaylistStatus both in a field and in private
 * SharedPreferences, so the static helpers can check progress from other components. Cancel
 * requests are acted on in onStartCommand on the main thread while the work runs on the worker
 * thread, which is why the shared fields are volatile.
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

public class Podcast_1586211835_e2ddd23202_PlaylistManager extends IntentService {

  private static final String NAME = "Podcast_1586211835_e2ddd23202_PlaylistManager";

  private static final String ACTION_PREFIX = "winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202.PlaylistManager.";
  private static final String EXTRA_PREFIX  = "winston.churchill.quotes.dubapps.PlaylistManager.extra.";

  /**
   * These initializers can call getActionPrefix during class initialization because ACTION_PREFIX
   * is a constant String built from a literal, so it already holds its value.
   */
  private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

  private static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";

  private static final String EXTRA_FILENAME                = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_STATUS                  = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * 86400000 ms is 24 hours. It applies only when a load intent has no max-age extra, and
   * createLoadIntent always sets 0.
   */
  private static final long DEFAULT_MAX_AGE_MS = 86400000L;

  private static final String PREFS_NAME = "winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";


  /**
   * The playlist is static, so it outlives each service instance. Load and expand replace it,
   * while expand and save read it; no lock guards it.
   */
  private static Playlist sharedPlaylist = null;

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Set only by onStartCommand and never cleared, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled = false;

  private LocalBroadcastManager broadcastManager;


  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }


  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }


  public Podcast_1586211835_e2ddd23202_PlaylistManager() {
    super(NAME);
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586211835_e2ddd23202_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 disables the age check of the loaded file
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  /**
   * Returns UNKNOWN when no status was ever written. The stored text always comes from
   * status.name() in writeStatusPref, so valueOf maps it back to the same constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }


  // Broadcasters
  // ------------

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }


  /**
   * Carries the current status so receivers can tell which failure happened. The filename and
   * playlist id extras are left out when null.
   */
  private void broadcastError(String filename, String id) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (id != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, id);
    }

    broadcastManager.sendBroadcast(intent);
  }


  // Statuses
  // --------

  private void writeStatusPref(String pref, PlaylistStatus status) {
    // commit writes synchronously, so a status read right after a following broadcast already sees
    // the new value.
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(pref, status.name());
        editor.commit();
      }
    }
  }


  private void setStatus(PlaylistStatus status) {
    this.status = status;

    writeStatusPref(PREF_STATUS, status);
  }


  /**
   * These helpers read the stored preference rather than the field, so they work from any
   * component without a service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }


  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }


  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }


  // IntentService methods
  // ---------------------

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  @Override
  public void onDestroy() {
    // A save in progress is left running so the write is not cut short. A pending or running load
    // is stopped by setting its state to CANCELLED directly.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }

    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    //=== LOAD ------------------------------
    if (ACTION_LOAD.equals(action)) {
      // LOADING is recorded before the filename check, so observers see LOADING and then
      // ERROR_LOADING when the name is null or empty.
      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);

      // A filename is required
      if ((filename == null) || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);

        broadcastError(filename, null);
        return;
      }

      // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and returns null for
      // every outcome except FRESH.
      Playlist playlist = loadPlaylist(filename, maxAge);

      // Cancellation is checked after loading finishes, so even a completed load is thrown away
      // and reported as CANCELLED_LOADING.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);

        broadcastError(filename, null);
        return;
      }

      if (playlist != null) {

        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The shared playlist is replaced before the broadcast goes out, so receivers that call
          // getSharedPlaylist get the new one.
          sharedPlaylist = playlist;
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

          broadcastManager.sendBroadcast(broadcast);
        }

      } else {
        // The status extra tells why nothing loaded. A failed or cancelled open leaves it at
        // LOADING, while the age check leaves STALE.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
      }

      //=== EXPAND ------------------------------
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      // A local copy keeps this expansion on one playlist even if the static field is reassigned
      // meanwhile.
      final Playlist playlist = sharedPlaylist;

      if (playlist != null) {
        final String playlistId = playlist.id;

        // A missing extra yields 0. 0 is never a valid resource id, so getStringArray then throws
        // Resources.NotFoundException.
        int filesResArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String storedFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving is skipped when the filename is the empty string, whatever the flag says. A null
        // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = !("".equals(storedFilename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;


        Playlist expanded = null;

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);

          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources resources = getResources();

          if (resources != null) {
            // The expander is stored in the field so onStartCommand and onDestroy can cancel it.
            // Its title is then overwritten with the playlist's baseName.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

            if (expander != null) {
              final String[] files = resources.getStringArray(filesResArrayId);
              final String[] titles = resources.getStringArray(titlesResArrayId);
              final String[] descriptions = resources.getStringArray(descriptionsResArrayId);
              final String[] trackTypes = resources.getStringArray(trackTypesResArrayId);

              expander.folder = playlist.folder;
              expander.title = playlist.baseName;
              expander.file = playlist.file;
              expander.sourceUrl = playlist.sourceUrl;
              expanded = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Catches a cancel issued from onStartCommand or onDestroy while expand was running, and
        // discards the result.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);

          broadcastError(null, playlistId);
          return;
        }

        if (expanded != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the expanded playlist before the broadcast, and
          // sharedPlaylist is replaced before receivers hear of it.
          AudioService.onPlaylistExpanded(expanded);

          if (expanded != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = expanded;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

            broadcastManager.sendBroadcast(broadcast);
          }

          // The save runs on the same worker thread, so the status moves from EXPANDED to SAVING
          // and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expanded, storedFilename);
          }

        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, playlistId);
          return;
        }

      } else {
        // Expanding needs a playlist already loaded or set through setSharedPlaylist.
        setStatus(PlaylistStatus.ERROR_EXPANDING);

        broadcastError(null, null);
        return;
      }

      //=== SAVE ------------------------------
    } else if (ACTION_SAVE.equals(action)) {

      // SAVING is set here and again in savePlaylist. Whatever sharedPlaylist holds at this moment
      // is written.
      setStatus(PlaylistStatus.SAVING);

      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(sharedPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      // Cancel must be handled here because onStartCommand runs as soon as the intent arrives,
      // while onHandleIntent would only see it after the running request finishes.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        // stopSelf() ends the service, which leads to onDestroy and its own cancellation checks.
        stopSelf();
      }
    }

    // The intent still goes to super, so a cancel intent is also queued and reaches
    // onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }


  // Loads the playlist file; when maxAge is positive, an older file is reported as stale
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist result = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The clock is read before opening, so the time spent in open does not count toward the
        // file's age.
        long now = System.currentTimeMillis();

        // Load playlist
        loader.open(this, filename);

        // Returns without changing the status, so it remains LOADING.
        if (loader.isCancelled() || loader.isFailed()) {
          return result;
        }

        long loadedAt = loader.timestamp;
        long age = now - loadedAt;
        // With maxAge 86400000 and a file stamped 25 hours ago, the age is 90000000, which exceeds
        // maxAge, so the result is STALE. A negative age, meaning a stamp in the future, is also
        // stale. A maxAge of 0 or less skips the check.
        if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
          setStatus(PlaylistStatus.STALE);
          return result;
        }

        result = loader.read(this);

        setStatus(PlaylistStatus.FRESH);

        AudioService.onPlaylistLoaded(result);

      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }


  private void savePlaylist(Playlist playlist, String playlistFilename) {
    // A missing playlist or filename fails before any file is touched, and the filename goes into
    // the error broadcast even when it is null or empty.
    if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // The loader field is reused for saving, so a cancel from onStartCommand also marks it
    // CANCELLED. onDestroy leaves it alone while the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);

    if (loader != null) {
      try {
        loader.save(this, playlistFilename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(playlistFilename);

      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
      }
    }
  }


}
