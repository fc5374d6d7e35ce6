/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar,
 * elapsed and total time, a download status line and download, delete and share menus. onStart
 * picks the playlist and the track, binds to AudioService and AudioCacheService, and registers
 * three local broadcast receivers; onStop saves the cache, unbinds and unregisters them all, and
 * drops the cached views. The two service connections reconcile this screen's playlist with the
 * one the service holds and restore the saved seek position. The receivers then keep the buttons,
 * seek bar, status text and menu visibility in step with playback, position and download events.
 * Actions reach the services through direct calls when bound and through startService intents
 * otherwise.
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

/**
 * Activity to display the detail view for Podcast31696.
 */
public class Podcast31696_Episode extends AndromoActivity {
  /**
   * Stays -1 until onCreate resolves it once through AppHelper; displayTrack passes it on to build
   * the app name for the analytics event.
   */
  int themeIndex = -1;

  /**
   * Index of track in playlist that this activity will display.
   */
  private int trackIndex = -1;

  /**
   * Read only in onCreateOptionsMenu: true pins the share item to the toolbar with the share icon,
   * false removes the item from the menu.
   */
  private boolean showShareOption = true;

  /**
   * Default used by the play button and the "play" context item. onStart replaces it with the
   * user's preference each time the screen starts. The "stream" context item ignores it and always
   * passes STREAM.
   */
  private PlayMode playMode = PlayMode.STREAM;

  /**
   * Created while the activity is being built, so its posts run on that thread. Its only use is
   * the delayed status refresh after a cached file is deleted.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Shared by all instances. It gates the download items in the context menu and all three
   * download items in onPrepareOptionsMenu.
   */
  private static boolean downloadsEnabled = true;

  /**
   * One checker for all instances; isParentReachable asks it whether the parent screen can be
   * reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Episode list for this screen. When the audio service already holds the same playlist, this
   * field is pointed at the service's instance, so the current index and state read here are the
   * service's own.
   */
  private Playlist playlist;
  private MenuItem goToCurrentTrackItem;
  /**
   * Captured in onCreateOptionsMenu and null until the menu has been inflated, so every updater
   * checks for null before touching them.
   */
  private MenuItem downloadMenuItem;private MenuItem cancelDownloadMenuItem;private MenuItem deleteMenuItem;
  /**
   * Found lazily through findViewById, both by the download progress handler and by
   * hideDownloadProgress.
   */
  private ProgressBar downloadProgress;
  /**
   * The seek bar works in milliseconds: displayTrack sets its max to the item duration times 1000,
   * and setupProgress sets it to the service's duration. onStop clears the field, so it is looked
   * up again afterwards.
   */
  private SeekBar seekBar;private TextView currentTimeView;private TextView totalTimeView;
  /**
   * Shared by updateStatusText, which shows labels for cache states, and setStatusMessage, which
   * shows free text. onStop clears it.
   */
  private TextView statusTextView;
  /**
   * Play button.
   */
  private ImageButton playButton;
  /**
   * Pause button.
   */
  private ImageButton pauseButton;
  /**
   * View containing play and pause buttons.
   */
  private View buttonsView;
  /**
   * Handles play/pause button.
   */
  private Podcast31696_Episode.PlayClickListener playClickListener = new Podcast31696_Episode.PlayClickListener();
  /**
   * The buttons container switches between this listener and playClickListener in
   * updatePlayPauseButtons, so a tap on it toggles playback.
   */
  private Podcast31696_Episode.PauseClickListener pauseClickListener = new Podcast31696_Episode.PauseClickListener();
  /**
   * Reference to the audio service.
   */
  private AudioService audioService;
  /**
   * Connection between this activity and the audio service.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    // Runs once bindService succeeds. The binder is expected to be a ServiceBinder; if its
    // reference no longer yields a service, the method returns without marking the service bound.
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      if (audioService == null) {
        return;
      }
      // The flag is set before setupProgress runs, so later calls to startAudioService only
      // refresh progress and do not bind a second time.
      serviceBound = true;

      // Now that the service is known, the seek bar can show the service's position when it is on
      // this track, or the cached position otherwise.
      setupProgress();

      // Three cases. If the service holds no tracks, it takes ours. If it holds the same playlist,
      // we adopt its instance. If it holds another list, ours replaces it only while that list is
      // idle. For example, with another podcast still Paused, the service keeps its list and its
      // paused track.
      if (playlist != null) {

        // Adjust the playlist
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // The service takes this playlist and is tagged with player type 2, the same value this
          // screen sends in its PLAYER_TYPE extras and checks in incoming broadcasts.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          // Adopting the service's instance means later reads of getCurrentIndex and
          // getCurrentItem see the track the service is actually on.
          playlist = servicePlaylist;
        } else {
          // Only an idle list is replaced, so audio that is preparing, playing or paused for
          // another screen keeps going.
          if (servicePlaylist.state != AudioService.PlaybackState.Preparing
              && servicePlaylist.state != AudioService.PlaybackState.Playing
              && servicePlaylist.state != AudioService.PlaybackState.Paused) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
        }
        // The menus depend on the service's playlist, for example the "go to current track" item,
        // so they are rebuilt now that the service is known.
        supportInvalidateOptionsMenu();
        // Service is paused on this activity's track
        if (audioService != null && playlist.getCurrentIndex() == trackIndex
            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          // When the service is paused on the very item this screen shows, blinking is stopped so
          // the elapsed time stays on screen.
          AudioItem currentServiceItem = playlist.getCurrentItem();
          if (currentServiceItem != null && currentServiceItem.isSameItem(audioService.getCurrentItem())) {
            stopBlink();
          }
        }
      } else {
        // Without a playlist of its own, for instance after the process was recreated, the screen
        // adopts the service's playlist. It does so only when the player type is 2 and the
        // playlist names this activity class, or the class name contains its activity id, and then
        // shows the service's current track.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
          String currentClass = Podcast31696_Episode.this.getClass().getName();
          if (currentClass.equals(servicePlaylist.activityClassName) || currentClass.contains(servicePlaylist.activityId)) {
            playlist = servicePlaylist;
            displayTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Clearing the reference makes every later service call in this class fall back to its "no
      // service" path.
      serviceBound = false;
      audioService = null;
    }
  };
  /**
   * True when service has requested bind. Bind is only requested when it has been verified that service is not
   * currently bound.
   */
  private boolean audioBindRequested;
  /**
   * True when connection to service provides access to a bound service.
   */
  private boolean serviceBound;
  /**
   * Reference to the audio cache service.
   */
  private AudioCacheService audioCacheService;
  /**
   * Connection between this activity and the audio cache service.
   */
  private ServiceConnection audioCacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The bound flag is set even when the reference comes back null, and in that case nothing
      // else is done.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      audioCacheBound = true;

      if (audioCacheService == null) {
        return;
      }
      // Selects the shared cache file and merges the per-podcast cache file into it. onStart
      // repeats these two calls when the service is already bound, so both paths leave the same
      // cache loaded.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeCacheFile("Podcast31696_cache.dat");

      if (playlist != null) {
        // With a playlist in place, the status line and the menus are brought up to date for the
        // shown item.
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          String uri = item.uri;
          updateCacheStatus(uri);
          // When the audio service is on this track, setupProgress has already shown its live
          // position, and the cached value would overwrite it.
          boolean isServiceTrack = (audioService != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
          if (!isServiceTrack) {
            // If this activity's track matches service's track, progress is already set.
            // Otherwise restore the cached progress.
            restoreCachedProgress(uri);
          }
        }
        updateMenuItems();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      audioCacheBound = false;
      audioCacheService = null;
    }
  };
  /**
   * Set only from onToolbarSwatchReady, and then used as the background of the controls bar and
   * the header.
   */
  private int toolbarColor;
  /**
   * True when cache service has requested bind. Bind is only requested when it has been verified that service is not
   * currently bound.
   */
  private boolean audioCacheBindRequested;

  /**
   * Initial tint for the buttons and text. applyColors replaces it, either with the toolbar
   * theme's primary text color or with the color that arrives with the swatch.
   */
  private int textColor = 0xdfffffff;

  /**
   * True when connection to the cache service provides access to a bound service.
   */
  private boolean audioCacheBound;
  /**
   * Local broadcast manager.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Receives messages when the state of the audio service changes.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Receives messages when the state of the file downloader service changes.
   */
  private Podcast31696_Episode.FileDownloaderReceiver fileDownloaderReceiver;
  /**
   * Receives messages when the state of the audio cache service changes.
   */
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Controls blinking of current time text when audio is paused.
   */
  private BlinkController blinkController = new BlinkController(new Runnable() {
    // Each run flips the time label. Starting with timeVisible false, the first run hides the
    // label and sets the flag, the next run shows it again, and so on, which makes the time blink.
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });
  /**
   * Phase of the blink runnable; read and flipped only there.
   */
  private boolean timeVisible;
  /**
   * Gets local broadcasts from the audio service about playback state, position, track changes and
   * errors, and maps them onto the buttons, seek bar, status line and blink.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.STATE");
        int playerType = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("winston.churchill.quotes.dubapps.extra.CURRENT_ITEM");
        // State changes are applied only when they concern this screen: player type 2, the
        // broadcast item equal to our playlist's current item, and that current index equal to the
        // shown track. In every other case the controls go back to a stopped look.
        if (playerType == 2 && playlist != null && currentItem != null
            && playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
          // stateName must be the name of a PlaybackState constant; Enum.valueOf throws for an
          // unknown name or null.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
          if (state == AudioService.PlaybackState.Playing) {
            setupProgress();
            startBlink();
            String uri = getCurrentUri();
            // A stored cache status wins over PLAYING. For example, a DOWNLOADED item shows
            // "downloaded" while playing, and PLAYING is used only when the cache reports NONE.
            CacheItem.CacheState newState = resolveCacheState(uri, CacheItem.CacheState.PLAYING);
            updateStatusText(newState);
          } else if (state == AudioService.PlaybackState.Paused) {
            // While paused the time stays steady; in the playing and stopped states the blink is
            // started.
            stopBlink();
            CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
            updateStatusText(newState);
          } else if (state == AudioService.PlaybackState.Stopped) {
            // On Stopped the bar goes back to 0 and the status falls back to STOPPED, which
            // updateStatusText shows as an empty line, unless the cache has a status for the item.
            resetSeekBar();
            startBlink();
            String uri = getCurrentUri();
            CacheItem.CacheState newState = resolveCacheState(uri, CacheItem.CacheState.STOPPED);
            updateStatusText(newState);
          } else if (state == AudioService.PlaybackState.Preparing) {
            // A downloadable item that is not yet in the cache must be streamed, so Preparing is
            // shown as buffering. Downloaded or non-downloadable items keep their previous text.
            startBlink();
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null && item.isDownloadable()) {
                // Assume we're buffering
                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                  setStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }
          if (state == AudioService.PlaybackState.Playing) {
            // Once playback is running, the "go to current track" item may need to appear or
            // disappear.
            updateGoToTrackItem();
          }
        } else {
          // This broadcast is about another player or another track, so this screen shows itself
          // as not playing.
          resetSeekBar();
          updatePlayPauseButtons(false);
          startBlink();
        }
      } else if ("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates carry the file URI. Only updates for the shown item move the bar, and
        // the position is also stored in the cache so reopening the episode resumes from it.
        String filename = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FILE");
        if (isCurrentFile(filename)) {
          int position = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.SEEK_POSITION", 0);
          // getSeekBar looks the view up when the field was cleared in onStop, which is why the
          // field, not the return value, is used on the next line.
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTime(FormatUtils.formatTime(position));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(filename, position);
          }
        }
      } else if ("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Now playing text is not shown here.
      } else if ("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
        // Follows the service when it moves to another track, for example at the end of an
        // episode, so the screen keeps showing what is playing.
        int newTrackIndex = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", -1);
        if (newTrackIndex != trackIndex) {
          displayTrack(newTrackIndex);
        }
      } else if ("winston.churchill.quotes.dubapps.broadcast.ERROR".equals(action)) {
        // The error is shown only while the audio service is bound.
        if (audioService != null) {
          updateStatusText(CacheItem.CacheState.ERROR);
        }
      }
    }
  }
  /**
   * Gets local broadcasts from the cache service about cache loading, download start and end,
   * deletion, cancelling, errors and status changes. Each branch first checks that the URI is the
   * shown item's URI before changing the screen.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FILENAME");
        // Only the two cache files chosen when the connection was made matter here; after either
        // loads, the download items can reflect its contents.
        if (filename != null && (filename.equals("audio_cache.dat")
            || filename.equals("Podcast31696_cache.dat"))) {
          updateMenuItems();
        }
      } else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          updateMenuItems();
        }
      } else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // A finished download and a file already in the cache are treated the same way: progress
        // hidden, menus refreshed, status DOWNLOADED.
        String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          hideDownloadProgress();
          updateMenuItems();
          updateStatusText(CacheItem.CacheState.DOWNLOADED);
          if (uri != null && audioCacheService != null && playlist != null) {
            // -1 marks "no audio service". In that case only the status is written; otherwise the
            // service's current position is stored with it, so playback can resume from there.
            int position = -1;
            if (audioService != null) {
              position = audioService.getPosition();
            }
            if (position != -1) {
              audioCacheService.setProgressAndStatus(uri, position, CacheItem.CacheState.DOWNLOADED);
            } else {
              audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            }
          }
        }
      } else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          // The "deleted" text is shown first and replaced after 4500 ms by the real state. The
          // order is playing, then paused, then the cache status, and the cache status is also
          // used when no audio service is bound.
          setStatusMessage(context.getString(R.string.status_deleted));
          if (uiHandler != null) {
            uiHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    updateStatusText(CacheItem.CacheState.PLAYING);
                  } else if (audioService.isPaused()) {
                    updateStatusText(CacheItem.CacheState.PAUSED);
                  } else if (audioCacheService != null) {
                    updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                  }
                } else if (audioCacheService != null) {
                  updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                }
                updateMenuItems();
              }
            }, 4500);
          }
          Toast.makeText(Podcast31696_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      } else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          updateStatusText(CacheItem.CacheState.CANCELLED);
          updateMenuItems();
        }
      } else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          // A non-empty message from the service is formatted into the error string; without one
          // the generic ERROR label is shown.
          String message = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, message));
          } else {
            updateStatusText(CacheItem.CacheState.ERROR);
          }
          updateMenuItems();
        }
      } else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // This action carries the URI under the FILE extra, not FROM_URI.
        String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FILE");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          String statusName = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.STATUS");
          if (statusName != null) {
            // statusName must name a CacheState constant, or valueOf throws.
            CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
            updateStatusText(state);
            updateMenuItems();
          }
        }
      }
    }
  }
  /**
   * Gets local broadcasts from the file downloader with byte progress, cancellation and errors for
   * the shown item's URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("winston.churchill.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          long progress = intent.getLongExtra("winston.churchill.quotes.dubapps.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("winston.churchill.quotes.dubapps.extra.TOTAL_BYTES", 0);
          // With a known total, the status reads "x of y" and the bar fills in progress units;
          // once progress reaches the total the bar is hidden. With total 0 (unknown size) only
          // the bytes received so far are shown, and the bar is left as it was.
          if (total > 0) {
            setStatusMessage(FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
            int progInt = FormatUtils.toProgressUnits(progress);
            int totalInt = FormatUtils.toProgressUnits(total);
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax(totalInt);
              downloadProgress.setProgress(progInt);
              if (progInt < totalInt) {
                downloadProgress.setVisibility(View.VISIBLE);
              } else {
                downloadProgress.setVisibility(View.GONE);
              }
            }
          } else {
            setStatusMessage(FormatUtils.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
          }
          updateMenuItems();
        }
      } else if ("winston.churchill.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          // Cancelling and failing both hide the progress bar and refresh the menus, so "download"
          // can be offered again.
          updateStatusText(CacheItem.CacheState.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      } else if ("winston.churchill.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          String message = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, message));
          } else {
            updateStatusText(CacheItem.CacheState.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }
  /**
   * Runnable callback to update seek bar position.
   */
  private Runnable progressUpdater = new Runnable() {
    // Polls the service while it is playing or paused. The bar moves only when the service is on
    // this screen's track. The runnable posts itself again every 1000 ms only while playing, so a
    // pause ends the loop until setupProgress starts it again.
    @Override
    public void run() {
      if (seekBar != null && audioService != null
          && (audioService.isPlaying() || audioService.isPaused())) {

        boolean isSamePlaylist = (playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean isCurrentAudioItem = (isSamePlaylist
            && audioService.trackIndex == trackIndex);
        if (isCurrentAudioItem) {
          int position = audioService.getPosition();
          // A zero or negative position shows as 0 with the literal "0:00", and the text is not
          // formatted.
          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTime(FormatUtils.formatTime(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000);
        }
      }
    }
  };

  /**
   * Looks the seek bar up when the field is null, because onStop clears it. Callers test the
   * return value and then use the field, which now holds the same view.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Returns the cache service's status for the URI unless that status is NONE or no cache service
   * is bound. In those cases it returns the fallback. For example, DOWNLOADED with fallback
   * PLAYING gives DOWNLOADED, and NONE gives PLAYING.
   */
  private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallbackState) {
    CacheItem.CacheState status = CacheItem.CacheState.NONE;
    if (audioCacheService != null) {
      status = audioCacheService.getStatus(uri);
    }
    if (status != CacheItem.CacheState.NONE) {
      return status;
    }
    return fallbackState;
  }

  /**
   * -1 means "derive the color from the toolbar theme". If the theme attribute resolves to 0, the
   * stored textColor stays as it was. Either way, the stored color then tints the play and pause
   * icons with SRC_IN and colors the time, status, track and date labels.
   */
  private void applyColors(int textColor) {
    if (textColor == -1) {
      int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this, themeId));
        this.textColor = textColor;
      }
    } else {
      this.textColor = textColor;
    }
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.textColor);
    }
    TextView cacheStatusView = (TextView) findViewById(R.id.status_text);
    if (cacheStatusView != null) {
      cacheStatusView.setTextColor(this.textColor);
    }
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(this.textColor);
    }

    TextView trackView = (TextView) findViewById(R.id.track_text);
    if (trackView != null) {
      trackView.setTextColor(this.textColor);
    }
    TextView dateView = (TextView) findViewById(R.id.date_text);
    if (dateView != null) {
      dateView.setTextColor(this.textColor);
    }
  }

  /**
   * startService keeps the service running after this screen unbinds. A bind is requested only
   * when none is active, so when the service is already bound the seek bar is just set up again.
   */
  private void startAudioService(Intent intent) {
    startService(intent);
    // If service is already bound, keep it (and don't queue a rebind request)
    if (!serviceBound) {
      audioBindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      setupProgress();
    }
  }

  /**
   * Adds the item only when no item with this id is in the menu yet, so one id never appears
   * twice.
   */
  private static void addMenuItemIfMissing(ContextMenu menu, int id, int labelResId) {
    if (menu.findItem(id) == null) {
      menu.add(Menu.NONE, id, Menu.NONE, labelResId);
    }
  }

  /**
   * STOPPED and READY clear the line. Every other state shows its label, including NONE and
   * PAUSED.
   */
  private void updateStatusText(CacheItem.CacheState status) {
    if (statusTextView == null) {
      statusTextView = (TextView) findViewById(R.id.status_text);
    }
    if (statusTextView != null) {
      if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
        statusTextView.setText("");
      } else {
        statusTextView.setText(status.getLabel(this));
      }
    }
  }

  /**
   * Starts the shown track and does nothing without a playlist or with an invalid index. Local or
   * unavailable items play at once. Downloadable items play from the cache when downloaded.
   * Otherwise they are streamed in STREAM mode, or downloaded with autoplay in any other mode.
   */
  private void startPlayback(PlayMode playMode) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      // The service gets this playlist before the PLAY intent arrives, so the TRACK_INDEX extra
      // refers to the right list.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        if (item.isLocal() || item.isUnavailable()) {
          Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(),
            AudioService.class);
          intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
          // Playback starts where the seek bar stands, and the same position is stored in the
          // cache, so a later cache restore agrees with it.
          int position = getSeekPosition();
          intent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", position);
          if (audioCacheService != null) {
            audioCacheService.setProgress(item.uri, position);
          }
          CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
          updateStatusText(status);
          startAudioService(intent);
        } else if (!item.isUnavailable() && item.isDownloadable()) {
          // Without the cache service it is not possible to tell whether the file is downloaded,
          // so the user gets a toast and nothing starts.
          if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache,
              Toast.LENGTH_LONG).show();
          } else if (audioCacheService.isDownloaded(item.uri)) {
            Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(),
              AudioService.class);
            intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", position);
            audioCacheService.setProgress(item.uri, position);
            // Shows PLAYING for a cached file, unless the service is still streaming this same
            // file, in which case STREAMING is shown.
            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
            if (audioService != null) {
              AudioItem currentItem = audioService.getCurrentItem();
              boolean isStreamingThis = isCurrentFile(currentItem.uri) && audioService.isStreaming();
              if (isStreamingThis) {
                status = CacheItem.CacheState.STREAMING;
              }
            }
            updateStatusText(status);
            startAudioService(intent);
          } else if (playMode == PlayMode.STREAM) {
            Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(),
              AudioService.class);
            intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", position);
            audioCacheService.setProgress(item.uri, position);
            // Shows STREAMING, unless the service is already playing this same file from local
            // storage, in which case PLAYING is shown.
            CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
            if (audioService != null) {
              AudioItem currentItem = audioService.getCurrentItem();
              boolean isPlayingThis = isCurrentFile(currentItem.uri) && audioService.isPlayingFromFile();
              if (isPlayingThis) {
                status = CacheItem.CacheState.PLAYING;
              }
            }
            updateStatusText(status);
            startAudioService(intent);
          } else {
            // Download mode queues a download with autoplay, and only if the item is not already
            // queued, downloading, downloaded or playing. The seek position is stored first so
            // autoplay resumes from it. The download also needs external storage to be available.
            if (isDownloadable(item.uri)) {
              String uri = item.uri;
              if (uri != null && uri.length() > 0) {
                if (!StorageUtils.isExternalStorageAvailable()) {
                  Toast.makeText(this, R.string.error_external_storage_not_available,
                    Toast.LENGTH_LONG).show();
                } else {
                  audioCacheService.setProgress(item.uri, getSeekPosition());
                  boolean started = audioCacheService.downloadAutoplay(uri, true);
                  if (!started) {
                    Toast.makeText(this, R.string.error_unable_to_start_download,
                      Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Exactly one of play and pause is visible. The container's click listener is swapped at the
   * same time, so a tap on the container does what the visible button shows.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Without the cache service it returns false. Otherwise it returns true for any status except
   * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for example NONE or CANCELLED.
   */
  private boolean isDownloadable(String uri) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState status = audioCacheService.getStatus(uri);
    return status != CacheItem.CacheState.QUEUED
      && status != CacheItem.CacheState.DOWNLOADING
      && status != CacheItem.CacheState.DOWNLOADED
      && status != CacheItem.CacheState.PLAYING;
  }

  /**
   * Does nothing without a playlist or when the index has no item. Otherwise it makes the index
   * the shown track and then fills every view from that item.
   */
  private void displayTrack(int indexToShow) {
    boolean hasPlaylist = (playlist != null);
    if (hasPlaylist) {
      AudioItem item = playlist.getItem(indexToShow);
      if (item != null) {
        trackIndex = indexToShow;
        String title = item.title;
        String description = item.description;

        String dateText = "";
        String publishDate = item.date;
        if (publishDate != null && publishDate.length() > 0) {
          // A parsed date is shown relative to now with minute resolution and abbreviated months.
          // A date that does not parse is shown exactly as received.
          Date date = DateParser.parse(publishDate);
          Date currentDate = new Date();
          if (date != null) {
            dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            dateText = publishDate;
          }
        }
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(title);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        // Shows a 1-based position: trackIndex 2 in a playlist of 10 gives x_of_y the arguments 3
        // and 10.
        if (trackIndex != -1 && playlist != null) {
          String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          if (trackView != null) {
            trackView.setText(trackText);
            trackView.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackView != null) {
            trackView.setVisibility(View.GONE);
          }
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
          if (dateView != null) {
            dateView.setText(dateText);
            dateView.setVisibility(View.VISIBLE);
          }
        } else {
          if (dateView != null) {
            dateView.setVisibility(View.GONE);
          }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
          // A missing description shows the no_description placeholder instead of an empty view.
          if (description == null) {
            description = getString(R.string.no_description);
          }
          descriptionView.setText(description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        String podcastArtist = "";
        if (podcastArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(podcastArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        // The status line, the progress bar and the seek position are reset for the new item. The
        // download bar stays visible only while this item is downloading.
        String uri = item.uri;
        updateCacheStatus(uri);

        CacheItem.CacheState currentStatus = getCacheState(uri);
        if (currentStatus != CacheItem.CacheState.DOWNLOADING) {
          hideDownloadProgress();
        }
        restoreCachedProgress(uri);

        int duration = item.duration;
        // The item gives its duration in seconds and the seek bar works in milliseconds, so 1800 s
        // gives a max of 1,800,000. With a non-positive duration the previous max and total time
        // stay in place.
        if (duration > 0) {
          setTotalTime(FormatUtils.formatSeconds(duration));
          if (getSeekBar() != null) {
            int duration_ms = duration * 1000;
            seekBar.setMax(duration_ms);
          }
        }
        updateGoToTrackItem();
        updateMenuItems();
        // A bound service then overrides the status and buttons with its own playback state.
        if (audioService != null) {
          syncWithService();
        }
        Analytics.trackEvent("Podcast (" + AppHelper.getAppName(this, themeIndex) + ")", "Show Track", title);
      }
    }
  }

  /**
   * True when the service holds the same playlist as this screen, whatever its playback state and
   * whichever track it is on.
   */
  private boolean isPlaylistPlaying() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean isDownloading(String uri) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState status = audioCacheService.getStatus(uri);
    return (status == CacheItem.CacheState.DOWNLOADING);
  }

  /**
   * Compares the playlist's current index with the shown track. It does not ask the service.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  /**
   * True only for QUEUED or DOWNLOADING; false when no cache service is bound.
   */
  private boolean isQueuedOrDownloading(String uri) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState status = audioCacheService.getStatus(uri);
    return status == CacheItem.CacheState.QUEUED
      || status == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * True when the service holds this playlist and sits on this track. It does not check whether
   * audio is playing, so callers add isPlaying or isPaused where they need it.
   */
  private boolean isPlayingCurrentTrack() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
  }

  /**
   * An empty or null name never counts, so when no item is shown (current URI empty) no broadcast
   * matches.
   */
  private boolean isCurrentFile(String filename) {
    return (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()));
  }

  /**
   * Same as resolveCacheState without the fallback: NONE when no cache service is bound.
   */
  private CacheItem.CacheState getCacheState(String uri) {
    CacheItem.CacheState status = CacheItem.CacheState.NONE;
    if (audioCacheService != null) {
      status = audioCacheService.getStatus(uri);
    }
    return status;
  }

  /**
   * Pauses only when the service is on this screen's track. The cache status is set to PAUSED
   * before the PAUSE intent goes out, so the stored status is already PAUSED when the service's
   * broadcast arrives.
   */
  private void pausePlayback() {
    boolean isPlayingThis = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    if (isPlayingThis) {
      if (audioCacheService != null) {
        audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
      }
      Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(),
        AudioService.class);
      startService(intent);
    }
  }

  /**
   * Returns the seek bar's position in milliseconds, or 0 when the layout has no seek bar.
   */
  private int getSeekPosition() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    return 0;
  }

  /**
   * Writes free text such as progress or error messages, without the label mapping of
   * updateStatusText.
   */
  private void setStatusMessage(String text) {
    if (statusTextView == null) {
      statusTextView = (TextView) findViewById(R.id.status_text);
    }
    if (statusTextView != null) {
      statusTextView.setText(text);
    }
  }

  /**
   * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or no
   * such item.
   */
  private String getCurrentUri() {
    String uri = "";
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        uri = item.uri;
      }
    }
    return uri;
  }

  /**
   * Leaves the status line alone when no cache service is bound.
   */
  private void updateCacheStatus(String uri) {
    if (audioCacheService != null) {
      CacheItem.CacheState status = audioCacheService.getStatus(uri);
      updateStatusText(status);
    }
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Only a stored position above 0 moves the bar, so an item without saved progress keeps whatever
   * the bar showed.
   */
  private void restoreCachedProgress(String uri) {
    if (audioCacheService != null) {
      int position = audioCacheService.getProgress(uri);
      if (position > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(position);
          setCurrentTime(FormatUtils.formatTime(position));
        }
      }
    }
  }

  /**
   * Shown when the service plays this playlist and is on a different track than the one on screen.
   * The menu is rebuilt only when the visibility actually changes.
   */
  private void updateGoToTrackItem() {
    if (goToCurrentTrackItem != null) {
      boolean isVisible = goToCurrentTrackItem.isVisible();
      boolean show = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
      if (isVisible != show) {
        goToCurrentTrackItem.setVisible(show);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Recomputes the three download items from the cache. Download is shown when the file is
   * downloadable, not cached and not busy; cancel while downloading; delete once cached. The menu
   * is rebuilt only when some visibility changed.
   */
  private void updateMenuItems() {
    boolean update = false;

    // Download and cancel are offered only for downloadable items that are not yet downloaded,
    // delete only for downloadable items that are. Without a cache service or playlist, all three
    // are hidden.
    if (audioCacheService != null && playlist != null) {
      String uri = getCurrentUri();
      boolean notYetDownloaded = false;
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        if (item.isDownloadable()) {
          if (!audioCacheService.isDownloaded(uri)) {
            notYetDownloaded = true;
          }
        }
      }
      if (downloadMenuItem != null) {
        boolean isVisible = downloadMenuItem.isVisible();
        boolean show = notYetDownloaded && isDownloadable(uri);
        if (isVisible != show) {
          downloadMenuItem.setVisible(show);
          update = true;
        }
      }
      if (cancelDownloadMenuItem != null) {
        boolean isVisible = cancelDownloadMenuItem.isVisible();
        boolean show = notYetDownloaded && isDownloading(uri);
        if (isVisible != show) {
          cancelDownloadMenuItem.setVisible(show);
          update = true;
        }
      }
      if (deleteMenuItem != null) {
        boolean isVisible = deleteMenuItem.isVisible();
        boolean show = item != null && item.isDownloadable() && audioCacheService.isDownloaded(uri);
        if (isVisible != show) {
          deleteMenuItem.setVisible(show);
          update = true;
        }
      }
    } else {
      // If anything is showing, hide it.
      if (downloadMenuItem != null) {
        if (downloadMenuItem.isVisible()) {
          downloadMenuItem.setVisible(false);
          update = true;
        }
      }
      if (cancelDownloadMenuItem != null) {
        if (cancelDownloadMenuItem.isVisible()) {
          cancelDownloadMenuItem.setVisible(false);
          update = true;
        }
      }
      if (deleteMenuItem != null) {
        if (deleteMenuItem.isVisible()) {
          deleteMenuItem.setVisible(false);
          update = true;
        }
      }
    }
    if (update) {
      supportInvalidateOptionsMenu();
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Applies the service's own playback state with the same mapping as the state broadcast, for use
   * right after a track is displayed. Unlike the receiver, it does not check that the service is
   * on this screen's track.
   */
  private void syncWithService() {
    if (audioService != null) {
      updatePlayPauseButtons(audioService.isPlaying());
      AudioService.PlaybackState state = audioService.getPlaybackState();
      if (state == AudioService.PlaybackState.Playing) {
        setupProgress();
        startBlink();

        String uri = getCurrentUri();
        CacheItem.CacheState newState = resolveCacheState(uri, CacheItem.CacheState.PLAYING);
        updateStatusText(newState);
      } else if (state == AudioService.PlaybackState.Paused) {
        stopBlink();
        CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
        updateStatusText(newState);
      } else if (state == AudioService.PlaybackState.Stopped) {
        resetSeekBar();
        startBlink();
        String uri = getCurrentUri();
        CacheItem.CacheState newState = resolveCacheState(uri, CacheItem.CacheState.STOPPED);
        updateStatusText(newState);
      } else if (state == AudioService.PlaybackState.Preparing) {
        startBlink();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null && item.isDownloadable()) {
            // Assume we're buffering
            if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
              setStatusMessage(getString(R.string.buffering));
            }
          }
        }
      }
    }
  }

  /**
   * Puts the bar at 0 and the time at the literal "0:00". The total time stays as it was.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Looks the seek bar up again every time. When the service is not prepared or is on another
   * track, the bar shows this item's cached position. Otherwise it shows the service's duration
   * and position and starts the one-second updater while playing.
   */
  private void setupProgress() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean isCurrentAudioItem = (playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist())
          && audioService.trackIndex == trackIndex);
      if (!audioService.isPrepared() || !isCurrentAudioItem) {
        AudioItem displayedItem = null;
        if (playlist != null) {
          displayedItem = playlist.getItem(trackIndex);
        }
        if (audioCacheService != null && displayedItem != null) {
          int position = audioCacheService.getProgress(displayedItem.uri);
          if (position > 0) {
            seekBar.setProgress(position);
            setCurrentTime(FormatUtils.formatTime(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        } else {
          // Without the cache service or an item, the bar goes to 0 but the time text is not
          // touched.
          seekBar.setProgress(0);
        }
      } else {
        seekBar.setMax(audioService.getDuration());
        int position = audioService.getPosition();
        if (position > 0) {
          seekBar.setProgress(position);
          setCurrentTime(FormatUtils.formatTime(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        String totalTimeDisplay = "0:00";
        if (duration > 0) {
          totalTimeDisplay = FormatUtils.formatTime(duration);
        }
        setTotalTime(totalTimeDisplay);

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      // A drag by the user seeks the service only when the service is on this track. The new
      // position is always shown and stored in the cache, so dragging on a track that is not
      // playing sets where it will start.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            boolean isCurrentAudioItem = (playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex);
            if (isCurrentAudioItem) {
              audioService.seekTo(progress);
            }
            setCurrentTime(FormatUtils.formatTime(progress));
            if (audioCacheService != null) {
              String uri = getCurrentUri();
              audioCacheService.setProgress(uri, progress);
            }
          }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      // The pause button appears only when the service is playing this screen's track.
      updatePlayPauseButtons(audioService.isPlaying() && isCurrentAudioItem);
    }
  }

  private void stopBlink() {
    if (blinkController != null) {
      blinkController.stop();
    }
  }

  /**
   * Needs the time view to have been found already by setCurrentTime; before that the call does
   * nothing. The view is made visible as the blink starts.
   */
  private void startBlink() {
    if (blinkController != null && currentTimeView != null) {
      blinkController.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast31696_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Parent screens come from a string-array resource rather than from code.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  /**
   * Asks the shared checker with the "material" key whether the parent screen can be reached.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Finishes the activity explicitly before handing the back press on.
   */
  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  /**
   * Handles the context-menu items built in onCreateContextMenu, with ids 11 to 19. Most actions
   * use the bound cache service when present and fall back to a startService intent with the same
   * extras.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 15: // play
        startPlayback(playMode);
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast31696");
        return true;

      case 14: // stream
        startPlayback(PlayMode.STREAM);
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast31696");
        return true;

      case 16: // pause
        // Pauses only when the service is on this screen's track, matching the condition under
        // which the pause item was added.
        if (isPlayingCurrentTrack()) {
          pausePlayback();
        }
        return true;

      case 17: // stop
        // Stop is sent only when the service holds this playlist; otherwise the item does nothing.
        if (isPlaylistPlaying()) {
          Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.STOP", null, getApplicationContext(),
            AudioService.class);
          startService(intent);
        }
        return true;

      case 18: // rewind
        if (isPlaylistPlaying()) {
          // The rewind resets the stored progress of the playlist's current item, which may differ
          // from the shown track. The visible bar is reset only when the service is on the shown
          // track.
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              audioCacheService.setProgress(audioItem.uri, 0);
            }
          }
          if (getSeekBar() != null) {
            if (isPlayingCurrentTrack()) {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        return true;

      case 11: { // download and play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // Each download-and-play request gets a fresh request code. The pending intent
            // plays this track once the download ends.
            int pendingIntentId = IdGenerator.nextId();
            // A new id from IdGenerator is used as the request code for each download-and-play, so
            // each request gets its own pending intent. Once the download ends, that pending
            // intent plays this track.
            PendingIntent autoplayIntent = Podcast31696.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, pendingIntentId);
            if (audioCacheService != null) {
              String uri = getCurrentUri();
              audioCacheService.startDownload(uri, false, true, autoplayIntent);
            } else {
              Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                AudioCacheService.class);
              intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentUri());
              intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", true);
              intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(intent);
            }
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast31696");
          }
        }
        return true;
      }

      case 12: // download
        // A plain download without autoplay: through the service when bound, otherwise through a
        // DOWNLOAD intent that also starts the cache service.
        if (audioCacheService != null) {
          String uri = getCurrentUri();
          audioCacheService.downloadAutoplay(uri, false);
        } else {
          Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
            AudioCacheService.class);
          intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentUri());
          intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      case 13: // cancel download
        // Cancelling needs the bound cache service; without one this item does nothing.
        if (audioCacheService != null) {
          String uri = getCurrentUri();
          audioCacheService.cancelDownload(uri);
        }
        return true;

      case 19: // delete
        // Deletes the shown item's cached file. The DELETED broadcast later updates the status and
        // menus.
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentUri());
        } else {
          Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(),
            AudioCacheService.class);
          intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up views and listeners only; binding, receivers and the playlist are handled in
    // onStart.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast31696_activity_title);
    // The controls are inflated into the stub from the episode_controls layout. With NO_ID as the
    // inflated id, the inflated root keeps its own id from that layout. If inflation gives no
    // view, the stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play, pause and their container are registered for the context menu, so a long press opens
    // the full list of audio actions.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }
    // The theme index is resolved once and then kept.
    if (themeIndex == -1) {
      themeIndex = AppHelper.getThemeIndex(this, "winston.churchill.quotes.dubapps.Podcast31696");
    }

    if (savedInstanceState != null) {
      // Restores the track saved under "Track" by onSaveInstanceState. It is displayed here only
      // if a playlist is already set, and otherwise in onStart.
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null) {
        if (trackIndex != -1) {
          displayTrack(trackIndex);
        }
      }
    }

    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        // TRACK_INDEX from the launching intent picks the track. The playlist is taken from the
        // playlist manager just before it is displayed.
        int track = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast31696_PlaylistManager.getCurrentPlaylist();
        displayTrack(track);
      }
    }

    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Use the music stream for volume control
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 makes applyColors take the text color from the toolbar theme until a swatch arrives.
    applyColors(-1);
  }

  /**
   * Built only when both the cache service and the playlist are present. Downloadable items that
   * are not yet cached get download, cancel, stream, pause and stop entries as their state allows.
   * Cached or non-downloadable items get play, pause and stop. Rewind and delete are added in both
   * cases.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (audioCacheService != null && playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUri())) {
        if (downloadsEnabled) {
          if (isDownloadable(getCurrentUri())) {
            addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
          }
        }
        if (isQueuedOrDownloading(getCurrentUri())) {
          addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
        }
        // Stream is offered unless the item is already streaming, downloading, downloaded, playing
        // or paused according to the cache.
        boolean canStream = true;
        if (audioCacheService != null) {
          String uri = getCurrentUri();
          CacheItem.CacheState status = audioCacheService.getStatus(uri);
          if (status == CacheItem.CacheState.STREAMING
            || status == CacheItem.CacheState.DOWNLOADING
            || status == CacheItem.CacheState.DOWNLOADED
            || status == CacheItem.CacheState.PLAYING
            || status == CacheItem.CacheState.PAUSED) {
            canStream = false;
          }
        }
        if (canStream) {
          addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
        }
        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
          addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
        }
        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
        }
      } else {
        // Not downloadable or already downloaded, so offer the playback controls.
        if (audioService == null) {
          // With no audio service, isPlayingCurrentTrack is false, so the condition holds and play
          // is always added, and the || stops before audioService is used.
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
          }
        } else {
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
          }
          if (isPlayingCurrentTrack() && audioService.isPlaying()) {
            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
          }
          if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
          }
        }
      }
      // Rewind appears only when the bar has moved past 0.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
      }
      if (audioCacheService.isDownloaded(getCurrentUri())) {
        addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Inflates the options menu and keeps references to the items that the updaters show and hide
   * later; until this runs, those references are null.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    downloadMenuItem = menu.findItem(R.id.download);
    cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
    deleteMenuItem = menu.findItem(R.id.delete);
    if (showShareOption) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Reuses this activity for a new episode request. The manager's current playlist is adopted when
   * there is one, and the track is changed only when the intent carries a TRACK_INDEX.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);

      // This local name shadows the field, so the assignment below has to go through
      // this.playlist.
      Playlist playlist = Podcast31696_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
        this.playlist = playlist;
      }
      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1) {
        displayTrack(trackIndex);
      }
    }
  }

  /**
   * Handles the toolbar menu. Stop, rewind, download, cancel and delete behave as their
   * context-menu twins; goto jumps to the playlist's current track; share sends a plain-text
   * description of the episode.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemID = item.getItemId();
    switch (itemID) {
      case R.id.preferences:
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;

      case R.id.stop:
        if (isPlaylistPlaying()) {
          intent = new Intent("winston.churchill.quotes.dubapps.audio.action.STOP", null, getApplicationContext(),
            AudioService.class);
          startService(intent);
        }
        return true;

      case R.id.rewind:
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              audioCacheService.setProgress(audioItem.uri, 0);
            }
          }
          if (getSeekBar() != null) {
            if (isPlayingCurrentTrack()) {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        return true;

      case R.id.goto_current_track:
        if (playlist != null) {
          int currentIndex = playlist.getCurrentIndex();
          // -1 means the playlist has no current track, so the user gets a toast instead of a
          // jump.
          if (currentIndex != -1) {
            displayTrack(currentIndex);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;

      case R.id.download:
        if (audioCacheService != null) {
          String uri = getCurrentUri();
          audioCacheService.downloadAutoplay(uri, false);
        } else {
          intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
            AudioCacheService.class);
          intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentUri());
          intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      case R.id.cancel_download:
        if (audioCacheService != null) {
          String uri = getCurrentUri();
          audioCacheService.cancelDownload(uri);
        }
        return true;

      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentUri());
        } else {
          intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(),
            AudioCacheService.class);
          intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        return true;

      case R.id.share:
        // Builds "title (artist, album, date) uri", keeping only the parts present. For example,
        // title "Ep 3" with artist "A" and a date that parses gives "Ep 3 (A, <formatted date>)
        // <uri>", and no metadata at all gives "Ep 3 <uri>". A date that does not parse is left
        // out.
        String metadataText = "";
        String intentTitle = getTitle().toString();
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String publishDate = audioItem.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasPublishDate = publishDate != null && publishDate.length() > 0;
            if (hasArtist || hasAlbum || hasPublishDate) {
              metadataText = title + " (";

              if (hasArtist) {
                metadataText += artist;
                if (hasAlbum) {
                  metadataText += ", " + album;
                }
                if (hasPublishDate) {
                  Date date = DateParser.parse(publishDate);
                  if (date != null) {
                    metadataText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasAlbum) {
                metadataText += album;
                if (hasPublishDate) {
                  Date date = DateParser.parse(publishDate);
                  if (date != null) {
                    metadataText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasPublishDate) {
                Date date = DateParser.parse(publishDate);
                if (date != null) {
                  metadataText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              metadataText += ")";
            } else {
              metadataText = title;
            }
            metadataText += " ";
            metadataText += audioItem.uri;
          }
          // With a playlist, the built text replaces the activity title as the argument of the
          // listening_to string.
          intentTitle = metadataText;
        }
        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, intentTitle));
        startActivity(intent);
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Recomputes visibility each time the menu is shown, while updateMenuItems changes it between
   * times. Here cancel also appears for queued downloads, and all three download items are hidden
   * when downloads are disabled.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (goToCurrentTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        // Goto is shown only when the service holds this playlist and its current track is set and
        // differs from the shown one.
        goToCurrentTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
      } else {
        goToCurrentTrackItem.setVisible(false);
      }
    }
    if (downloadsEnabled && audioCacheService != null && playlist != null) {
      String uri = getCurrentUri();
      boolean notYetDownloaded = false;
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        if (item.isDownloadable()) {
          if (!audioCacheService.isDownloaded(uri)) {
            notYetDownloaded = true;
          }
        }
      }
      if (downloadMenuItem != null) {
        downloadMenuItem.setVisible(notYetDownloaded && isDownloadable(uri));
      }
      if (cancelDownloadMenuItem != null) {
        cancelDownloadMenuItem.setVisible(notYetDownloaded && isQueuedOrDownloading(uri));
      }
      if (deleteMenuItem != null) {
        deleteMenuItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(uri));
      }
    } else {
      if (downloadMenuItem != null) {
        downloadMenuItem.setVisible(false);
      }
      if (cancelDownloadMenuItem != null) {
        cancelDownloadMenuItem.setVisible(false);
      }
      if (deleteMenuItem != null) {
        deleteMenuItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Keeps the shown track across recreation; onCreate reads it back under the same "Track" key.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("Track", trackIndex);
  }

  /**
   * The order matters: playlist and track first, then the play-mode preference, then the bindings,
   * whose callbacks need the playlist, then the receivers, then the seek bar. The requested flags
   * stop a second bind while the first is still pending.
   */
  @Override
  public void onStart() {
    super.onStart();

    if (playlist == null) {
      playlist = Podcast31696_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      if (this.trackIndex != -1) {
        displayTrack(this.trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
            displayTrack(trackIndex);
          }
        }
      }
    }

    // Reloaded on every start, so a preference change takes effect when the user comes back from
    // the preferences screen.
    playMode = PodcastPreferences.getDefaultPlayMode(this);

    if (!serviceBound && !audioBindRequested) {
      audioBindRequested = true;
      // The bind carries player type 2, the value the rest of this class uses to recognise its own
      // playback.
      Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.START", null, getApplicationContext(),
        AudioService.class);
      intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!audioCacheBound && !audioCacheBindRequested) {
      audioCacheBindRequested = true;
      Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.START", null,
        getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so a running download survives this screen
      // stopping.
      startService(intent);
      bindService(intent, audioCacheConnection,
        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (audioCacheBound && audioCacheService != null) {
      // Already bound: the cache files are selected again, as the connection callback does on a
      // fresh bind.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeCacheFile("Podcast31696_cache.dat");
    }

    // The receivers are registered on each start and removed in onStop, so broadcasts are handled
    // only while the screen is visible.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED");
      filter.addAction("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED");
      filter.addAction("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED");
      filter.addAction("winston.churchill.quotes.dubapps.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (fileDownloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("winston.churchill.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("winston.churchill.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
      filter.addAction("winston.churchill.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
      filter.addAction("winston.churchill.quotes.dubapps.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) {
        localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
      }
    }
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED");
      filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED");
      filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR");
      filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED");
      filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
      }
    }

    // Sets up the seek bar right away. The service connection runs it again once the audio service
    // is bound.
    setupProgress();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The cache is saved before the reference is cleared below, so progress and status written
    // during this visit are kept.
    AudioCacheService.saveCacheIfChanged(this, audioCacheService);
    // Unbinds also when a bind was only requested, and resets both flags so the next onStart binds
    // again.
    if (serviceBound || audioBindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    if (audioCacheBound || audioCacheBindRequested) {
      unbindService(audioCacheConnection);
      audioCacheBound = false;
      audioCacheBindRequested = false;
      audioCacheService = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    // The cached views are dropped, and the lazy getters find them again after the screen
    // restarts.
    statusTextView = null;
    seekBar = null;
  }

  /**
   * A color of -1 means no swatch color, so the backgrounds stay as they are; the text color is
   * applied either way.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
      LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
      if (header != null) {
        header.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(textColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Pauses the shown track through pausePlayback, which does nothing unless the service is on this
   * track.
   */
  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      pausePlayback();
    }
  }

  /**
   * Click listener starts playback of the displayed track.
   */
  final class PlayClickListener implements View.OnClickListener {
    /**
     * Uses the preferred play mode and records a play event in analytics.
     */
    @Override
    public void onClick(View view) {
      startPlayback(playMode);
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast31696");
    }
  }
}
