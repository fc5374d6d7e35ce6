/*
 * Runs a single MediaPlayer over the held Playlist, driven by start intents through onStartCommand
 * or by the bound instance's public methods. A PLAY for a playlist id the service does not hold,
 * or holds but has marked outdated, is parked in the pending fields while the owning manager loads
 * it. The static onPlaylistLoaded hook then resumes that request on the main thread. load() builds
 * a fresh player per track, onPrepared starts it, and onCompletion advances the playlist and loads
 * the next. Every state change passes through setState, which drives the foreground notification
 * and the STATE_CHANGED broadcast. The service stops itself once it is Stopped, has no bound
 * clients and has no pending request.
 */
package winston.churchill.quotes.dubapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays one Playlist at a time for the podcast screens and the audio player, in the foreground.
 * Clients bind to it (ServiceBinder) and start it with the actions below; it reports through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "winston.churchill.quotes.dubapps.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final int NOTIFICATION_ID = 0x5A01;
    static final String CHANNEL_ID = "audio_player";
    /**
     * positionTicker reposts itself at this interval for as long as the state stays Playing.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running instance, for the managers' static hooks. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** 2 = podcast screens, 0 = audio player; echoed in STATE_CHANGED. */
    public int playerType;
    /** The index of the loaded track in getPlaylist(); -1 when none. */
    public int trackIndex = -1;

    private Playlist playlist;
    /**
     * Set by onPlaylistExpanded so that handlePlay reloads even when the ids match. Adopting a
     * playlist clears it.
     */
    private boolean playlistOutdated;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer. It guards every call that needs a prepared
     * player: position, duration, seeking and pausing.
     */
    private boolean prepared;
    /**
     * True when the data source is the uri itself rather than an asset or a cached file. It
     * selects STREAMING over PLAYING in the cache status.
     */
    private boolean streaming;
    /**
     * A seek in milliseconds that onPrepared applies and then resets to 0.
     */
    private int startPosition;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Only while this is true are cached files used for playback and cache progress reported.
     */
    private boolean active;
    /**
     * Counted up on bind and rebind and down on unbind, never below 0. stopIfIdle needs it to be
     * 0.
     */
    private int boundClients;

    /**
     * Non-null while a PLAY waits for the manager to load this id. While set, it keeps the service
     * from stopping and gives the notification pendingTitle.
     */
    private String pendingId;
    private int pendingIndex;
    private int pendingSeek;
    private String pendingTitle;
    private BroadcastReceiver pendingReceiver;

    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private WifiManager.WifiLock wifiLock;

    /**
     * Reposts itself only while Playing, so the chain ends by itself on any other state. setState
     * removes a queued run before posting, so only one chain is ever active.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static hooks reach this instance without the reference keeping it from being
        // collected.
        running = new WeakReference<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The main looper makes the hook runnables and the ticker run on the same thread as the
        // client API, so they touch the fields in turn.
        handler = new Handler(Looper.getMainLooper());
        // Android O and later require the channel before startForeground can show the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The ticker is removed and the player released before the pending receiver is
        // unregistered and the cache binding dropped.
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        dropPending();
        if (cacheConnection != null) {
            unbindService(cacheConnection);
            cacheConnection = null;
            cacheService = null;
        }
        stopForeground(true);
        // Cleared only if it still points here, so a newer instance created in the meantime stays
        // reachable.
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    /** Binding never acts on the intent's action: clients also bind with PLAY intents. */
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets its own ServiceBinder around this instance; the count feeds stopIfIdle.
        boundClients++;
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        boundClients++;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boundClients = Math.max(0, boundClients - 1);
        stopIfIdle();
        // Returning true makes later binds arrive through onRebind, which keeps boundClients in
        // step.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // The player type changes only when the extra is present; other commands keep the last
        // value.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // The pending request is dropped first; otherwise stopIfIdle below would keep the
            // service alive.
            dropPending();
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // PREVIOUS and NEXT are ignored without a playlist. They load whatever index the
            // playlist moves to, from position 0.
            playlist.previous();
            load(playlist.getCurrentIndex(), 0);
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            load(playlist.getCurrentIndex(), 0);
        }
        // Runs after every command. For example, a PAUSE arriving while Stopped with no clients
        // ends the service.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    // Hooks for the playlist managers (called on their worker threads)

    /** After a fresh LOAD: completes a pending PLAY for this playlist's id. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Called on a manager's worker thread, so the work is posted to the main-thread handler.
        final AudioService service = running.get();
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a load whose id matches the waiting request resumes it; other loads are
                // ignored. setPlaylist may stop the current track when the id differs, and play
                // then starts the requested index and seek.
                if (service.pendingId != null && service.pendingId.equals(loaded.id)) {
                    int index = service.pendingIndex;
                    int seek = service.pendingSeek;
                    service.dropPending();
                    service.setPlaylist(loaded);
                    service.playlistOutdated = false;
                    service.play(index, seek);
                }
            }
        });
    }

    /** After EXPAND: a held playlist with the expanded one's id is outdated, so the next PLAY reloads it. */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = running.get();
        if (service == null || expanded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only flags the playlist; the held instance keeps playing until the next PLAY
                // with its id.
                if (service.playlist != null && service.playlist.id != null && service.playlist.id.equals(expanded.id)) {
                    service.playlistOutdated = true;
                }
            }
        });
    }

    // Client API (main thread)

    public int getPlayerType() {
        return playerType;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Adopts the caller's instance. A different id stops the current track; it never plays. */
    public void setPlaylist(Playlist newPlaylist) {
        // Passing the held instance again changes nothing, and playlistOutdated stays as it is.
        if (newPlaylist == playlist) {
            return;
        }
        if (playlist != null && !playlist.isSamePlaylist(newPlaylist)) {
            stop();
        }
        playlist = newPlaylist;
        playlistOutdated = false;
        // trackIndex follows the new playlist's current index even though no track from it is
        // loaded yet.
        trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
    }

    /** AudioItem.empty() when no track is loaded: the episode screens read its uri unchecked. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        // While a requested playlist loads, the state is Preparing but currentItem is null, so
        // this reports true.
        return state == PlaybackState.Stopped || currentItem == null;
    }

    public boolean isStreaming() {
        return isTrackLoaded() && streaming;
    }

    public boolean isPlayingFromFile() {
        return isTrackLoaded() && !streaming;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isTrackLoaded() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public int getPosition() {
        // -1 while Preparing or after a stop, when no prepared player exists.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Seeks at once when prepared, otherwise from the next prepare on. */
    public void seekTo(int ms) {
        if (prepared) {
            // Reports the new progress to the cache without changing its status.
            player.seekTo(ms);
            updateCache(null, ms);
        } else {
            startPosition = ms;
        }
        // The requested position is broadcast even before prepare, so listeners see the pending
        // seek.
        broadcastPosition(ms);
    }

    /** true from the podcast screens: the loaded track is kept in step with AudioCacheService. */
    public void setActive(boolean active) {
        this.active = active;
        // The cache service is started and bound only once. setActive(false) keeps the binding and
        // only turns off cache use through the flag.
        if (active && cacheConnection == null) {
            Intent intent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(intent);
            cacheConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // cacheService stays null until this callback arrives; load and updateCache
                    // check for it.
                    cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheService = null;
                }
            };
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The loaded track's title (its uri when the title is empty), or R.string.no_track. */
    public String getNowPlayingText() {
        if (!isTrackLoaded()) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the uri.
        return currentItem.title == null || currentItem.title.isEmpty() ? currentItem.uri : currentItem.title;
    }

    /**
     * These getters expose the action strings so clients can build start intents for this service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // Playback

    private void handlePlay(Intent intent) {
        // Without the extra, the playlist's current index is used, or -1, which play turns into
        // the first track in play order.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Reloads when an id is given and either nothing is held, the id differs, or the held one
        // is outdated. Without an id, the held playlist is used whatever it is.
        if (id != null && (playlist == null || !id.equals(playlist.id) || playlistOutdated)) {
            requestPlaylist(intent, id, index, seek);
        } else if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
        } else {
            play(index, seek);
        }
    }

    /** Keeps the request and asks the owning manager to load the playlist (see onPlaylistLoaded). */
    private void requestPlaylist(Intent intent, String id, int index, int seek) {
        // Any earlier request and the current track end before the new request starts; stop
        // broadcasts Stopped.
        dropPending();
        stop();
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a load intent nothing is left pending, the state stays Stopped and an error is
        // broadcast.
        if (loadIntent == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        pendingId = id;
        pendingIndex = index;
        pendingSeek = seek;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        // Without a prefix no failure receiver is registered, so the request waits until a
        // matching load arrives or a STOP.
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            // Intent filters match only if they list every category of the broadcast, so this
            // accepts manager broadcasts that carry DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    // Ignores broadcasts once no request is pending. It then stops the waiting
                    // state and may let the service stop.
                    if (pendingId != null) {
                        dropPending();
                        setState(PlaybackState.Stopped);
                        broadcastError(getString(R.string.error_no_playlist));
                        stopIfIdle();
                    }
                }
            };
            broadcastManager.registerReceiver(pendingReceiver, filter);
        }
        // Preparing with no currentItem puts the notification in the foreground, titled with
        // pendingTitle.
        setState(PlaybackState.Preparing);
        try {
            // The manager loads the playlist asynchronously, and the result comes back through
            // onPlaylistLoaded.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            dropPending();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void dropPending() {
        // pendingIndex and pendingSeek are left as they are; they only mean something while
        // pendingId is set.
        pendingId = null;
        pendingTitle = null;
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    /**
     * Plays that index: resumes the loaded track when it is the same item, otherwise loads it. An
     * invalid index starts from the first track in play order.
     */
    private void play(int index, int seek) {
        // For example, for index -1 the playlist is reset to -1 and next(MANUAL) picks its first
        // track for the current shuffle mode.
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        // When the same uri is already loaded, no new player is built. The seek applies only if
        // above 0, and playback resumes only from Paused with a prepared player; a track still
        // Preparing is started by onPrepared.
        if (item != null && isTrackLoaded() && item.isSameItem(currentItem)) {
            playlist.setCurrentIndex(index);
            trackIndex = index;
            if (seek > 0) {
                seekTo(seek);
            }
            if (state == PlaybackState.Paused && prepared) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        load(index, seek);
    }

    /** Stops the current track and prepares the given one; -1 (or no item) means Stopped. */
    private void load(int index, int seek) {
        if (prepared) {
            // Saves the outgoing track's position as STOPPED before its player is released.
            updateCache(CacheItem.CacheState.STOPPED, player.getCurrentPosition());
        }
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // With no item, such as past the end of the playlist, trackIndex is taken from the
            // playlist and the state becomes Stopped.
            trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        // Read back from the playlist rather than copied from index.
        trackIndex = playlist.getCurrentIndex();
        currentItem = item;
        startPosition = seek;
        player = new MediaPlayer();
        // The stream type is set before any data source and before prepare.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                streaming = false;
                // The asset path is folder/uri, or the uri alone when folder is null or empty; for
                // example, folder "talks" and uri "a.mp3" open "talks/a.mp3".
                String folder = playlist.folder == null ? "" : playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (!item.isStream() && active && cacheService != null && cacheService.isDownloaded(item.uri)) {
                streaming = false;
                player.setDataSource(cacheService.getFilePath(item.uri));
            } else {
                // Network playback holds a partial wake lock through the player and a Wi-Fi lock,
                // which releasePlayer drops.
                streaming = true;
                player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
                acquireWifiLock();
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stop();
            broadcastError(getString(R.string.audio_error_playing));
            return;
        }
        // Preparing and the track broadcasts go out before prepareAsync; the outcome arrives in
        // onPrepared or onError.
        setState(PlaybackState.Preparing);
        broadcastTrack();
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        player.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist advances as its repeat and shuffle modes say. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The finished track's progress is reset to 0. Releasing first makes prepared false, so
        // load does not overwrite that with the end position.
        updateCache(CacheItem.CacheState.STOPPED, 0);
        releasePlayer();
        // The playlist picks the next index by its repeat and shuffle modes; if it yields no item,
        // load ends in Stopped.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        load(playlist.getCurrentIndex(), 0);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcastError(getString(R.string.audio_error_playing));
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void pause() {
        // A pause while Preparing or Paused is ignored.
        if (state == PlaybackState.Playing && prepared) {
            player.pause();
            updateCache(CacheItem.CacheState.PAUSED, player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (prepared) {
            updateCache(CacheItem.CacheState.STOPPED, player.getCurrentPosition());
        }
        releasePlayer();
        // Clearing currentItem makes isTrackLoaded false and getCurrentItem return
        // AudioItem.empty().
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        // The lock is released but kept for reuse by acquireWifiLock.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void acquireWifiLock() {
        if (wifiLock == null) {
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
        }
        // The isHeld check keeps it to one acquisition, matching the single release in
        // releasePlayer.
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    private void stopIfIdle() {
        // All three conditions must hold; a pending request or any bound client keeps the service
        // alive.
        if (state == PlaybackState.Stopped && boundClients == 0 && pendingId == null) {
            stopSelf();
        }
    }

    /** Keeps AudioCacheService in step with the loaded remote track while active. */
    private void updateCache(CacheItem.CacheState status, int progress) {
        if (active && cacheService != null && currentItem != null && currentItem.isDownloadable()) {
            // A progress of -1, as setState passes, updates the status only.
            if (progress >= 0) {
                cacheService.setProgress(currentItem.uri, progress);
            }
            if (status != null) {
                cacheService.setStatus(currentItem.uri, status);
            }
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (newState == PlaybackState.Playing) {
            updateCache(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING, -1);
            handler.removeCallbacks(positionTicker);
            handler.post(positionTicker);
        }
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            // Preparing and Playing run in the foreground. Paused leaves the foreground but
            // reposts the notification with a play action. Stopped removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
        // Each change is broadcast with the state name, the player type and, when loaded, the
        // current item.
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // While a request is pending no track is loaded, so the pending title is shown instead of
        // no_track.
        String title = pendingId != null && pendingTitle != null ? pendingTitle : getNowPlayingText();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setOngoing(state == PlaybackState.Playing || state == PlaybackState.Preparing);
        if (state == PlaybackState.Playing) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause), serviceIntent(ACTION_PAUSE));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_notification_play), serviceIntent(ACTION_PLAY));
        }
        builder.addAction(android.R.drawable.ic_delete, getString(R.string.audio_notification_stop), serviceIntent(ACTION_STOP));
        if (playlist != null) {
            Intent open = new Intent();
            // activityId is a class name relative to PREFIX.
            open.setClassName(this, PREFIX + playlist.activityId);
            open.putExtra("fromNotification", true);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        // The action's hash gives each action its own request code.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries DEFAULT, so receiver filters must list that category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastTrack() {
        Intent track = broadcast(BROADCAST_TRACK_CHANGED);
        // The track index and the now-playing text are sent as two separate broadcasts.
        track.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        broadcastManager.sendBroadcast(track);
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);
    }

    private void broadcastPosition(int position) {
        Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        // The uri lets listeners match the position to an episode; it is null when no item is
        // loaded.
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : null);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
