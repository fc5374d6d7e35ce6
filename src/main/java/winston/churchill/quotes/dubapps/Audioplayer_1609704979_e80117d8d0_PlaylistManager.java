/*
 * Runs playlist work for the app on an IntentService worker thread: loading a saved playlist file,
 * expanding the current playlist from four string-array resources and optionally saving the
 * result, or saving the current playlist to a file. Each step records a PlaylistStatus in the
 * status field and in private SharedPreferences, so other components can poll it through the
 * static isLoading, isSaving and isExpanding checks. Results go out as local broadcasts carrying a
 * filename, playlist id or status name. The loaded or expanded playlist itself is kept in the
 * static currentPlaylist. Cancel requests are caught in onStartCommand and set flags that the
 * worker checks after loading or expanding.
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

/**
 * An {@link IntentService} subclass
 * that handles asynchronous task by invoking methods in {@link Playlist.PlaylistLoader}.
 */
public class Audioplayer_1609704979_e80117d8d0_PlaylistManager extends IntentService {
    /**
     * Shared by every caller in the process. It is replaced after a successful load or expansion,
     * and it is the input to expand and save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * The last status set by this instance; error and not-loaded broadcasts send its name. The
     * static status checks read the copy persisted in SharedPreferences, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request, and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private static final String
            PREFS_NAME = "winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager",
            PREFIX = "winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.",
            ACTION_LOAD = "winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.action.LOAD",
            ACTION_SAVE = "winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.action.SAVE",
            ACTION_EXPAND = "winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.action.EXPAND",
            ACTION_CANCEL = "winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.action.CANCEL",
            PREF_STATUS = "STATUS",
            BROADCAST_PREFIX = "winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.broadcast.",
            BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
            EXTRA_PREFIX = "winston.churchill.quotes.dubapps.PlaylistManager.",
            EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
            EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public Audioplayer_1609704979_e80117d8d0_PlaylistManager() {
        super("Audioplayer_1609704979_e80117d8d0_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Builds a load request for the given file; the service runs it once it is started with this
     * intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609704979_e80117d8d0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a saved playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }



    /**
     * Opens the file through a fresh PlaylistLoader. If maxAge is positive and the saved timestamp
     * is older than maxAge or in the future, the file is rejected as STALE; otherwise it is read,
     * marked FRESH and passed to AudioService.onPlaylistLoaded. Returns null for stale, missing,
     * unreadable, cancelled or failed files; in the cancelled and failed cases the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (playlistLoader != null) {
            try {
                Playlist playlist = null;
                long current = System.currentTimeMillis();

                // NOTE: this will throw FileNotFoundException if file doesn't exist
                playlistLoader.open(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: with maxAge 86400000 (one day) and a timestamp 172800000 ms old,
                    // age exceeds maxAge, so STALE is set and null is returned. A negative age
                    // means the saved timestamp is ahead of the clock.
                    long age = current - playlistLoader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Note: this may throw IOException
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

                return playlist;
            }
            catch (FileNotFoundException fnf) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // Only reached from the catch blocks, since the try returns on every path that does
            // not throw.
            setStatus(status);
        }

        return null;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works without a running
     * service instance, and gives UNKNOWN when nothing was stored. The stored string must be a
     * PlaylistStatus name, because valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, status.name()));
            }
        }

        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends BROADCAST_ERROR with the current status name. The filename and playlist id extras are
     * added only when non-null, so receivers must allow either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a status read right after this call sees the new value.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the field and the stored preference in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        storeStatus(PREF_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving below, since an expand request can end by
     * saving the expanded playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * onCreate is the first method called after service is bound or started.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is doing a save, so it is left alone and an
        // in-progress save is not marked cancelled. A load still pending or running is marked
        // CANCELLED, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a request without a
                // filename moves it straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Used only when the intent carries no max-age extra; createLoadIntent always puts
                // 0, which turns the age check off.
                long defaultAge = 86400000 * 1; // Time equivalent to 1 day in milliseconds
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultAge);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation takes priority over the result: even a playlist that was fully
                    // read is dropped and reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        handleActionLoad(filename, playlist);
                    }
                    else {
                        // Unable to load playlist
                        Intent intentFailure = new Intent();
                        // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell the cause apart.
                        intentFailure.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentFailure.addCategory(Intent.CATEGORY_DEFAULT);

                        intentFailure.putExtra(EXTRA_STATUS, status.name());
                        intentFailure.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(intentFailure);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                int error = 0;
                String filename = null;
                boolean save = false;
                Playlist expanded = null;
                // Expansion starts from the shared current playlist; if there is none, it ends in
                // ERROR_EXPANDING with no id in the broadcast.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Send this along via broadcast at the end to ensure the same data
                    String playlistId = playlist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; a save requested that way ends in
                    // ERROR_SAVING inside savePlaylist.
                    if (!"".equals(filename)) {
                        // Save the playlist for reuse later
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        error = -1;
                        // Ends the request before any resources are read or an expander is
                        // created.
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id and title and copies
                            // its description, album, artist and genre. It then builds a new
                            // playlist from the four resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = playlist.description;
                                playlistExpander.album = playlist.album;
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.genre = playlist.genre;
                                expanded = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion drops the result
                    // and reports CANCELLED_EXPANDING with the id captured before expansion.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded == null) {
                        error = -1;
                    }

                    // The expanded playlist replaces currentPlaylist before saving, and the save
                    // writes the expanded playlist, not the original.
                    if (error == 0) {
                        handleActionExpand(playlist, expanded);
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    error = -1;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled, which may come
                // from an earlier load or expand.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled as part of onStartCommand
            }
        }
    }

    /**
     * error stays true unless save returns normally. A null playlist, a null or empty filename, or
     * an IOException each end in ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // Replaces the loader field, so a cancel or onDestroy during the save acts on this
                // saving loader.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        error = false;

                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }

        // Error saving playlist to file
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * currentPlaylist is updated before the broadcast is sent, so receivers that call
     * getCurrentPlaylist see the playlist named in the intent.
     */
    private void handleActionLoad(String filename, Playlist playlist) {
        if (playlist != null) {
            // Stash the result in a local broadcast intent.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Update the module/app cached version
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void handleActionExpand(Playlist playlist, Playlist expanded) {
        if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // The callback receives the expanded playlist, and runs before currentPlaylist is
            // replaced.
            AudioService.onPlaylistExpanded(expanded);

            // Stash the result in a local broadcast intent.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Update the module/app cached version
            currentPlaylist = expanded;

            // Only the id travels in the broadcast; receivers read the expanded playlist itself
            // from getCurrentPlaylist.
            intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * IntentService handles intents one at a time on its worker thread, so a cancel queued behind
     * a running load would only be handled after that load ended. Checking here, on the main
     * thread, sets the flags while the work is still running. super still queues the intent, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the system to stop this service; onDestroy then checks again for a pending
                // or running loader or expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
