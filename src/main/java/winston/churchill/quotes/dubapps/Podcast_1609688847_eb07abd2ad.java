/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloading, sharing and
 * ringtone setting through two bound services: AudioService plays tracks and AudioCacheService
 * keeps downloaded files and per-track progress. The playlist is either built directly from
 * resource arrays or, when Playlist.isExpandable reports it, loaded, expanded and saved by
 * Podcast_1609688847_eb07abd2ad_PlaylistManager, whose results arrive as local broadcasts. onStart
 * binds both services and registers four local receivers, and onStop saves state, cancels the
 * cache sync, unbinds and unregisters them, so these must stay paired. Once the audio service
 * connects, the activity and service settle on one shared playlist instance and CacheSyncTask
 * reconciles cache entries with files on disk and with the playing track. Per-track actions come
 * from a context menu whose entries depend on cache and playback state, and a track info dialog
 * fetches metadata with background tasks.
 */
package winston.churchill.quotes.dubapps;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import winston.churchill.quotes.dubapps.AudioService.PlaybackState;
import winston.churchill.quotes.dubapps.CacheItem.CacheState;
import winston.churchill.quotes.dubapps.Playlist.AdvanceReason;
import winston.churchill.quotes.dubapps.Playlist.ExpandMode;
import winston.churchill.quotes.dubapps.Playlist.RepeatMode;
import winston.churchill.quotes.dubapps.Playlist.ShuffleMode;

/**
 * Acts as the click listener for the player buttons and as both EpisodeAdapter listeners, so the
 * adapter reports row taps to onItemClick and context menu creation to onCreateItemContextMenu,
 * with the row position as the playlist index.
 */
public class Podcast_1609688847_eb07abd2ad
        extends AndromoActivity
    implements View.OnClickListener, EpisodeAdapter.ItemClickListener, EpisodeAdapter.ItemMenuListener
{
    /**
     * Ids for the managed dialogs: showDialog(3) shows a progress dialog whose onPrepareDialog
     * starts the metadata fetch, and the fetch result then opens dialog 2 with the collected
     * fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the material theme.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Static flag read only by onCreateItemContextMenu; while it is false, remote items that are
     * not yet downloaded get no download or download-and-play entries.
     */
    private static boolean downloadEnabled;
    /**
     * -1 means the theme index has not been read yet; onCreate fills it from AppHelper once, and
     * the share actions pass it to AppHelper.getAppName for the fallback text.
     */
    int themeIndex = -1;
    /**
     * Context menu group ids. onContextItemSelected switches on the group and reads the item id as
     * the playlist index, so every group id here must stay distinct from the request codes 1 to 3
     * and from the share and track info groups 4 and 6.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Request codes for the storage permission request; the same values are also the menu group
     * ids for setting a track as ringtone, notification sound or alarm, which lets
     * onContextItemSelected pass the group straight through.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * The action and playlist index waiting on a permission decision, or -1 for none. Every
     * outcome (grant, denial, dialog cancel, finished action) resets both to -1 so a later result
     * cannot act on a stale item.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * File name handed to the playlist manager for load, save and expand, and baked into the load
     * PendingIntent built by buildPlayIntent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1609688847_eb07abd2ad_playlist.json";
    /**
     * Cache file merged into AudioCacheService on each connect and start; a LOADED broadcast
     * naming it, or AUDIO_CACHE_METADATA, restarts CacheSyncTask.
     */
    private static final String CACHE_FILENAME = "Podcast_1609688847_eb07abd2ad_cache.dat";
    private static final String AUDIO_CACHE_METADATA = "audio_cache.dat";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync and the LOADED handler cancel the previous
     * task before starting a new one, and onStop cancels it so it does not outlive the service
     * references it reads.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2; updateTrackInfoDialog fills it and
     * onSaveInstanceState reads its scroll offset. Stays null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents. They are written by showTrackInfo or the TrackInfoCallback,
     * saved in onSaveInstanceState and restored in onCreate, so a recreated activity can redraw
     * the dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable so onCreate can tell that
     * a fetch was interrupted, and it is cleared once the result arrives, the fetch is cancelled
     * or the activity is destroyed.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against an item uri by isHtmlChanged and kept across recreation through the saved
     * state; volatile, so a write is visible to a read on any thread.
     */
    volatile String lastBad7HtmlUri;
    /**
     * When true, the next service connection or track list update plays track 0 if nothing else is
     * playing; both paths clear it after acting so autoplay happens at most once.
     */
    private boolean needsAutoPlay;
    /**
     * Set when the system retains state for a configuration change and cleared again in onPause.
     */
    private boolean retainedForConfig;
    /**
     * True from the moment dialog 2 is requested until it is dismissed by OK or cancel; onCreate
     * also uses it to request a playlist load with maximum age 0.
     */
    boolean showingTrackInfo;
    private AudioCacheApi audioCacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Read from PodcastPreferences on every onStart, so a change made in the preferences screen
     * applies after returning.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    private int foregroundColor = -536870913;
    private int backgroundColor = -536870913;
    /**
     * serviceBinding is set before bindService so a second onStart before the connection callback
     * does not bind twice; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Capability flags for the ringtone, notification, alarm and share actions. They start false,
     * and the menu builder and onContextItemSelected act on those actions only while the matching
     * flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    /**
     * The visibility the next blink tick applies to the current time label; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; consumed once
     * by the first service connection or track list update that can play it.
     */
    private int autoPlayTrack = -1;
    /**
     * Created with the activity, so posted runnables run on the main thread even when the caller
     * is a background task's listener.
     */
    private final Handler handler = new Handler();
    /**
     * refreshNeeded decides whether the options menu keeps its refresh item; it is true only for
     * expandable playlists and is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * The refresh item of the current options menu, or null when the menu has none;
     * showRefreshSpinner and hideRefreshSpinner swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh is running so a rebuilt options menu shows the spinner again; saved
     * across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the playlist comes from the playlist manager rather than fixed resources; gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * While false, onCreateOptionsMenu removes the share item from the action bar.
     */
    private boolean showShareAction = false;
    /**
     * Keys in this activity's getPreferences file: the first fully visible row, the playlist's
     * playback state name and its current index, all written by saveListState.
     */
    private static final String PREF_LAST_LIST_INDEX = "listIndex";
    private static final String PREF_LAST_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String THEME_NAME = "material";
    /**
     * Last error text shown in the track title view; saved and re-applied on recreation.
     */
    private String statusText;

    /**
     * Connection to AudioService. On connect it decides which playlist instance the activity and
     * service share, starts the cache sync and carries out any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and its get() may return null, which
            // the check below handles by skipping the playlist setup.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            hasPlayerControls();
            if (playlist != null && audioService != null) {
                // A service already holding a non-empty playlist is only taken over when it is the
                // same playlist; the activity then uses the service's instance so both see one
                // current index and playback state. A different playlist in the service is left
                // alone and keeps playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives the activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }
                isCacheEnabled();
                // Runs after the shared playlist is settled, because the sync compares the
                // service's current item with this playlist.
                startCacheSync();
                // An explicit track from the launching intent wins over needsAutoPlay. Both are
                // cleared here so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu recomputes the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it registers this screen's cache files, gives
     * the adapter access to cache state and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // The metadata file is made current before this screen's cache file is merged in, and
            // onStart repeats both calls when the service is already bound.
            audioCacheService.setCurrentFile(AUDIO_CACHE_METADATA);
            audioCacheService.mergeCacheFile(CACHE_FILENAME);
            isCacheEnabled();
            // Marks the audio service active only while it is playing this screen's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter reads download and progress state from the cache service to draw rows;
            // it may not exist yet if the playlist has not loaded, in which case updateTrackList
            // passes the cache later.
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache API handle is dropped and the adapter loses its cache, so rows are drawn
            // without cache state until a reconnect.
            audioCacheBound = false;
            audioCacheApi = null;
            isCacheEnabled();
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(null);
            }
        }
    };

    // Toggles the current time label on and off.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Applies the stored visibility and then flips it, so consecutive ticks alternate
                // between visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
     * while the service is playing, so the loop ends by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has no position; the label then reads
                    // "0:00" instead of a formatted time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1609688847_eb07abd2ad.this.progressUpdater, 1000L);
                    }
                    // Returning here skips the player controls check, which runs only when the
                    // seek bar view is missing.
                    return;
                }
                hasPlayerControls();
            }
        }
    };

    /**
     * Fills the dialog fields for a live stream or a fallback item and opens dialog 2. Callers
     * include a background task listener, so all dialog work is posted to the handler.
     */
    void showTrackInfo(AudioItem item, StreamStatus status) {
        // Clearing these first means a state save from now on no longer records a pending fetch.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        final AudioItem theItem = item;
        final StreamStatus theStatus = status;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (theStatus != null && theStatus != StreamStatus.empty()) {
                        String newline = System.getProperty("line.separator");
                        // For example, title "Episode" with stream title "Live now" gives
                        // "Episode", an empty line, then "Live now". Without status, or with
                        // StreamStatus.empty(), only the item title is used and the status section
                        // stays hidden.
                        if (theStatus.getSongTitle().length() > 0) {
                            trackInfoTitle = theItem.title + newline + newline + theStatus.getSongTitle();
                        } else {
                            trackInfoTitle = theItem.title;
                        }
                        // A non-zero server status selects the online label; the status block then
                        // lists current and unique listeners, the peak, the maximum and the
                        // bitrate, one per line.
                        int statusStringId = theStatus.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(statusStringId) + newline + getString(R.string.metadata_current_listeners, theStatus.currentListeners, theStatus.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, theStatus.peakListeners) + newline + getString(R.string.metadata_max_listeners, theStatus.maxListeners) + newline + getString(R.string.metadata_bitrate, theStatus.bitrate);
                    } else {
                        trackInfoTitle = theItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no tag metadata, so these are emptied and
                    // updateTrackInfoDialog hides the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which routes dialog 2 to
                    // updateTrackInfoDialog to copy these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);
                    String label;
                    // The analytics label records whether isHtmlChanged accepted the item's uri.
                    if (isHtmlChanged(theItem.uri)) {
                        label = "Valid 7.html";
                    } else {
                        label = "Invalid 7.html";
                    }
                    Analytics.logEvent("Podcast", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null url that differs from lastBad7HtmlUri. A null url yields false.
     */
    private boolean isHtmlChanged(String url) {
        return url != null && !url.equals(lastBad7HtmlUri);
    }

    /**
     * Stores the text so it survives recreation, then looks up the title view once; playTrack and
     * onStop clear the cached view so the next call finds it again.
     */
    private void showStatusText(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks up the time label lazily and caches it, so both the progress loop and this method
     * share one reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * PendingIntent.getService with flags 0 returns an existing matching PendingIntent with its
     * old extras, so callers pass a fresh request code from IdGenerator to get one carrying this
     * track's index and title.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String notificationTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, notificationTitle), 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, the player type,
     * the playlist id when a playlist exists, the playlist manager's action prefix and an optional
     * notification title.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String notificationTitle) {
        Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1609688847_eb07abd2ad_PlaylistManager.getActionPrefix());
        if (notificationTitle != null && notificationTitle.length() > 0) {
            intent.putExtra("winston.churchill.quotes.dubapps.extra.TITLE", notificationTitle);
        }
        // Also packs a PendingIntent that starts the playlist manager's load of PLAYLIST_FILENAME;
        // it gets its own new request code so it never matches an earlier one.
        Intent loadIntent = Podcast_1609688847_eb07abd2ad_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent playlistLoadIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
        return intent;
    }

    /**
     * For example, title "Ep 1", album "Talks", artist "Host" and a date give "Ep 1 (Talks, Host,
     * <short date>) " followed by the uri, all inside listening_to. Without a title only the uri
     * is used and no metadata is shown. A null item, or one with neither, gives an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            // Without a title, the label is just the uri; with neither title nor uri it stays
            // empty.
            if (itemTitle == null || itemTitle.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            } else {
                title = itemTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Metadata goes in parentheses in the order album, artist, date, separated by ",
                // "; for example, only artist "Host" and a date gives "Ep 1 (Host, <short date>)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        title = title + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }
                // The title is non-empty on this branch, so a space always separates it from the
                // uri appended next.
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + item.uri;
            }
        }
        // An empty label is returned without the listening_to wrapper so callers can substitute
        // the app name.
        if (title.length() == 0) {
            return title;
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1609688847_eb07abd2ad_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a resource array shared with the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, THEME_NAME);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first because the base activity sets up the toolbar and content view
        // that the findViewById calls below depend on.
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the four receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1609688847_eb07abd2ad_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip relayout when items
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = AppHelper.getThemeIndex(this);
        }
        // Restores the dialog, refresh and status state written by onSaveInstanceState; on a fresh
        // start these fields keep their defaults.
        boolean trackInfoWasPending = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7HtmlUri = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a metadata fetch was cut off by recreation; this shortens
            // the playlist load age below.
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoWasPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The track to autoplay comes from the launching intent; -1 when the extra is absent.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // No path in onCreate requests plain autoplay, so only an explicit track index can start
        // playback here.
        this.needsAutoPlay = false;
        // When the playlist manager is already loading or expanding, no new request is made; its
        // result arrives later through PlaylistManagerReceiver.
        if (!Podcast_1609688847_eb07abd2ad_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides from the track type and file arrays whether the playlist must be fetched and
            // expanded or can be built from resources alone.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609688847_eb07abd2ad_track_types, R.array.Podcast_1609688847_eb07abd2ad_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The cached playlist file is accepted for one day (86,400,000 ms). While the
                // track info dialog is shown or its fetch was pending, age 0 is passed instead.
                long maxAge = 86400000;
                if (this.showingTrackInfo || trackInfoWasPending) {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            } else {
                // A fixed playlist is built in place from the resource arrays with manual
                // expansion, repeat off and the episode screen as the detail activity, and it is
                // shown immediately without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as expandPlaylist uses, so both build paths label the playlist
                // identically.
                expander.id = "Podcast_1609688847_eb07abd2ad/podcast_playlist_6";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Podcast_1609688847_eb07abd2ad_track_files, R.array.Podcast_1609688847_eb07abd2ad_track_titles, R.array.Podcast_1609688847_eb07abd2ad_track_descriptions, R.array.Podcast_1609688847_eb07abd2ad_track_types);
                trackExpander.expandMode = ExpandMode.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = RepeatMode.OFF;
                trackExpander.detailActivityClassName = "winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad_Episode";
                this.playlist = trackExpander.build();
                updateTrackList();
            }
        } else {
            // After a recreation the saved flags are kept; only a fresh start recomputes whether
            // the playlist is expandable.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1609688847_eb07abd2ad_track_types, R.array.Podcast_1609688847_eb07abd2ad_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // An expansion still running from before recreation keeps the refresh spinner going
            // until PLAYLIST_EXPANDED or an expanding error hides it.
            if (Podcast_1609688847_eb07abd2ad_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation once the screen is set up.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
        // A foreground color of -1 is ignored and the previous toolbar color kept.
        if (foregroundColor != -1) {
            this.toolbarColor = foregroundColor;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only while a fetch is in progress, so its absence on restore
        // means none was running.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBad7HtmlUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // The dialog text fields are saved even when the dialog is closed, so a recreation keeps
        // the last fetched values.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only marks the retained state; the returned object comes unchanged from the base class.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the default play mode so changes made in the preferences screen apply.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds with BIND_AUTO_CREATE so the service is created if needed; the START intent
        // carries the player type.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("winston.churchill.quotes.dubapps.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
            bindService(startIntent, this.audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after this screen
        // unbinds in onStop. It uses the application context and BIND_IMPORTANT.
        if (!this.audioCacheBound && !this.audioCacheBinding) {
            this.audioCacheBinding = true;
            Intent startIntent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, this.cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile(AUDIO_CACHE_METADATA);
            this.audioCacheService.mergeCacheFile(CACHE_FILENAME);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so every onStart and onStop pair registers each one exactly once.
        if (this.audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, audioCacheFilter);
            }
        }
        // Playback broadcasts: state, now-playing text, position, track change and error.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED");
            audioFilter.addAction("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED");
            audioFilter.addAction("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED");
            audioFilter.addAction("winston.churchill.quotes.dubapps.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        // Results from SetRingtoneService, success or error.
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("winston.churchill.quotes.dubapps.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        // Playlist manager results for this screen only: loaded, not loaded, saved, expanded and
        // error.
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are written on every pause so restoreListScroll can
        // return to the same row.
        saveListState();
        this.retainedForConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it came from the manager and the manager is not already
        // saving or expanding, so two writes of the same file do not overlap.
        if (this.playlistExpandable && !Podcast_1609688847_eb07abd2ad_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task reads the service fields cleared below, so it is cancelled before
        // unbinding.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even if the connection is still pending, using the binding flag set in onStart
        // or playTrack.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The adapter stops reading cache state before the cache service reference is cleared
        // below.
        EpisodeAdapter adapter = (EpisodeAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache(null);
        }
        // Persists the cache's changes while the service reference is still held.
        AudioCacheService.saveCacheIfChanged(this, this.audioCacheService);
        if (this.audioCacheBound || this.audioCacheBinding) {
            unbindService(this.cacheConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
            this.audioCacheService = null;
        }
        // Unregisters all four receivers and nulls the fields so the next onStart registers fresh
        // ones.
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Views are looked up again on the next use, since the cached references are cleared here.
        this.trackTitleView = null;
        this.seekBar = null;
        // Clears the spinner flag too, so a menu rebuilt after returning shows no spinner unless a
        // refresh restarts it.
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled so its callback does not try to show a dialog on a
        // destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return; fixed playlists are already
        // complete in memory.
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            // The manager's last recorded status decides the follow-up: EXPANDED runs a new
            // expansion and returns, SAVED reloads the file with a one-day maximum age, and other
            // statuses do nothing.
            PlaylistStatus status = Podcast_1609688847_eb07abd2ad_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the system write settings page opened in
        // ensureWriteSettingsPermission.
        if (requestCode == 50) {
            // Write access now granted resumes the waiting action through the storage permission
            // step; a refusal drops the pending action.
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    ensureStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. The episode screen receives the index in TRACK_INDEX and
        // finds the playlist in the manager's static slot set just before launch.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast_1609688847_eb07abd2ad_Episode.class);
            // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking
            // another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast_1609688847_eb07abd2ad_PlaylistManager.setCurrentPlaylist(this.playlist);
            // The episode screen starts only after any pending interstitial ad has run.
            AdLoader.runAfterInterstitial(this, new StartActivityAction(this, intent));
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        // An out-of-range index leaves the menu empty, without even a header.
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Every playback, download and delete entry needs the cache service; share is added
            // below even when it is not bound.
            if (this.audioCacheService != null) {
                boolean isPlayingThis;
                // isPlayingThis is true only when the service holds this playlist and this row is
                // its current index.
                if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(i)) {
                    isPlayingThis = false;
                } else {
                    isPlayingThis = true;
                }
                // The playlist's own playback state is used in the local branch below.
                PlaybackState playbackState = this.playlist.state;
                boolean canDownload = true;
                // The first branch handles remote tracks that are neither local nor downloaded;
                // local or already downloaded tracks go to the else branch.
                if (item != null && item.isRemote() && !item.isLocal() && !this.audioCacheService.isDownloaded(item.uri)) {
                    // Download entries need downloadEnabled and a cache state other than queued,
                    // downloading, downloaded or playing.
                    boolean needsDownload = downloadEnabled;
                    if (needsDownload) {
                        String uri = item.uri;
                        CacheState cacheState = null;
                        if (this.audioCacheService != null) {
                            cacheState = this.audioCacheService.getStatus(uri);
                        }
                        if (this.audioCacheService != null && cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }
                        needsDownload = canDownload;
                    }
                    if (needsDownload) {
                        // Download-and-play is hidden while the track is streaming, leaving only
                        // plain download.
                        if (this.audioCacheService.getStatus(item.uri) != CacheState.STREAMING) {
                            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, i, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_GROUP_DOWNLOAD, i, 0, R.string.audio_context_menu_download);
                    }
                    // Cancel appears only while a download is in progress.
                    boolean canCancelDownload = this.audioCacheService != null && this.audioCacheService.getStatus(item.uri) == CacheState.DOWNLOADING;
                    if (canCancelDownload) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, i, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the track is streaming, downloading, downloaded or
                    // playing; a queued track can still be streamed.
                    String uri = item.uri;
                    CacheState cacheState = null;
                    if (this.audioCacheService != null) {
                        cacheState = this.audioCacheService.getStatus(uri);
                    }
                    if (this.audioCacheService != null && cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING) {
                        canDownload = true;
                    } else {
                        canDownload = false;
                    }
                    if (canDownload) {
                        menu.add(MENU_GROUP_STREAM, i, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause needs this row to be the current track and the service to be playing.
                    if (isPlayingThis && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, i, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind need this row to be current and the service playing or
                    // paused, with rewind only past position 0. A non-current track with saved
                    // progress above 0 still gets rewind.
                    if (isPlayingThis && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, i, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, i, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, i, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Play is offered unless this row is current and Playing.
                    if (!isPlayingThis || playbackState != PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY, i, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThis) {
                        // Pause also covers Preparing, so playback can be held before it starts.
                        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, i, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for the current row in any state except Stopped.
                        if (playbackState != PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, i, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, i, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, i, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for downloaded files.
                    if (item != null && this.audioCacheService.isDownloaded(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, i, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share depends only on canShare, not on the cache service.
            if (this.canShare) {
                menu.add(MENU_GROUP_SHARE, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private String soundTypeName(int ringtoneType) {
        int resId;
        // Maps the three RingtoneManager types to display names used in error toasts; any other
        // value throws IllegalArgumentException, and the callers shown pass only these three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime write-settings grant exists, so this returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void ensureStoragePermission(final int requestCode, int itemIndex) {
        // Recorded first so the permission result and the dialog listeners know which action and
        // item are pending.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Without the storage permission, either the request is made straight away or, when the
        // platform asks for a rationale, an explanation dialog comes first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // No rationale needed, so the system prompt is shown directly with the action's
            // request code.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
                return;
            }
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons share this listener.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the pending request code so onRequestPermissionsResult can
                            // route the grant back to the right sound type.
                            ActivityCompat.requestPermissions(Podcast_1609688847_eb07abd2ad.this, new String[] {
                               "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                            return;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogue) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
        } else {
            // Permission already held: the matching sound type is set at once. Request codes other
            // than 1 to 3 do nothing here but still clear the pending state.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST_CODE:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code selects the sound type; the pending index recorded in
        // ensureStoragePermission names the track.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // An empty grantResults array means the request was interrupted, which is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, granted or not.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    private void ensureWriteSettingsPermission(final int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Asks before leaving for system settings; OK opens the write settings page and any other
        // choice drops the pending action.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens this package's write-settings page and waits for the result under
                        // request code 50, handled in onActivityResult.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:winston.churchill.quotes.dubapps"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogue) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that switches on the button id; tapping outside or back
        // goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(explanation).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The mode is applied to both the service and the local playlist, so they agree whichever
        // one drives the next track.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // Persisted under REPEAT_MODE in a shared preferences file; commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("winston.churchill.quotes.dubapps.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the repeat indicator button shows a toast.
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick changes replace its text instead of queueing several
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void playTrack(int index) {
        // The current index moves even if playback cannot start below, so the list highlights the
        // chosen row.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem theSound = null;
        // The item is taken from the adapter; with no adapter or no bound service nothing is
        // played.
        EpisodeAdapter adapter = (EpisodeAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            theSound = adapter.getItem(index);
        }
        // The service receives this playlist and is activated before the PLAY intent, so the index
        // refers to this list.
        if (theSound != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                // Resumes from the cache's saved progress for this uri; a value of 0 or more is
                // sent as SEEK_TO, including 0 for the start.
                int seekTo = this.audioCacheService.getProgress(theSound.uri);
                if (seekTo >= 0) {
                    startIntent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", seekTo);
                }
            }
            // Started as well as bound, so playback continues after this screen unbinds.
            startService(startIntent);
            // The title view is re-looked up on the next status update.
            this.trackTitleView = null;
            // Binds again if the connection was lost, marking it in progress so onStart does not
            // bind twice.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports that no phone
        // radio exists.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for ringtones a phone radio. Each failure shows a long toast and stops. Success
     * hands the item and audio folder to SetRingtoneService.
     */
    private void setTrackAsSound(int itemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem theSound = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    theSound = this.playlist.getItem(itemIndex);
                }
                if (theSound != null) {
                    if (theSound.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { soundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("winston.churchill.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", theSound);
                        serviceIntent.putExtra("winston.churchill.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { soundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
    }

    private static boolean isStorageMounted() {
        // True only when external storage reports the mounted state; read-only mounts do not
        // count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items with id -1 carry no playlist index and go straight to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // Each group identifies an action, and the item id is the playlist index of the row the
        // menu was opened on.
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 double as permission request codes.
            case RINGTONE_REQUEST_CODE:
            case NOTIFICATION_SOUND_REQUEST_CODE:
            case ALARM_REQUEST_CODE:
                // The action runs only when its capability flag is set. Write-settings access is
                // settled first, then storage permission, and ensureStoragePermission performs the
                // action once both are granted.
                if ((groupId == RINGTONE_REQUEST_CODE && this.canSetRingtone) || ((groupId == NOTIFICATION_SOUND_REQUEST_CODE && this.canSetNotification) || (groupId == ALARM_REQUEST_CODE && this.canSetAlarm))) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(groupId, id);
                    } else {
                        ensureWriteSettingsPermission(groupId, id);
                    }
                }
                // Returns true even when the flag blocked the action, so the base class never sees
                // these groups.
                return true;
            case MENU_GROUP_SHARE:
                if (this.canShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem theSound = this.playlist.getItem(id);
                        if (theSound != null) {
                            String textToShare = buildTrackLabel(theSound);
                            // A track without title or uri is shared as "listening to" the app
                            // name.
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, AppHelper.getAppName(this, this.themeIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case MENU_GROUP_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem theSound = this.playlist.getItem(id);
                    if (theSound != null) {
                        // Only records the item and shows the progress dialog; onPrepareDialog
                        // starts the actual fetch.
                        this.pendingTrackInfoItem = theSound;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (this.playlist != null) {
                    AudioItem theSound = this.playlist.getItem(id);
                    if (theSound != null && theSound.isRemote() && !theSound.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from reusing an earlier
                        // one with another track index.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, this.playlist, id, theSound.title, requestCode);
                        if (pendingIntent != null) {
                            // A bound cache service downloads directly and fires the play intent
                            // when done; otherwise the same request goes to the service as a
                            // DOWNLOAD intent with AUTOPLAY set.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(theSound.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", theSound.uri);
                                downloadIntent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1609688847_eb07abd2ad");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case MENU_GROUP_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem theSound = this.playlist.getItem(id);
                    if (theSound != null && theSound.isRemote() && !theSound.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            // Plain download: the AUTOPLAY flag is false on both paths.
                            this.audioCacheService.downloadAutoplay(theSound.uri, false);
                        } else {
                            Intent downloadIntent2 = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent2.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", theSound.uri);
                            downloadIntent2.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", false);
                            startService(downloadIntent2);
                        }
                    }
                }
                return true;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem theSound = this.playlist.getItem(id);
                    if (theSound != null) {
                        // Needs the bound service; without it there is nothing to cancel.
                        this.audioCacheService.cancelDownload(theSound.uri);
                    }
                }
                return true;
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                // Stream and play share a path: playTrack plays the item and seeks to any saved
                // progress.
                playTrack(id);
                Analytics.trackEvent("Podcast", "Play", "Podcast_1609688847_eb07abd2ad");
                return true;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the selected row is the service's current track on
                // this playlist.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case MENU_GROUP_STOP:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case MENU_GROUP_REWIND:
                if (this.audioService != null && this.playlist != null) {
                    // A current track seeks to 0 in the service and its saved progress is reset
                    // too; any other track only has its saved progress reset, which needs the
                    // cache service.
                    boolean selectedIsCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                    boolean changed = false;
                    if (selectedIsCurrentTrack) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when progress was actually reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case MENU_GROUP_DELETE:
                if (this.playlist != null) {
                    AudioItem theSound = this.playlist.getItem(id);
                    if (theSound != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(theSound.uri);
                        } else {
                            Intent deleteIntent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", theSound.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service and starts at its current index, or
                    // 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    startIntent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
                    startService(startIntent);
                    Analytics.trackEvent("Podcast", "Play", "Podcast_1609688847_eb07abd2ad");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list is redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF.
                switch (this.playlist != null ? this.playlist.repeatMode : RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Fills the views of dialog 2 from the track info fields; does nothing until that dialog has
     * been created.
     */
    void updateTrackInfoDialog() {
        TextView textView;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
            // Both conditions are needed: the flag says the dialog should show and the view exists
            // only after onCreateDialog inflated it.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title is replaced by a placeholder; the title row is never hidden.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, status and description follow one pattern: an empty value
                // hides its heading, divider and text together, and a value shows all three.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text has been laid
                        // out; scrolling before layout would be clamped to the old content height.
                        final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
    }

    /**
     * Empties every track info field and resets the dialog's scroll offset.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Turns null track info fields into "" and resets the scroll offset before dialog 2 is shown.
     */
    void prepareTrackInfo() {
        trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
        trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
        trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
        trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so dialog 2 always shows the current fields and dialog 3
        // starts a new fetch each time.
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoDialog();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null item, such as after the fetch was cleared, just closes the progress dialog.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // For live streams, status is fetched only when isHtmlChanged(uri) is true.
                    // Otherwise the dialog opens with StreamStatus.empty().
                    if (isHtmlChanged(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        // The stream status task reports through onStreamStatus, which hands the
                        // status to showTrackInfo.
                        BadHtmlTask statusTask = new BadHtmlTask(new BadHtmlTask.Listener() {
                            @Override
                            public void onStreamStatus(StreamStatus status) {
                                showTrackInfo(item, status);
                            }
                            @Override
                            public void onError(String uri, int code) {
                            }
                        });
                        // Stored so the progress dialog's cancel listener and onDestroy can stop
                        // it.
                        this.trackInfoTask = statusTask;
                        statusTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    // For regular tracks, the callback fills the dialog from the fetched tags and
                    // the item's description, with empty stream status.
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // A missing or empty tag title falls back to the playlist item's
                            // title.
                            trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                            trackInfoAlbum = info.album;
                            trackInfoArtist = info.artist;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Bundled assets are read from an AssetFileDescriptor and other items by uri.
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String assetPath;
                            String from = item.uri;
                            String folder = this.playlist.folder;
                            // The asset path is the playlist folder plus "/" plus the item uri, or
                            // the uri alone when the folder is null or empty.
                            if (folder == null || "".equals(folder)) {
                                assetPath = from;
                            } else {
                                assetPath = folder + "/" + from;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch then shows the item's own fields instead.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamStatus.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items have their tags read from the uri in the background.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                // The missing item is logged as an analytics event as well.
                Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item, so a late
                // result cannot open dialog 2.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Podcast_1609688847_eb07abd2ad.this.trackInfoTask != null) {
                            Podcast_1609688847_eb07abd2ad.this.trackInfoTask.cancel(true);
                            Podcast_1609688847_eb07abd2ad.this.trackInfoTask = null;
                            Podcast_1609688847_eb07abd2ad.this.pendingTrackInfoItem = null;
                            Podcast_1609688847_eb07abd2ad.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because updateTrackInfoDialog and
                // onSaveInstanceState reach into it later.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK and cancel both clear the flag, so the next state save does not
                        // reopen the dialog.
                        Podcast_1609688847_eb07abd2ad.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast_1609688847_eb07abd2ad.this.showingTrackInfo = false;
                    }
                }).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // With share enabled it is pinned to the action bar with a share icon; otherwise it is
        // removed.
        if (this.showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh exists only for playlists that can be refreshed. A spinner requested before the
        // menu existed, or running while it is rebuilt, is started here.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service plays this playlist and it
        // has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isPlayingPlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent startIntent = null;
        RepeatMode repeatMode;
        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track, handing the playlist
            // through the manager's static slot; with no current track a toast explains why.
            case R.id.goto_current_track:
                if (!(this.playlist == null || this.audioService == null)) {
                    boolean isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isPlayingPlaylist && currentIndex != -1) {
                        startIntent = new Intent(this, Podcast_1609688847_eb07abd2ad_Episode.class);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1609688847_eb07abd2ad_PlaylistManager.setCurrentPlaylist(this.playlist);
                    }
                }
                if (startIntent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                // Preferences opens through the shared startActivity call at the end.
                startIntent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // restoreListScroll can return to it.
                saveListState();
                expandPlaylist();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1609688847_eb07abd2ad");
                Analytics.logEvent("Podcast", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The three repeat items set the mode without a toast and count as handled only
                // when a playlist exists.
                if (this.playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String textToShare = "";
                // With a loaded track, the service's now-playing text (unless it is the no_track
                // placeholder) and the current item's uri make up the shared text.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (textToShare.length() > 0) {
                            textToShare = textToShare + " ";
                        }
                        textToShare = textToShare + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    textToShare = buildTrackLabel(this.playlist.getCurrentItem());
                }
                // Anything empty falls back to "listening to" the app name, so the share sheet
                // never gets empty text.
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppHelper.getAppName(this, this.themeIndex));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", textToShare);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                // Stop counts as handled even when the service is not bound.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        // Any branch that built an intent starts it here and counts as handled.
        if (startIntent != null) {
            handled = true;
            startActivity(startIntent);
        }
        // Unhandled items go to the base class.
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Podcast_1609688847_eb07abd2ad.this.isCacheEnabled();
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            // Status changes only redraw rows, since the adapter reads state from the cache
            // service.
            if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = Podcast_1609688847_eb07abd2ad.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast_1609688847_eb07abd2ad.this.playlist != null) {
                    Podcast_1609688847_eb07abd2ad.this.playlist.indexOfUri(fromUri);
                }
            } else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only for uris in this playlist, not for files deleted
                // by other screens.
                String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast_1609688847_eb07abd2ad.this.playlist != null && Podcast_1609688847_eb07abd2ad.this.playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast_1609688847_eb07abd2ad.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FILENAME");
                // Only a load of one of this screen's two cache files triggers a new sync and a
                // redraw.
                if (filename != null && (filename.equals(AUDIO_CACHE_METADATA) || filename.equals(Podcast_1609688847_eb07abd2ad.CACHE_FILENAME))) {
                    // Replaces any running sync so the new data is reconciled by one task.
                    if (Podcast_1609688847_eb07abd2ad.this.cacheSyncTask != null) {
                        Podcast_1609688847_eb07abd2ad.this.cacheSyncTask.cancel(true);
                    }
                    Podcast_1609688847_eb07abd2ad.this.cacheSyncTask = new CacheSyncTask();
                    if (Podcast_1609688847_eb07abd2ad.this.cacheSyncTask != null) {
                        Podcast_1609688847_eb07abd2ad.this.cacheSyncTask.execute(new Void[0]);
                    }
                    adapter = Podcast_1609688847_eb07abd2ad.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else {
                // Errors from the cache service are shown as long toasts when they carry a
                // message.
                if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Toast.makeText(Podcast_1609688847_eb07abd2ad.this, error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Playback broadcasts are ignored unless the service is playing this screen's
            // playlist.
            if (Podcast_1609688847_eb07abd2ad.this.isPlayingPlaylist()) {
                String errorMessage;
                // A state change redraws rows so play and pause markers follow the service.
                if ("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                    RecyclerView.Adapter adapter = Podcast_1609688847_eb07abd2ad.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast_1609688847_eb07abd2ad.this.seekBar != null) {
                        // Moves the seek bar and time label to the broadcast position, defaulting
                        // to 0 when the extra is absent.
                        int seekValue = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.SEEK_POSITION", 0);
                        Podcast_1609688847_eb07abd2ad.this.seekBar.setProgress(seekValue);
                        if (Podcast_1609688847_eb07abd2ad.this.currentTimeView == null) {
                            Podcast_1609688847_eb07abd2ad.this.currentTimeView = (TextView) Podcast_1609688847_eb07abd2ad.this.findViewById(R.id.time_current);
                        }
                        if (Podcast_1609688847_eb07abd2ad.this.currentTimeView != null) {
                            Podcast_1609688847_eb07abd2ad.this.currentTimeView.setText(FormatUtils.formatTime(seekValue));
                        }
                    } else {
                        Podcast_1609688847_eb07abd2ad.this.hasPlayerControls();
                    }
                } else if ("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Podcast_1609688847_eb07abd2ad.this.showsNowPlayingText();
                } else {
                    if ("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
                    } else {
                        // Playback errors go to the status line rather than a toast.
                        if ("winston.churchill.quotes.dubapps.broadcast.ERROR".equals(action)) {
                            errorMessage = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                Podcast_1609688847_eb07abd2ad.this.showStatusText(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles this playlist's cache entries with the files on disk and with what the audio
     * service is doing, off the main thread. It reads the activity's playlist, cache service and
     * audio service fields once at its start, as onStop and onDestroy clear them meanwhile. Both
     * loops check isCancelled() between tracks. The result is true only when some entry changed,
     * and only then is the list redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Reads the three references once so the loops below use one consistent set while the
            // activity clears its fields.
            Playlist playlist = Podcast_1609688847_eb07abd2ad.this.playlist;
            AudioCacheService audioCache = Podcast_1609688847_eb07abd2ad.this.audioCacheService;
            AudioService audioService = Podcast_1609688847_eb07abd2ad.this.audioService;
            if (playlist == null || audioCache == null) {
                if (Podcast_1609688847_eb07abd2ad.this.playlist != null) {
                    AudioCacheService service = Podcast_1609688847_eb07abd2ad.this.audioCacheService;
                }
            } else {
                // Storage and download permission are checked once per run, not per track.
                boolean isExternalStorageMounted = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    AudioItem current;
                    boolean isPlayingThisPlaylist;
                    // Decides whether the service's current item can match any track here.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isPlayingThisPlaylist = true;
                    } else {
                        isPlayingThisPlaylist = false;
                    }
                    // When the service is on another playlist, AudioItem.empty() is used, so
                    // isSameItem never matches and no track here counts as current.
                    if (isPlayingThisPlaylist) {
                        current = audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    // Each track is checked against its cache entry; tracks unknown to the cache
                    // are skipped apart from the current-track update below.
                    int trackCount = playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            String from = item.uri;
                            boolean isCurrent = item.isSameItem(current);
                            if (audioCache.isKnown(from)) {
                                CacheItem cur = audioCache.getItem(from);
                                // An entry marked downloaded whose file is missing, or whose
                                // storage is unmounted, is marked not loaded.
                                if (cur.downloaded) {
                                    boolean fileExists;
                                    if (isExternalStorageMounted && audioCache != null && cur.fileName != null && cur.fileName.length() > 0) {
                                        fileExists = new File(audioCache.getFilePath(cur.fileName)).exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        audioCache.setLoaded(from, false);
                                        changed = true;
                                    }
                                } else if (cur.state == CacheState.DOWNLOADED) {
                                    // State DOWNLOADED without the downloaded flag is repaired:
                                    // set loaded if the file exists, otherwise reset to NONE.
                                    boolean fileFound;
                                    if (isExternalStorageMounted && audioCache != null && cur.fileName != null && cur.fileName.length() > 0) {
                                        fileFound = new File(audioCache.getFilePath(cur.fileName)).exists();
                                    } else {
                                        fileFound = false;
                                    }
                                    if (fileFound) {
                                        audioCache.setLoaded(from, true);
                                    } else {
                                        audioCache.setStatus(from, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState state = cur.state;
                                // Queued entries are started only when
                                // StorageUtils.isDownloadAllowed() allows it, and never for local
                                // items or live streams.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCache.downloadAutoplay(item.uri, false);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrent)) {
                                    // A non-current track still marked playing or streaming is set
                                    // to STOPPED.
                                    audioCache.setStatus(from, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service
                            // changes nothing for it, and any other outcome counts as a change.
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCache.setStatus(from, CacheState.STREAMING);
                                    } else {
                                        audioCache.setStatus(from, CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCache.setStatus(from, CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only file presence is reconciled; playback states
                    // are left untouched.
                    int trackCount = playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            String from = item.uri;
                            if (audioCache.isKnown(from)) {
                                CacheItem cur = audioCache.getItem(from);
                                if (cur.downloaded) {
                                    boolean fileExists;
                                    if (isExternalStorageMounted && audioCache != null && cur.fileName != null && cur.fileName.length() > 0) {
                                        fileExists = new File(audioCache.getFilePath(cur.fileName)).exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    // A downloaded entry with its file in place needs no change.
                                    if (fileExists) {
                                        continue;
                                    }
                                    audioCache.setLoaded(from, false);
                                } else if (cur.state != CacheState.DOWNLOADED) {
                                    // Entries neither downloaded nor in state DOWNLOADED are left
                                    // as they are.
                                    continue;
                                } else {
                                    boolean fileFound;
                                    if (isExternalStorageMounted && audioCache != null && cur.fileName != null && cur.fileName.length() > 0) {
                                        fileFound = new File(audioCache.getFilePath(cur.fileName)).exists();
                                    } else {
                                        fileFound = false;
                                    }
                                    if (fileFound) {
                                        audioCache.setLoaded(from, true);
                                    } else {
                                        audioCache.setStatus(from, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True if any entry changed, which onPostExecute uses to decide on a redraw.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // No redraw after cancellation or when nothing changed.
            if (!(isCancelled() || result == null || !result.booleanValue())) {
                if (Podcast_1609688847_eb07abd2ad.this.recyclerView != null) {
                    RecyclerView.Adapter adapter = Podcast_1609688847_eb07abd2ad.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Podcast_1609688847_eb07abd2ad activity = Podcast_1609688847_eb07abd2ad.this;
            if ("winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingPlaylist;
                // isPlayingPlaylist is true when the service exists and either has no playlist or
                // holds this one.
                if (activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                    isPlayingPlaylist = false;
                } else {
                    isPlayingPlaylist = true;
                }
                // getRepeatMode returns OFF, so a loaded playlist starts with repeat off and the
                // shuffle mode from getShuffleMode.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = activity.getShuffleMode();
                // The manager leaves its result in a static slot rather than in the broadcast.
                Playlist loadedPlaylist = Podcast_1609688847_eb07abd2ad_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = shuffleMode;
                    // The service's position is carried into the loaded playlist before the list
                    // is drawn, so the highlighted row matches what plays.
                    activity.syncServicePlaylist(activity.playlist);
                    activity.updateTrackList();
                    // Writes the loaded playlist back through the manager.
                    activity.savePlaylist();
                    if (isPlayingPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.playerType = 2;
                    }
                    hasTrackCountView();
                    hasPlayerControls();
                    isCacheEnabled();
                    activity.supportInvalidateOptionsMenu();
                }
            } else if ("winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or too-old load falls back to a fresh expansion.
                activity.expandPlaylist();
            } else if ("winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = !(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = activity.getShuffleMode();
                Playlist loadedPlaylist = Podcast_1609688847_eb07abd2ad_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;
                    activity.playlist.repeatMode = repeatMode;
                    activity.playlist.shuffleMode = shuffleMode;
                    activity.syncServicePlaylist(activity.playlist);
                    activity.updateTrackList();
                    if (isPlayingPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    activity.supportInvalidateOptionsMenu();
                }
                // The spinner is hidden whenever expansion reports done, even if no playlist came
                // back.
                activity.hideRefreshSpinner();
            } else if (!"winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                // The status name is turned back into a PlaylistStatus; valueOf throws
                // IllegalArgumentException for names that are not constants.
                String statusString = intent.getStringExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                } else {
                    status = null;
                }
                if (status != null) {
                    // Only an expansion error hides the spinner; other error statuses leave the UI
                    // as it is.
                    switch (status) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "winston.churchill.quotes.dubapps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the loaded playlist in line with the one the audio service is playing.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service's playlist has the same tracks, only its playback state is
                // copied. Otherwise a different playlist id returns without handing anything to
                // the service.
                if (!servicePlaylist.hasSameTracks(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the service's
                    // current item; otherwise that item is searched in the loaded playlist by
                    // identity and then by uri.
                    int startTrack = servicePlaylist.getCurrentIndex();
                    if (startTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(startTrack), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            startTrack = loadedPlaylist.indexOf(current);
                            if (startTrack == -1) {
                                startTrack = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            startTrack = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the loaded playlist's current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(startTrack)) {
                        loadedPlaylist.setCurrentIndex(startTrack);
                    }
                }
                // Copies the service's playback state so the list shows the right markers before
                // the next state broadcast.
                loadedPlaylist.state = this.audioService.getPlaybackState();
            }
            // From here on the service and the activity share the loaded instance.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 2;
        }
    }

    private void startCacheSync() {
        // cancel(true) interrupts the old task; its loops also check isCancelled between tracks.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    private static RepeatMode getRepeatMode() {
        return RepeatMode.OFF;
    }

    private static boolean hasPlayerControls() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static boolean hasTrackCountView() {
        return false;
    }

    private void updateTrackList() {
        if (this.recyclerView != null) {
            // The adapter is created once; later calls only swap its playlist and, when bound, its
            // cache service.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new EpisodeAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast_1609688847_eb07abd2ad));
            } else {
                EpisodeAdapter adapter = (EpisodeAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null) {
                        adapter.setAudioCache(this.audioCacheService);
                    }
                }
            }
            // Returns to the row saved by saveListState after the playlist changed.
            restoreListScroll();
            if (!(this.playlist == null || this.audioService == null)) {
                // Autoplay starts only when the service is stopped or paused on another playlist,
                // so it never interrupts a playing track or this playlist's paused one. The
                // requested track is cleared either way.
                if (this.autoPlayTrack >= 0) {
                    boolean isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.needsAutoPlay) {
                    // With no autoplay requested the method ends here and needsAutoPlay stays
                    // false.
                    return;
                } else {
                    boolean isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(0);
                    }
                }
                this.needsAutoPlay = false;
            }
        }
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListScroll() {
        // getPreferences reads this activity's private file. A missing index defaults to the top
        // of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // scrollToPosition with an index past the end of a shorter list is handled by the
            // layout manager.
            int index = prefs.getInt(PREF_LAST_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example during a fling or with an empty list,
            // and is stored as 0.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LAST_LIST_INDEX, position);
                    if (this.playlist != null) {
                        // Stores the playback state by enum name and the current index alongside
                        // the scroll position.
                        editor.putString(PREF_LAST_PLAYER_STATE, this.playlist.state.name());
                        editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before the pause completes.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when both service and playlist exist and the service holds this playlist.
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    private void loadPlaylistFile(long maxAgeMillis) {
        // Asks the manager to load PLAYLIST_FILENAME with the given maximum age;
        // PlaylistManagerReceiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED, the latter by
        // expanding.
        Intent loadIntent = new Intent("winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad.PlaylistManager.action.LOAD", null, this, Podcast_1609688847_eb07abd2ad_PlaylistManager.class);
        loadIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad.PlaylistManager.action.SAVE", null, this, Podcast_1609688847_eb07abd2ad_PlaylistManager.class);
        saveIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist travels through the manager's static slot, since the intent carries only
        // the file name.
        Podcast_1609688847_eb07abd2ad_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1609688847_eb07abd2ad_PlaylistManager.class);
        // Starts from an empty playlist with the same id and settings as the fixed build in
        // onCreate, placed in the manager's slot for it to fill.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1609688847_eb07abd2ad/podcast_playlist_6";
        expander.expandMode = ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.detailActivityClassName = "winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad_Episode";
        Playlist emptyPlaylist = expander.build();
        Podcast_1609688847_eb07abd2ad_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        // The manager gets the resource array ids for files, titles, descriptions and track types,
        // plus the file to save to once expansion finishes.
        expandIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1609688847_eb07abd2ad_track_files);
        expandIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1609688847_eb07abd2ad_track_titles);
        expandIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1609688847_eb07abd2ad_track_descriptions);
        expandIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1609688847_eb07abd2ad_track_types);
        expandIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
        showRefreshSpinner();
    }

    private void showRefreshSpinner() {
        // refreshSpinning stays true until hideRefreshSpinner, so onCreateOptionsMenu starts the
        // spinner on a menu item that did not exist yet or was rebuilt meanwhile.
        this.refreshSpinning = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_progress);
        }
    }

    private void hideRefreshSpinner() {
        // Removing the action view restores the item's normal refresh icon.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshSpinning = false;
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to set this screen's layout, which holds the recycler, track
        // title, time label and ad container.
        setContentView(R.layout.audio_main);
    }
}
