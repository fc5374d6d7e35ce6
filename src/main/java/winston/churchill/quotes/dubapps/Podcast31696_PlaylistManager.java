/*
 * Runs as an IntentService that loads, expands and saves a Playlist on its worker thread, one
 * intent at a time, picking the job from the intent's action and reporting each outcome as a local
 * broadcast. Every status change goes through setStatus, which updates the volatile field and also
 * commits the status to a private SharedPreferences file, so the static helpers such as
 * isExpanding can read it from any context without a service instance. A loaded or expanded
 * playlist lands in a static field that later expand and save jobs read back. A CANCEL intent is
 * acted on in onStartCommand on the main thread, setting flags and cancelling the loader or
 * expander that the worker checks.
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

public class Podcast31696_PlaylistManager extends IntentService
{
    /**
     * Preferences file that stores the persisted status; setStatus is the only shown caller that
     * writes to it.
     */
    private static final String PREFS_FILENAME = "winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager";
    static final String PREF_PLAYLIST_STATUS = "STATUS";

    static public final String ACTION_LOAD = "winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.action.LOAD";
    static public final String ACTION_SAVE = "winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.action.SAVE";
    static public final String ACTION_EXPAND = "winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.action.EXPAND";
    static public final String ACTION_CANCEL = "winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.action.CANCEL";

    static public final String BROADCAST_PLAYLIST_SAVED = "winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static public final String BROADCAST_PLAYLIST_LOADED = "winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_EXPANDED = "winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static public final String BROADCAST_ERROR = "winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.broadcast.ERROR";
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = "winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static private final String EXTRA_FILENAME = "winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for a loaded file: zero or negative accepts any age, and
     * onHandleIntent uses 24 hours when the extra is absent.
     */
    static private final String EXTRA_MAX_AGE = "winston.churchill.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static private final String EXTRA_FILES_RES_ID = "winston.churchill.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = "winston.churchill.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "winston.churchill.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = "winston.churchill.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = "winston.churchill.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static public final String EXTRA_PLAYLIST_ID = "winston.churchill.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID";
    static public final String EXTRA_STATUS = "winston.churchill.quotes.dubapps.PlaylistManager.extra.STATUS";


    /**
     * Static, so it outlives any one service instance. Load and expand set it, and so does
     * setCurrentPlaylist. Expand and save take their input from it.
     */
    private static Playlist sharedPlaylist = null;

    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * broadcastError copies its name into each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker in the load and expand
     * branches.
     */
    private volatile boolean cancelled;

    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings, but not of the EXTRA_ keys, which
     * use a shorter prefix.
     */
    public static String getPrefix() {
        return "winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.";
    }

    public Podcast31696_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast31696_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as accepting a file of any age. Without
     * the extra, onHandleIntent would apply its 24-hour default.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31696_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file opens and its timestamp is fresh enough; otherwise
     * it returns null and records the reason in status. For example, with a limit of 86,400,000
     * and a timestamp 90,000,000 ms old, the age is over the limit, so the status becomes STALE. A
     * timestamp in the future gives a negative age, which is also STALE unless the limit is zero
     * or negative. If the loader reports cancelled or failed after open, no status is set here and
     * it stays LOADING. The loader sits in a field so onStartCommand and onDestroy can cancel it
     * mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent decides
                        // whether to broadcast it or discard it as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored text is not
     * the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void saveStatusPref(String key, PlaylistStatus playlistStatus) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The intent carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category to
     * match. LocalBroadcastManager delivers only within this process.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Podcast31696_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra comes from the field, so each caller sets the failure status before calling
     * this. Null arguments are left out of the intent rather than sent as null extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Podcast31696_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers set this before sending ACTION_SAVE or ACTION_EXPAND, since both read the shared
     * playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. An IOException
     * from save also falls through to that error path, while success returns early with SAVED.
     * Because status is SAVING while the loader runs, onDestroy leaves the loader alone and does
     * not cut the write short.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * The field serves code in this instance, and the preference serves the static queries below.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_PLAYLIST_STATUS, status);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any onHandleIntent runs, since every broadcast goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled here unless a save is in progress. Cancelling works by setting its
        // state directly.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Called last, after the loader and expander have been told to cancel.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole attempt.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback is 24 hours, which is 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancellation discards the result, even a freshly loaded playlist. That
                    // cancellation can come from the flag, the loader or a leftover expander. The
                    // status then becomes CANCELLED_LOADING in place of FRESH.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // here we just send a broadcast
                            // to notify that we managed
                            // to load a playlist
                            if (playlist != null) {
                                Intent broadcastMessage = new Intent();
                                broadcastMessage.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a load that was not
                                // cancelled.
                                sharedPlaylist = playlist;
                                broadcastMessage.putExtra(EXTRA_FILENAME, filename);
                                broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastMessage);
                            }
                        } else {
                            // The status extra holds the reason: STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING when the loader reported itself failed.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Needs a playlist from an earlier load or from setCurrentPlaylist. Without one,
                // the final else branch reports ERROR_EXPANDING with a null id.
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String currentPlaylistId = null;
                if (playlist != null) {
                    currentPlaylistId = playlist.id;

                    // Each id defaults to 0 when its extra is absent, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. If the save flag is set,
                    // savePlaylist then rejects the null name with ERROR_SAVING after the expand
                    // has already succeeded.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived earlier ends
                    // the job here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a CANCEL handled on the main thread can reach
                            // it while expand runs. The source playlist's metadata is copied onto
                            // it before expanding.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expander.album = playlist.album;
                                expander.artworkPath = playlist.artworkPath;
                                expandedPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if it built a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before the shared
                        // playlist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // here we tell everyone that the expanded playlist is ready
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }

                        // On this path the status goes EXPANDED, then SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared playlist holds at this moment. A null playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also triggers onDestroy, which cancels any pending or
                // running expander again.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
