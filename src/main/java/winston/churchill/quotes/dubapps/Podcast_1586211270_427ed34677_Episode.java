/*
 * Runs the screen for one podcast episode: it shows the track's title, list position, date and
 * description and lets the user play, pause, stop, rewind, stream, download, cancel or delete it.
 * In onStart it takes the playlist from the playlist manager and the track index from saved state
 * or the launching intent, binds an audio playback service and an audio cache service, and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers. showTrack renders a track and then pulls its cache status, saved
 * position and playback state. The receivers keep the status text, seek bar, download progress bar
 * and menu items in step; most download and cache handlers act only on broadcasts whose URI equals
 * the shown track's URL.
 */
package winston.churchill.quotes.dubapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import winston.churchill.quotes.dubapps.CacheItem.CacheState;

public class Podcast_1586211270_427ed34677_Episode extends AndromoActivity
{
    /**
     * -1 until onCreate looks it up. The index only feeds the podcast title in the analytics label
     * sent by showTrack.
     */
    int themeIndex = -1;
    /**
     * Index into playlist of the episode on screen, or -1 before showTrack accepts one. showTrack
     * only changes it when the playlist has an item at the new index, so a bad index leaves the
     * old track in place. It is written to the "Track" key of the saved state and read back in
     * onCreate.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu instead of
     * pinning it to the toolbar.
     */
    private boolean shareEnabled = false;
    /**
     * Static, so it holds for every instance of this screen. It gates the download and
     * download-and-play context items and the download, cancel and delete options-menu items in
     * onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = false;
    /**
     * Mode used by the play button and the context Play item; onStart replaces it with the stored
     * preference on every start. STREAM plays a downloadable track straight from its URL; any
     * other mode makes playCurrentTrack download an uncached track first.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created with the activity's thread, so the delayed status refresh posted after a DELETED
     * broadcast runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Color applied to the control icons and texts. applyTintColor keeps this starting value when
     * it is asked to derive a color but the toolbar theme attribute is missing.
     */
    private int tintColor = -536870913;

    /**
     * Set in onCreate; all three receivers are registered and unregistered through it, so it must
     * exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Playlist the shown track is indexed into. It may be swapped for the audio service's own
     * instance when the two describe the same list, so that the current index the service moves is
     * seen here too.
     */
    private Playlist playlist;

    /**
     * Play, pause and the buttons container are looked up lazily and kept; updatePlayPauseButtons
     * shows one of the two buttons and points the container's click at the matching action.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu is built,
     * so every method that toggles them checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Views found lazily by id and then reused. onStop clears statusText and seekBar so they are
     * looked up again after a restart.
     */
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Static, so one checker is shared by all instances; isParentReachable asks it whether a
     * parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private AudioService audioService;
    /**
     * The connected and pending flags together keep onStart from binding a second time while a
     * bind is still in flight. onStop unbinds and clears both, whether or not the connection was
     * made.
     */
    private boolean audioServiceConnected;
    /**
     * Set just before bindService and cleared only in onStop; with the connected flag it decides
     * whether onStart binds and whether onStop must unbind.
     */
    private boolean audioBindPending;
    /**
     * Non-null exactly while registered: onStart registers a new receiver only when the field is
     * null, and onStop unregisters it and sets it back to null. The other two receivers follow the
     * same rule.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Cache service reference and its flags mirror the audio service ones: set by cacheConnection,
     * cleared by its disconnect callback and by onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceConnected;
    private boolean cacheBindPending;

    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Flipped on every blink tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean statusBlinkOn;

    /**
     * Each tick toggles the current-time text; the tick does nothing until that view has been
     * looked up by setCurrentTimeText.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public void run() {
            if (timeCurrentText != null)
            {
                timeCurrentText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * Last vibrant swatch color painted behind the controls and header by onToolbarSwatchReady.
     */
    private int swatchColor;

    /**
     * Runs once the audio service binds: it reads the service, refreshes the seek bar, then
     * decides whose playlist wins and, when this screen has none, may adopt the service's list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; if it yields null the callback
            // returns early and the connection stays marked as not connected.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

            if (audioService == null)
            {
                return;
            }

            audioServiceConnected = true;

            // The seek bar is refreshed before the playlists are reconciled, so even an adopted
            // playlist later gets a second refresh through showTrack.
            updateSeekBar();

            if (playlist != null)
            {
                // Decision table: service has no list or an empty one, take it over; same list,
                // share the service's instance; different list, take it over only when the service
                // is not preparing, playing or paused. Example: service paused on another podcast,
                // so its list is kept and this screen only watches.
                Playlist currentPlaylist = audioService.getPlaylist();

                boolean setPlaylist = false;

                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    setPlaylist = true;
                }
                else
                {
                    // Sharing the service's instance means later index changes made by the service
                    // show up in playlist.getCurrentIndex here.
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                    }
                    else
                    {
                        // it seems that there is an existing playlist in the playback service.
                        // If it isn't preparing, playing or paused, go ahead and take it over.
                        if (currentPlaylist.state != AudioService.PlaybackState.Preparing &&
                                currentPlaylist.state != AudioService.PlaybackState.Playing &&
                                currentPlaylist.state != AudioService.PlaybackState.Paused)
                        {
                            setPlaylist = true;
                        }
                    }
                }

                if (setPlaylist)
                {
                    // set the playlist, but don't start playing
                    audioService.setPlaylist(playlist);
                    // 2 is the player type this class puts in every play and start intent and
                    // expects in STATE_CHANGED broadcasts and when adopting the service's list.
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so onPrepareOptionsMenu recomputes the
                // goto-current-track item against the now bound service.
                supportInvalidateOptionsMenu();

                if (audioService != null)
                {
                    // When the service is paused on exactly the shown track, the time text stops
                    // blinking so the paused position stays readable.
                    if (playlist.getCurrentIndex() == trackIndex &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null)
                        {
                            AudioItem currentServiceItem = audioService.getCurrentItem();

                            if (currentItem.isSameItem(currentServiceItem))
                            {
                                stopStatusBlink();
                            }
                        }
                    }
                }
            }
            else
            {
                // No playlist yet: the service's list is adopted only when it is non-empty, was
                // set with player type 2 and belongs to this screen class, and the screen then
                // shows the service's current track.
                Playlist currentPlaylist = audioService.getPlaylist();

                // No playlist has been set yet.
                // Does the audio service currently have a playlist,
                // and does it match this episode's list?
                if (currentPlaylist != null && currentPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2)
                {
                    // Two matches are accepted: the full class name stored in the playlist, or its
                    // activityId appearing anywhere inside this class's name.
                    String myClassName = getClass().getName();
                    boolean isSameClass = myClassName.equals(currentPlaylist.activityClassName);
                    if (!isSameClass)
                    {
                        if (myClassName.contains(currentPlaylist.activityId))
                        {
                            isSameClass = true;
                        }
                    }

                    if (isSameClass)
                    {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Runs once the cache service binds; it points the service at the shared cache file and merges
     * this podcast's own file into it, then refreshes status, saved position and menu items for
     * the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

            // Unlike the audio connection, this marks the service connected even when the
            // reference yields null; the later steps are then skipped by the null check.
            cacheServiceConnected = true;

            if (cacheService != null)
            {
                // The current file is set before the merge, so the podcast-specific entries are
                // merged into the shared cache file.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeCacheFile("Podcast_1586211270_427ed34677_cache.dat");

                if (playlist != null)
                {
                    // Uses the shown track index, not the playlist's current index, because the
                    // screen may show a track other than the one playing.
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        refreshCacheState(currentItem.uri);

                        // Restore the saved position unless this track is the one being played.
                        boolean restore = !(audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex);

                        if (restore)
                        {
                            restoreSavedPosition(currentItem.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };

    /**
     * Parent class names come from a string-array resource, so the list of screens that count as
     * parents is changed there, not in code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        // finish is called before the default handling, so the screen closes even when the base
        // class would otherwise navigate.
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Sets up the layout-level pieces only: broadcast manager, title, inflated controls, button
     * listeners, theme index, ad banner, volume stream and tint; services and receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586211270_427ed34677_activity_title);

        // The controls live in a ViewStub; once inflated the stub leaves the hierarchy, so a
        // second lookup returns null and the block is skipped.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);

            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);

            // After inflating, the stub no longer exists; it's replaced by the inflated layout.
            final View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                // If inflation produced no view, the stub is hidden so it takes no room.
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after inflation, so views from the inflated controls layout
        // can be found.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and the buttons container all register for the context menu, so a long
            // press on any of them opens onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = (View)findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        if (themeIndex == -1)
        {
            themeIndex = AppHelper.getThemeIndex(this, "winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677");
        }

        if (savedInstanceState != null)
        {
            // The saved index was written by onSaveInstanceState; the track itself is shown later
            // by onStart, which runs showTrack whenever trackIndex is not -1.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null)
            {
                if (trackIndex != -1)
                {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null)
        {
            if (trackIndex == -1)
            {
                Intent intent = getIntent();

                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    playlist = Podcast_1586211270_427ed34677_PlaylistManager.getCurrentPlaylist();

                    showTrack(trackIndex);
                }
            }
        }

        // Loads a banner into the content ad area; onDelayedAdLoad loads into the same layout
        // again.
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // While this screen is in front, the hardware volume keys change the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyTintColor to derive the color from the toolbar theme instead of using a
        // passed value.
        applyTintColor(-1);
    }

    /**
     * Finds the seek bar once and caches it; callers check the return value and then use the field
     * directly.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Cache status wins over the fallback unless it is NONE. Example: playing a track the cache
     * reports as DOWNLOADED shows the downloaded label; with no cache service or status NONE it
     * shows the passed PLAYING or STOPPED.
     */
    private CacheState resolveCacheState(String uri, CacheState defaultCacheState)
    {
        CacheState fileState = cacheService != null ?
                cacheService.getStatus(uri) : CacheState.NONE;

        if (fileState != CacheState.NONE)
        {
            return fileState;
        }

        return defaultCacheState;
    }

    /**
     * -1 means derive: the toolbar theme's primary text color becomes the tint when the theme
     * attribute exists, otherwise the stored tint stays. Any other value is used as given, as when
     * onToolbarSwatchReady passes the palette tint.
     */
    private void applyTintColor(int color)
    {
        if (color == -1)
        {
            int toolbarThemeAttrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttrId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this, toolbarThemeAttrId));
                tintColor = color;
            }
        }
        else
        {
            tintColor = color;
        }

        // Views are looked up by id here rather than through the cached fields, so tinting also
        // reaches views before those fields are filled.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Starts the service, so it keeps running after onStop unbinds, then binds only when not
     * already connected.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);

        if (!audioServiceConnected)
        {
            audioBindPending = true;

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Already connected means the connection callback will not run again, so the seek bar
            // is refreshed here instead.
            updateSeekBar();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Adds an item only when no item with that id exists, so repeated checks for the same action
     * never duplicate it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId)
    {
        MenuItem menuItem = menu.findItem(id);

        if (menuItem == null)
        {
            menu.add(0, id, 0, stringId);
        }
    }

    /**
     * Builds the long-press menu for the controls; ids 11 to 19 are handled in
     * onContextItemSelected. Nothing but the header title is added unless the cache service is
     * bound and a playlist is known.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null)
        {
            AudioItem currentTrack = playlist.getItem(trackIndex);

            // First branch: the track can be downloaded and is not yet on disk, so download,
            // cancel, stream and transport actions are weighed.
            if (currentTrack != null && currentTrack.isDownloadable() &&
                !cacheService.isDownloaded(getCurrentUrl()))
            {
                if (downloadsEnabled)
                {
                    // Download and download-and-play need downloads enabled and a cache status
                    // that is not queued, downloading, downloaded or playing.
                    if (canDownload(getCurrentUrl()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered while the file is queued or downloading, even when downloads
                // are disabled.
                if (isQueuedOrDownloading(getCurrentUrl()))
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when no streaming, download, downloaded, playing or
                // paused status exists for the URL. Example: a track with status QUEUED still gets
                // Stream; one with STREAMING does not.
                String currentUrl = getCurrentUrl();
                boolean canStream = false;
                if (cacheService != null)
                {
                    CacheState fileState = cacheService.getStatus(currentUrl);
                    canStream = (fileState != CacheState.STREAMING &&
                            fileState != CacheState.DOWNLOADING &&
                            fileState != CacheState.DOWNLOADED &&
                            fileState != CacheState.PLAYING &&
                            fileState != CacheState.PAUSED);
                }

                if (canStream)
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause needs the service to be on this playlist and this track and to be playing;
                // Stop also accepts paused.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                if (audioService == null)
                {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    // Second branch, for a track already downloaded or not downloadable: Play
                    // unless this track is playing now, Pause while it plays, Stop while it plays
                    // or is paused.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the seek bar already sits past zero; the field is used
            // directly, so a bar not yet looked up adds nothing.
            if (seekBar != null)
            {
                if (seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete is offered whenever the cache service reports the file as downloaded.
            if (cacheService.isDownloaded(getCurrentUrl()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * False with no cache service. Otherwise a download can start unless the file is queued,
     * downloading, downloaded or playing; NONE, STOPPED, CANCELLED, ERROR and the other statuses
     * allow it.
     */
    private boolean canDownload(String uri)
    {
        if (cacheService == null)
        {
            return false;
        }

        CacheState fileState = cacheService.getStatus(uri);
        return !(fileState == CacheState.QUEUED ||
                fileState == CacheState.DOWNLOADING ||
                fileState == CacheState.DOWNLOADED ||
                fileState == CacheState.PLAYING);
    }

    /**
     * Narrower than isQueuedOrDownloading: only an active download counts, and
     * updateDownloadMenuItems uses this test for the cancel item.
     */
    private boolean isDownloading(String uri)
    {
        if (cacheService == null)
        {
            return false;
        }

        CacheState fileState = cacheService.getStatus(uri);
        return fileState == CacheState.DOWNLOADING;
    }

    /**
     * Renders the track at the given index and records it as shown; when the playlist has no item
     * there, nothing changes, including trackIndex.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem trackItem = playlist.getItem(trackIndex);

            if (trackItem != null)
            {
                this.trackIndex = trackIndex;

                String title = trackItem.title;
                String description = trackItem.description;

                // Date text rules: null or empty date hides the date row; a parseable date becomes
                // a relative span from now with minute resolution and abbreviated units; an
                // unparseable one is shown as the raw string.
                String dateText = "";
                if (trackItem.date != null && trackItem.date.length() > 0)
                {
                    Date date = DateParser.parse(trackItem.date);
                    Date now = new Date();

                    if (date != null)
                    {
                        CharSequence elapsed = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateText = elapsed.toString();
                    }
                    else
                    {
                        dateText = trackItem.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);

                if (textView != null)
                {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);

                if (this.trackIndex != -1 && playlist != null)
                {
                    // The position is shown 1-based: trackIndex 0 in a 12-item playlist formats
                    // x_of_y with 1 and 12.
                    String posAndCount = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

                    if (textView != null)
                    {
                        textView.setText(posAndCount);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);

                if (dateText != null && dateText.length() > 0)
                {
                    if (textView != null)
                    {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);

                if (textView != null)
                {
                    // Only a null description is replaced by the no_description text; an empty
                    // string is shown as it is.
                    if (description == null)
                    {
                        description = getString(R.string.no_description);
                    }

                    textView.setText(description);
                }

                textView = (TextView) findViewById(R.id.artist_heading);

                View lineView = findViewById(R.id.artist_line);

                TextView artistView = (TextView) findViewById(R.id.artist_text);

                // With artistText empty, the else branch runs and hides the artist heading, the
                // divider line and the artist text.
                String artistText = "";

                if (artistText.length() > 0)
                {
                    if (textView != null)
                    {
                        textView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null)
                    {
                        artistView.setText(artistText);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Status text comes from the cache first; the progress bar is hidden unless this
                // track is downloading, so a bar left by another track's download does not linger.
                refreshCacheState(trackItem.uri);

                if (getCacheState(trackItem.uri) != CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                // Puts the cache's stored position for this URI on the seek bar when it is above
                // zero.
                restoreSavedPosition(trackItem.uri);

                // duration is in seconds and the seek bar works in milliseconds. Example: 125
                // seconds sets the total text from formatSeconds(125) and the bar maximum to
                // 125000.
                if (trackItem.duration > 0)
                {
                    setTotalTimeText(FormatUtils.formatSeconds(trackItem.duration));

                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(trackItem.duration * 1000);
                    }
                }

                // After the content is drawn, the goto item, download items and play/pause state
                // are brought up to date from the bound services.
                updateGotoItem();

                updateDownloadMenuItems();

                syncWithAudioService();

                // The event category embeds the app name picked by themeIndex, and the label is
                // the track title.
                Analytics.trackEvent("Podcast (" + AppHelper.getAppName(this, themeIndex) + ")", "Show Track", title);
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalText == null)
        {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalText != null)
        {
            timeTotalText.setText(text);
        }
    }

    /**
     * Plays the shown track in the current play mode and logs a Play event with a fixed label.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Podcast_1586211270_427ed34677_Episode activity = Podcast_1586211270_427ed34677_Episode.this;

            activity.playCurrentTrack(activity.playMode);
            activity.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586211270_427ed34677");
        }
    }

    /**
     * Pause goes through pausePlayback, which acts only when the service is on the shown track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Podcast_1586211270_427ed34677_Episode.this.pausePlayback();
        }
    }

    /**
     * Requires a playlist and a valid shown index. The playlist is pushed to the service first so
     * the TRACK_INDEX extra in each play intent points into the same list. The branch depends on
     * the track: stream or unavailable, downloadable remote file already on disk, stream mode, or
     * download-and-play.
     */
    private void playCurrentTrack(PlayMode playMode)
    {
        if (playlist != null && playlist.isValidIndex(this.trackIndex))
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem trackItem = playlist.getItem(this.trackIndex);

            if (trackItem != null)
            {
                // Streams and unavailable items always go straight to the service with no cache
                // check.
                if (trackItem.isStream() || trackItem.isUnavailable())
                {
                    // simple playback; just stream it from wherever it resides
                    Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);

                    // The seek bar position in milliseconds becomes the SEEK_TO extra and is also
                    // handed to the cache, so playback starts where the bar shows.
                    int currentPosition = getSeekPosition();
                    intent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", currentPosition);

                    if (cacheService != null)
                    {
                        cacheService.setProgress(trackItem.uri, currentPosition);
                    }

                    CacheState state = CacheState.PLAYING;

                    updateStatusText(state);

                    startAudioService(intent);
                }
                else if (!trackItem.isLocal() && trackItem.isDownloadable())
                {
                    // Downloadable remote tracks need the cache service; without it the user gets
                    // an error toast and nothing plays.
                    if (cacheService != null)
                    {
                        // Test to see if the downloaded file actually exists.
                        // If it does, play that instead of the URL.
                        boolean fileExists = cacheService.isDownloaded(trackItem.uri);

                        if (fileExists)
                        {
                            // play from the downloaded file
                            Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);

                            int currentPosition = getSeekPosition();
                            intent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", currentPosition);
                            cacheService.setProgress(trackItem.uri, currentPosition);

                            CacheState state = CacheState.PLAYING;

                            // The file is on disk, but if the service is currently streaming this
                            // same URL the label says STREAMING rather than PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming())
                            {
                                state = CacheState.STREAMING;
                            }

                            updateStatusText(state);

                            startAudioService(intent);
                        }
                        else if (playMode == PlayMode.STREAM)
                        {
                            // simple playback; just stream it from the web site
                            Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);

                            int currentPosition = getSeekPosition();
                            intent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", currentPosition);
                            cacheService.setProgress(trackItem.uri, currentPosition);

                            CacheState state = CacheState.STREAMING;

                            // Stream mode shows STREAMING unless the service already plays this
                            // URL from a local file.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isPlayingFromFile())
                            {
                                state = CacheState.PLAYING;
                            }

                            updateStatusText(state);

                            startAudioService(intent);
                        }
                        else if (canDownload(trackItem.uri))
                        {
                            String uri = trackItem.uri;

                            if (uri != null && uri.length() > 0)
                            {
                                // Make sure we really can use external storage before proceeding.
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    // download and play
                                    cacheService.setProgress(trackItem.uri, getSeekPosition());
                                    // The stored position is handed to the cache first, then the
                                    // download starts with autoplay on; a false return means it
                                    // did not start and the user sees a toast.
                                    boolean downloadStarted = cacheService.downloadAutoplay(uri, true);

                                    if (!downloadStarted)
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns the seek bar's progress in milliseconds, or 0 when the bar cannot be found.
     */
    private int getSeekPosition()
    {
        int currentPosition = 0;

        if (getSeekBar() != null)
        {
            currentPosition = seekBar.getProgress();
        }

        return currentPosition;
    }

    /**
     * Acts only when the service holds this playlist and is on the shown track; the cache status
     * is set to PAUSED before the PAUSE action is sent to the service.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex)
        {
            if (cacheService != null)
            {
                cacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
            }

            Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Exactly one of play and pause is visible, and a click on the container runs the action of
     * the visible button.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = (View)findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a playback state to the UI: Playing refreshes the bar, blinks and shows the cache-aware
     * playing label; Paused stops blinking and shows PAUSED; Stopped resets the position to zero,
     * blinks and shows the cache-aware stopped label; Preparing blinks and may show buffering.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state)
    {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing)
        {
            updateSeekBar();
            startStatusBlink();
            updateStatusText(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            stopStatusBlink();
            updateStatusText(CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            startStatusBlink();
            updateStatusText(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing)
        {
            startStatusBlink();

            if (playlist != null)
            {
                AudioItem currentItem = playlist.getItem(trackIndex);

                if (currentItem != null)
                {
                    // Buffering is shown only for a downloadable track that is not on disk, or
                    // when the cache service is not bound to tell.
                    if (currentItem.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(currentItem.uri)))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Applies the same state mapping as onPlaybackStateChanged, reading the state straight from
     * the bound service; while unbound it does nothing and the connection callback covers the
     * update.
     */
    private void syncWithAudioService()
    {
        if (audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();

            if (state ==  AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                startStatusBlink();
                updateStatusText(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
            }
            else if (state ==  AudioService.PlaybackState.Paused)
            {
                stopStatusBlink();
                updateStatusText(CacheState.PAUSED);
            }
            else if (state ==  AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startStatusBlink();
                updateStatusText(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                startStatusBlink();

                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null)
                    {
                        if (currentItem.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(currentItem.uri)))
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs the current-time text looked up already; starting makes it visible so the first toggle
     * hides it.
     */
    private void startStatusBlink()
    {
        if (blinkController != null && timeCurrentText != null)
        {
            blinkController.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void stopStatusBlink()
    {
        if (blinkController != null)
        {
            blinkController.stop();
        }
    }

    /**
     * Returns the shown track's URI, or an empty string when there is none; isCurrentFile rejects
     * empty strings, so broadcasts never match that case.
     */
    private String getCurrentUrl()
    {
        if (playlist != null)
        {
            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null)
            {
                return currentItem.uri;
            }
        }

        return "";
    }

    /**
     * Puts the bar at zero and the time text at "0:00", as used for a stopped track or one the
     * service is not playing.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Always finds the seek bar again, unlike getSeekBar. When the service is not prepared or is
     * on another track, the bar shows the cache's stored position; when it is prepared on this
     * track, it shows the live position and duration and starts the progress loop. Needs a bound
     * service.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null)
        {
            boolean isPlayingCurrentTrack = false;

            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex)
            {
                isPlayingCurrentTrack = true;
            }

            if (!audioService.isPrepared() || !isPlayingCurrentTrack)
            {
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;

                if (cacheService != null && currentItem != null)
                {
                    // get from cache
                    int currentPosition = cacheService.getProgress(currentItem.uri);

                    if (currentPosition > 0)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(FormatUtils.formatTime(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }
            else
            {
                // Here the service's duration is taken as the bar maximum in milliseconds,
                // matching the positions it reports.
                seekBar.setMax(audioService.getDuration());

                int currentPosition = audioService.getPosition();

                if (currentPosition > 0)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(FormatUtils.formatTime(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                if (duration > 0)
                {
                    setTotalTimeText(FormatUtils.formatTime(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // One tick is scheduled here; progressUpdater then posts itself again each
                    // second while playback continues.
                    seekBar.postDelayed(progressUpdater, DEFAULT_UPDATE_FREQUENCY);
                }
            }

            // The listener is replaced on every call. Only user drags act: the service seeks only
            // when it is on this track, and the dragged position is always handed to the cache so
            // the next play starts there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null)
                    {
                        boolean isPlayingCurrentTrack = false;

                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex)
                        {
                            isPlayingCurrentTrack = true;
                        }

                        if (isPlayingCurrentTrack)
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(FormatUtils.formatTime(progress));

                        if (cacheService != null)
                        {
                            cacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }
            });

            // The pause button shows only when the service is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack);
        }
    }

    /**
     * Progress refresh period in milliseconds.
     */
    private static final int DEFAULT_UPDATE_FREQUENCY = 1000;

    /**
     * Refreshes the bar from the service's position and posts itself again while playing. It stops
     * when the bar or service is gone, which onStop causes by clearing both, and a paused service
     * gets one last update with no repost.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar == null || audioService == null)
            {
                return;
            }

            if (!audioService.isPlaying() && !audioService.isPaused())
            {
                // Nothing is playing
                return;
            }

            boolean isPlayingCurrentTrack = false;

            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex)
            {
                isPlayingCurrentTrack = true;
            }

            if (isPlayingCurrentTrack)
            {
                int currentPosition = audioService.getPosition();

                if (currentPosition > 0)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(FormatUtils.formatTime(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, DEFAULT_UPDATE_FREQUENCY);
            }
        }
    };

    /**
     * Finds and caches the current-time view, which is also the view the blink ticks toggle.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentText == null)
        {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentText != null)
        {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Shows the cache status of the given URI; with no cache service the status text is left
     * unchanged.
     */
    private void refreshCacheState(final String uri)
    {
        if (cacheService != null)
        {
            CacheState fileState = cacheService.getStatus(uri);
            updateStatusText(fileState);
        }
    }

    /**
     * STOPPED and READY show an empty status line; every other state shows its label.
     */
    private void updateStatusText(CacheState fileState)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            if (fileState == CacheState.STOPPED || fileState == CacheState.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(fileState.getLabel(this));
            }
        }
    }

    /**
     * Handles playback broadcasts: state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.STATE");
                int playerType = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("winston.churchill.quotes.dubapps.extra.CURRENT_ITEM");

                // The state applies only when it comes from player type 2, the playlist's current
                // index is the shown track and the broadcast item is that same item. Any other
                // state broadcast resets the bar, shows the play button and starts blinking, since
                // the service is busy elsewhere.
                if (playerType == 2 && playlist != null && item != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                        item.isSameItem(playlist.getCurrentItem()))
                {
                    // The STATE extra must be the name of a PlaybackState constant; valueOf throws
                    // for any other string.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoItem();
                    }
                }
                else
                {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startStatusBlink();
                }
            }
            else if ("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action))
            {
                String file = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FILE");
                // Only positions for the shown URL are applied; each one moves the bar and time
                // text and is handed to the cache as the track's progress.
                if (isCurrentFile(file))
                {
                    int position = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatTime(position));
                    }

                    if (cacheService != null)
                    {
                        cacheService.setProgress(file, position);
                    }
                }
            }
            else if ("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update for the now-playing text.
            }
            else if ("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action))
            {
                // The screen follows the service to a new track only when the index differs from
                // the shown one; showTrack ignores an index with no item.
                int trackIndex = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1586211270_427ed34677_Episode.this.trackIndex)
                {
                    showTrack(trackIndex);
                }
            }
            else if ("winston.churchill.quotes.dubapps.broadcast.ERROR".equals(action))
            {
                // Error status is shown only while the audio service is bound.
                if (Podcast_1586211270_427ed34677_Episode.this.audioService != null)
                {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Goto-current-track shows when the service holds this playlist, the playlist has a current
     * index and it differs from the shown track. Example: shown track 2 while the service plays
     * track 5 shows it; shown track 5 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentItem != null)
        {
            if (playlist == null || audioService == null)
            {
                gotoCurrentItem.setVisible(false);
            }
            else
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                int index = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isSamePlaylist && index != -1 && index != Podcast_1586211270_427ed34677_Episode.this.trackIndex);
            }
        }

        // Download items follow the same rules as the context menu: Download needs a downloadable,
        // not yet downloaded track that canDownload allows; Cancel needs it queued or downloading;
        // Delete needs it downloaded. Without downloads enabled, a bound cache or a playlist all
        // three are hidden.
        if (downloadsEnabled && cacheService != null && playlist != null)
        {
            String url = getCurrentUrl();

            boolean downloadable = false;

            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null && currentItem.isDownloadable() && !cacheService.isDownloaded(url))
            {
                downloadable = true;
            }

            if (downloadItem != null)
            {
                downloadItem.setVisible(downloadable && canDownload(url));
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && cacheService.isDownloaded(url));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Changes visibility and rebuilds the menu only when the computed value differs, so repeated
     * calls from showTrack and broadcasts do not rebuild it needlessly.
     */
    private void updateGotoItem()
    {
        if (gotoCurrentItem != null)
        {
            boolean visible = gotoCurrentItem.isVisible();

            boolean newVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();

            if (visible != newVisible)
            {
                gotoCurrentItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the bound service holds the same playlist, whatever track it is on.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlayingPlaylist: the service must also be on the shown track index.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Context item ids: 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play,
     * 16 pause, 17 stop, 18 rewind, 19 delete. Each handled id returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        PendingIntent pendingIntent;

        switch (item.getItemId()) {
            case 12:
            {
                // With the cache service bound the call is direct; otherwise the same request goes
                // to the service as a DOWNLOAD intent, which also starts it.
                if (cacheService != null)
                {
                    cacheService.downloadAutoplay(getCurrentUrl(), false);
                }
                else
                {
                    intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case 11:
            {
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        // A fresh id goes with the playlist, index and title into the pending
                        // intent that plays the track when its download completes.
                        int id = IdGenerator.nextId();
                        pendingIntent = Podcast_1586211270_427ed34677.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, id);

                        if (cacheService != null)
                        {
                            cacheService.startDownload(getCurrentUrl(), false, true, pendingIntent);
                        }
                        else
                        {
                            // Download through the cache service, then play when the download completes.
                            intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", true);
                            intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586211270_427ed34677");
                    }
                }

                return true;
            }

            case 15:
            {
                this.playCurrentTrack(playMode);
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586211270_427ed34677");
                return true;
            }

            // Stream forces STREAM mode for this one play, whatever the stored preference.
            case 14:
            {
                this.playCurrentTrack(PlayMode.STREAM);
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586211270_427ed34677");
                return true;
            }

            case 16:
            {
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }
                return true;
            }

            case 17:
            {
                if (isPlayingPlaylist())
                {
                    intent = new Intent("winston.churchill.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Rewind needs the service on this playlist; it seeks to zero and clears the stored
            // progress of the playlist's current item, which may differ from the shown one. The
            // bar resets only when the shown track is the one playing.
            case 18:
            {
                if (isPlayingPlaylist())
                {
                    audioService.seekTo(0);

                    if (cacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();

                            if (currentItem != null)
                            {
                                cacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            case 19:
            {
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentUrl());
                }
                else
                {
                    intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            }

            // Cancel has no intent fallback, so it does nothing while the cache service is
            // unbound.
            case 13:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Captures the download, cancel, delete and goto items for later toggling, then either pins
     * the share item with its icon or removes it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Passes the inflater and true on to the base class's own menu setup.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Stop is sent only when the service holds this playlist.
            case R.id.stop:
                if (isPlayingPlaylist())
                {
                    intent = new Intent("winston.churchill.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Jumps the screen to the playlist's current track, or explains by toast that there is
            // no current track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        showTrack(index);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Same rewind steps as the context Rewind item.
            case R.id.rewind:
                if (isPlayingPlaylist())
                {
                    audioService.seekTo(0);

                    if (cacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();

                            if (currentItem != null)
                            {
                                cacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.download:
            {
                if (cacheService != null)
                {
                    cacheService.downloadAutoplay(getCurrentUrl(), false);
                }
                else
                {
                    intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.delete:
            {
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentUrl());
                }
                else
                {
                    intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            }

            // Shares "title (artist, album, date) uri" with only the known parts in brackets.
            // Example: artist A, no album and a parseable date give "T (A, <date>) uri"; an
            // unparseable date adds nothing. Without a playlist the activity title is shared; with
            // no item at the index the text is empty.
            case R.id.share:
            {
                String subject = "";
                String title = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem currentTrack = playlist.getItem(trackIndex);

                    if (currentTrack != null)
                    {
                        String trackText = currentTrack.title;
                        String artist = currentTrack.artist;
                        String album = currentTrack.album;
                        String dateStr = currentTrack.date;
                        Date date;

                        boolean hasArtist = false;
                        boolean hasAlbum = false;
                        boolean hasDate = false;

                        if (artist != null && artist.length() > 0)
                        {
                            hasArtist = true;
                        }

                        if (album != null && album.length() > 0)
                        {
                            hasAlbum = true;
                        }

                        if (dateStr != null && dateStr.length() > 0)
                        {
                            hasDate = true;
                        }

                        if (hasArtist || hasAlbum || hasDate)
                        {
                            String details = trackText + " (";

                            if (hasArtist)
                            {
                                details += artist;

                                if (hasAlbum)
                                {
                                    details += ", " + album;
                                }

                                if (hasDate)
                                {
                                    date = DateParser.parse(dateStr);
                                    if (date != null)
                                    {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                details += album;

                                if (hasDate)
                                {
                                    date = DateParser.parse(dateStr);
                                    if (date != null)
                                    {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                date = DateParser.parse(dateStr);
                                if (date != null)
                                {
                                    details += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            trackText = details + ")";
                        }

                        subject = trackText + " " + currentTrack.uri;
                    }

                    title = subject;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The final text is the listening_to string formatted with the built title.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters: resolve the playlist and show the track, read the play mode, bind both
     * services, register the receivers, then refresh the seek bar. Until the bind callbacks run,
     * the service-dependent parts of showTrack find nothing and are redone by the callbacks.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null)
        {
            playlist = Podcast_1586211270_427ed34677_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();

                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made on the preferences screen takes effect on return.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with a START intent for player type 2;
        // BIND_AUTO_CREATE creates it when needed, and it is started only once something is
        // played.
        if (!audioServiceConnected && !audioBindPending)
        {
            audioBindPending = true;

            Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. When already connected, the cache files are
        // applied again, as the connection callback would do.
        if (!cacheServiceConnected && !cacheBindPending)
        {
            cacheBindPending = true;

            Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceConnected)
        {
            if (cacheService != null)
            {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeCacheFile("Podcast_1586211270_427ed34677_cache.dat");
            }
        }

        // Each receiver is registered only when its field is null, which onStop restores, so a
        // start never registers twice.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("winston.churchill.quotes.dubapps.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("winston.churchill.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("winston.churchill.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("winston.churchill.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("winston.churchill.quotes.dubapps.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR");
            filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Runs against whatever is bound now; with no service yet it does nothing and the
        // connection callback refreshes later.
        updateSeekBar();
    }

    /**
     * True only for a non-empty name equal to the shown track's URL.
     */
    private boolean isCurrentFile(String file)
    {
        return (file != null && file.length() > 0 && file.equals(getCurrentUrl()));
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Handles cache broadcasts; apart from LOADED, each acts only when the URI extra equals the
     * shown track's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // A loaded cache file matters only when it is the shared file or this podcast's own
            // file.
            if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FILENAME");

                // See if the cache file that just loaded is one
                // of the two that we're interested in.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1586211270_427ed34677_cache.dat")))
                {
                    updateDownloadMenuItems();
                }
            }
            else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    updateDownloadMenuItems();
                }
            }
            else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A finished download, or a file already in the cache, hides the bar and shows
                // DOWNLOADED; the service's position is stored with the status unless it reports
                // -1.
                String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    hideDownloadProgress();

                    updateDownloadMenuItems();

                    updateStatusText(CacheState.DOWNLOADED);

                    if (cacheService != null && playlist != null)
                    {
                        if (audioService != null)
                        {
                            int seekPosition = audioService.getPosition();

                            if (seekPosition != -1)
                            {
                                cacheService.setProgressAndStatus(uri, seekPosition, CacheState.DOWNLOADED);
                            }
                            else
                            {
                                cacheService.setStatus(uri, CacheState.DOWNLOADED);
                            }
                        }
                        else
                        {
                            cacheService.setStatus(uri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    // Shows the deleted message at once and replaces it 4.5 seconds later with the
                    // playing, paused or cache status, then refreshes the download items.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Replace the "deleted" message with the current status.

                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        updateStatusText(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        updateStatusText(CacheState.PAUSED);
                                    }
                                    else
                                    {
                                        if (cacheService != null)
                                        {
                                            updateStatusText(cacheService.getStatus(getCurrentUrl()));
                                        }
                                    }
                                }
                                else
                                {
                                    if (cacheService != null)
                                    {
                                        updateStatusText(cacheService.getStatus(getCurrentUrl()));
                                    }
                                }

                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }

                    Toast.makeText(Podcast_1586211270_427ed34677_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");

                // Shows CANCELLED and refreshes the download items for the shown track.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    updateStatusText(CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    // A non-empty error message is shown inside the error_message text; otherwise
                    // the generic ERROR label is shown.
                    String message = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");

                    if (message != null && message.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        updateStatusText(CacheState.ERROR);
                    }

                    updateDownloadMenuItems();
                }
            }
            else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Uses the FILE extra rather than FROM_URI, and returns early for any other file.
                String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FILE");

                if (uri == null || uri.length() == 0 || !uri.equals(getCurrentUrl()))
                {
                    return;
                }

                String statusStr = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.STATUS");

                if (statusStr != null)
                {
                    // STATUS must name a CacheState constant; valueOf throws for any other string.
                    CacheState status = CacheState.valueOf(statusStr);

                    updateStatusText(status);
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts for the shown track's URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("winston.churchill.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    long progressBytes = intent.getLongExtra("winston.churchill.quotes.dubapps.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("winston.churchill.quotes.dubapps.extra.TOTAL_BYTES", 0L);

                    // With a known total, the status reads progress of total and the bar uses
                    // toProgressUnits for both values, hiding once progress reaches the maximum.
                    // With an unknown total of 0, only the bytes so far are shown and the bar is
                    // left as it was.
                    if (totalBytes > 0)
                    {
                        setStatusMessage(
                                FormatUtils.formatProgress(
                                        context,
                                        progressBytes,
                                        totalBytes,
                                        context.getString(R.string.downloading_x_of_y_bytesize)
                                )
                        );

                        int progress = FormatUtils.toProgressUnits(progressBytes);
                        int max = FormatUtils.toProgressUnits(totalBytes);

                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);

                            if (progress < max)
                            {
                                downloadProgress.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                downloadProgress.setVisibility(View.GONE);
                            }
                        }
                    }
                    else
                    {
                        setStatusMessage(
                                FormatUtils.formatSize(
                                        context,
                                        progressBytes,
                                        context.getString(R.string.downloading_x_bytesize)
                                )
                        );
                    }

                    updateDownloadMenuItems();
                }
            }
            else if ("winston.churchill.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    updateStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("winston.churchill.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl()))
                {
                    String message = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");

                    if (message != null && message.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        updateStatusText(CacheState.ERROR);
                    }

                    // Error and cancel both hide the progress bar and refresh the download items.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and rebuilds the menu only when one
     * changed; without a cache service or playlist it hides any visible item. Cancel here shows
     * only during an active download, not while queued.
     */
    private void updateDownloadMenuItems()
    {
        if (cacheService != null && playlist != null)
        {
            String url = getCurrentUrl();

            AudioItem currentItem = playlist.getItem(trackIndex);

            boolean downloadable = currentItem != null && currentItem.isDownloadable() && !cacheService.isDownloaded(url);

            boolean invalidateOptionsMenu = false;

            if (downloadItem != null)
            {
                boolean visible = downloadable && canDownload(url);

                if (downloadItem.isVisible() != visible)
                {
                    downloadItem.setVisible(visible);
                    invalidateOptionsMenu = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean visible = downloadable && isDownloading(url);

                if (cancelDownloadItem.isVisible() != visible)
                {
                    cancelDownloadItem.setVisible(visible);
                    invalidateOptionsMenu = true;
                }
            }

            if (deleteItem != null)
            {
                boolean visible = currentItem != null && currentItem.isDownloadable() && cacheService.isDownloaded(url);

                if (deleteItem.isVisible() != visible)
                {
                    deleteItem.setVisible(visible);
                    invalidateOptionsMenu = true;
                }
            }

            if (invalidateOptionsMenu)
            {
                supportInvalidateOptionsMenu();
            }
        }
        else
        {
            boolean invalidateOptionsMenu = false;

            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }

            if (invalidateOptionsMenu)
            {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Writes free text, such as buffering, progress or error messages, to the same status line as
     * updateStatusText.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    /**
     * Hides the download bar, looking it up once if needed.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A stored progress of 0 or less leaves the bar untouched, so it keeps whatever it showed
     * before.
     */
    private void restoreSavedPosition(String uri)
    {
        if (cacheService != null)
        {
            int progress = cacheService.getProgress(uri);

            if (progress > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(progress);
                setCurrentTimeText(FormatUtils.formatTime(progress));
            }
        }
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheState getCacheState(String uri)
    {
        if (cacheService != null)
        {
            return cacheService.getStatus(uri);
        }

        return CacheState.NONE;
    }

    /**
     * Compares the shown index with the playlist's own current index, not the service's index.
     */
    private boolean isCurrentTrack()
    {
        if (playlist != null && playlist.getCurrentIndex() == this.trackIndex)
        {
            return true;
        }

        return false;
    }

    /**
     * Queued counts as well as downloading, so Cancel can be offered before a download has begun.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if (cacheService == null)
        {
            return false;
        }

        CacheState fileState = cacheService.getStatus(uri);
        return (fileState == CacheState.QUEUED || fileState == CacheState.DOWNLOADING);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1586211270_427ed34677_activity_title);
    }

    /**
     * A new launch intent replaces the playlist only when the manager has one, then shows
     * TRACK_INDEX when present; a missing index keeps the current track.
     */
    @Override
    public void onNewIntent(Intent newIntent)
    {
        if (newIntent != null)
        {
            setIntent(newIntent);

            Playlist currentPlaylist = Podcast_1586211270_427ed34677_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
            {
                playlist = currentPlaylist;
            }

            int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * The cache is saved before unbinding because the call needs the service reference that is
     * cleared below. Unbinding also runs for a bind still pending, so no binding outlives the
     * stop.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        AudioCacheService.saveCacheIfChanged(this, cacheService);

        if (audioServiceConnected || audioBindPending)
        {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheBindPending)
        {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindPending = false;
            cacheService = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped so they are found again on the next start, and the progress
        // loop ends at its next tick.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * -1 means no swatch: backgrounds stay as they are, but the tint is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantSwatchColor, int tint)
    {
        if (vibrantSwatchColor != -1)
        {
            swatchColor = vibrantSwatchColor;

            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null)
            {
                view.setBackgroundColor(swatchColor);
            }

            view = (LinearLayout)findViewById(R.id.episode_header);
            if (view != null)
            {
                view.setBackgroundColor(swatchColor);
            }
        }

        applyTintColor(tint);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves the shown track index so onCreate can restore it after the activity is recreated.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
}
