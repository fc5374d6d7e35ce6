/*
 * Shows a podcast episode list and controls its playback, download caching, ringtone setting,
 * sharing and track-info dialogs. The playlist is built from resource arrays on the spot. When it
 * is expandable, a separate playlist manager service loads, expands and saves it instead and
 * reports back through local broadcasts. onStart binds an audio service and a cache service and
 * registers four broadcast receivers; onStop saves the playlist when it is expandable, unbinds
 * both services and unregisters every receiver. Whenever the audio service connects, the cache
 * service connects or a cache file finishes loading, a CacheRefreshTask matches cache entries
 * against files on disk and the player's state, then redraws the EpisodeAdapter. Context-menu
 * group ids route each row action, and permission flows keep the pending group and row in fields
 * until a result comes back.
 */
package winston.churchill.quotes.dubapps;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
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
import java.util.Date;

/**
 * Acts as the listener for the player buttons through onClick and for the adapter's row taps and
 * row context menus, so the adapter needs no reference to anything but this activity.
 */
public class Podcast31696 extends AndromoActivity implements
          View.OnClickListener,
          EpisodeAdapter.ItemClickListener,
          EpisodeAdapter.ItemMenuListener
{
  /**
   * Name of this screen's own cache file. cacheConnection and onStart set "audio_cache.dat" as the
   * current file and then merge this one into it. A LOADED broadcast naming either file restarts
   * the cache refresh.
   */
  static final private String CACHE_FILE_NAME = "Podcast31696_cache.dat";

  /**
   * One playlist file serves loading, saving, expanding and the load intent that buildPlayIntent
   * nests inside every play intent, so all of them read and write the same saved playlist.
   */
  private final static String PLAYLIST_FILENAME = "Podcast31696_playlist.json";

  /*package*/ static final int DIALOG_TRACK_INFO = 2;
  /*package*/ static final int DIALOG_GET_TRACK_INFO = 3;

  /**
   * Static switch read in onCreateItemContextMenu; while it is true, rows that are not yet
   * downloaded can offer the "download and play" and "download" entries.
   */
  static private boolean downloadOptionsEnabled = true;

  /**
   * -1 means not read yet. onCreate fills it from AppHelper, and the share paths pass it to
   * AppHelper.getAppName when no track text can be built.
   */
  int themeIndex = -1;

  /*package*/ class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Runs on the main thread after doInBackground. A cancelled task, a pass with no changes or a
     * missing list view leave the adapter alone, so a task replaced by a newer one never redraws.
     */
    @Override
    protected void onPostExecute(Boolean itemsChanged) {
      if (!isCancelled() && itemsChanged && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * Kept empty on purpose: a cancelled refresh neither redraws the list nor rolls back any cache
     * status it set before it stopped.
     */
    @Override
    protected void onCancelled() {
    }

    /**
     * Walks the playlist once and brings each cache entry in line with the disk and the player.
     * With an audio service bound it also fixes up the QUEUED, PLAYING, STREAMING and PAUSED
     * states. Without one it only checks files. The result tells onPostExecute whether any entry
     * was touched.
     */
    @Override
    protected Boolean doInBackground(final Void...params) {
      boolean itemsChanged = false;
      // The fields are read once, as onStop and onDestroy clear them on the main thread meanwhile.
      final Playlist playlist = Podcast31696.this.playlist;
      final AudioCacheService cacheService = Podcast31696.this.cacheService;
      final AudioService audioService = Podcast31696.this.audioService;
      if (playlist != null && cacheService != null) {
        // allowCache false makes every file check below fail, so a downloaded entry loses its mark
        // whenever external storage is unavailable.
        final boolean allowCache = StorageUtils.isExternalStorageAvailable();
        // Queued downloads are only started when this is true; otherwise QUEUED entries are left
        // waiting for a later pass.
        final boolean allowStream = StorageUtils.isDownloadAllowed();
        if (audioService != null) {
          // When the service is on another playlist, curAudioItem is the empty item, and every
          // check below that needs both currentTrackMatches and audioItemMatches stays false for
          // all rows.
          boolean currentTrackMatches = playlist.isSamePlaylist(audioService.getPlaylist());
          AudioItem curAudioItem = currentTrackMatches ? audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = playlist.size();
          // The loop tests isCancelled on each step, so an onStop or a newer refresh ends the walk
          // early; the partial result is then dropped by onPostExecute.
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String key = audioItem.uri;
              boolean audioItemMatches = audioItem.isSameItem(curAudioItem);
              // Keys the cache has never seen skip the file and queue checks, but the play-state
              // sync further down still runs for them.
              if (cacheService.isKnown(key)) {
                CacheItem cacheItem = cacheService.getItem(key);
                // A downloaded entry loses its downloaded mark when its file is gone, when cache
                // storage is unavailable, or when it has no file name.
                if (cacheItem.downloaded) {
                  // Example: an entry marked downloaded with fileName "" gives fileExists false,
                  // so setLoaded(key, false) clears the mark and the row is redrawn.
                  boolean fileExists = allowCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                  if (!fileExists) {
                    cacheService.setLoaded(key, false);
                    itemsChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = allowCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                  if (fileExists) {
                    cacheService.setLoaded(key, true);
                  }
                  else {
                    cacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                  itemsChanged = true;
                }

                // The state is read from the item fetched above, after the file checks may have
                // called setLoaded or setStatus for the same key.
                CacheItem.CacheState cacheState = cacheItem.state;
                // A QUEUED remote file is downloaded here without autoplay; live streams are
                // skipped because they have no fixed file to fetch.
                if (allowStream && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    cacheService.downloadAutoplay(audioItem.uri, false);
                  }
                }
                else if (cacheState == CacheItem.CacheState.PLAYING ||
                         cacheState == CacheItem.CacheState.STREAMING) {
                  if (!currentTrackMatches || !audioItemMatches) {
                    cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                    itemsChanged = true;
                  }
                }
              }
              // The service's current track gets STREAMING or PLAYING while it plays, or PAUSED
              // while paused; a stopped track keeps whatever state it had. While playing, this
              // marks a change on every pass, so each refresh redraws the list.
              if (currentTrackMatches && audioItemMatches) {
                if (audioService.isPlaying()) {
                  CacheItem.CacheState state;
                  if (audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    state = CacheItem.CacheState.PLAYING;
                  }
                  cacheService.setStatus(key, state);
                  itemsChanged = true;
                }
                else if (audioService.isPaused()) {
                  cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                  itemsChanged = true;
                }
              }
            }
          }
        }
        else {
          // With no audio service there is no current track to compare, so this pass only applies
          // the file checks and leaves play states untouched.
          int trackCount = playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String key = audioItem.uri;
              if (cacheService.isKnown(key)) {
                CacheItem cacheItem = cacheService.getItem(key);
                // This is the same file check as in the first pass. A downloaded entry whose
                // file still exists needs no change, so continue skips the itemsChanged flag.
                if (cacheItem.downloaded) {
                  boolean fileExists = allowCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                  if (!fileExists) {
                    cacheService.setLoaded(key, false);
                  }
                  else {
                    continue;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = allowCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                  if (fileExists) {
                    cacheService.setLoaded(key, true);
                  }
                  else {
                    cacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                }
                else {
                  // Entries that are neither downloaded nor DOWNLOADED are left as they are in
                  // this pass.
                  continue;
                }
                itemsChanged = true;
              }
            }
          }
        }
      }
      // Boxed for AsyncTask; onPostExecute unboxes it in its condition.
      return Boolean.valueOf(itemsChanged);
    }
  }

  /**
   * The list shown on screen. onServiceConnected swaps in the service's own instance when both
   * describe the same playlist, and the playlist receiver replaces it with the manager's copy
   * after a load or an expansion.
   */
  private Playlist playlist; /*package*/

  /**
   * Permission flow state: -1 means nothing pending. A value of 1, 2 or 3 picks ringtone,
   * notification or alarm sound and is also passed as the permission request code.
   */
  private int pendingRequestGroup = -1;
  /**
   * Playlist row waiting for the ringtone action; read back by onRequestPermissionsResult and
   * onActivityResult after the user answers.
   */
  private int pendingRequestItem = -1;

  /**
   * Taken from the binder in onServiceConnected. onServiceDisconnected and onStop leave it set;
   * only onDestroy clears it.
   */
  private AudioService audioService; /*package*/
  /**
   * True between onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean audioBound; /*package*/
  private AudioServiceReceiver audioReceiver;
  /**
   * Set as soon as bindService is called, so onStart and playTrack do not bind a second time while
   * the connection is still pending, and onStop knows it must unbind.
   */
  private boolean audioBindRequested; /*package*/
  /**
   * Cleared in onStop after unbinding, so every use checks it for null.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound; /*package*/
  /**
   * Same role as audioBindRequested, but for the cache service connection.
   */
  private boolean cacheBindRequested; /*package*/
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Obtained in onCreate; all four receivers are registered on it in onStart and unregistered in
   * onStop, so they only hear broadcasts sent inside this app.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayMode playMode = PlayMode.STREAM;
  /**
   * A single Toast that setRepeatMode reuses, so quick taps on the repeat indicator replace the
   * text instead of stacking toasts.
   */
  private Toast currentToast = null;

  /**
   * -1 XOR (1 << 29) evaluates to -536870913.
   */
  private int lastProgressPosition = -1 ^ (1 << (32 - 3));

  /**
   * Same start value as lastProgressPosition, -536870913.
   */
  private int lastTrackPosition = -1 ^ (1 << (32 - 3));

  /**
   * Groups 1 to 3 of onContextItemSelected do nothing while their flag is false.
   */
  private boolean ringtoneOptionEnabled = false;
  private boolean notificationOptionEnabled = false;
  private boolean alarmOptionEnabled = false;

  /**
   * Controls the "share" entry in each row's context menu and the share handling for group 4.
   */
  private boolean showShareOption = true;
  /**
   * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
   */
  private boolean showShareMenu = true;

  /**
   * Flipped by the blinker on each run to alternate the visibility of the current-time view.
   */
  private boolean blinkState = false;
  /**
   * Created while the activity is constructed on the main thread, so callbacks that arrive on
   * background threads post their UI work through it.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Filled from the default display in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
   * onServiceConnected and updateAdapter first has both a playlist and a service consumes it and
   * sets it back to -1.
   */
  private int autoPlayTrack = -1;


  /**
   * Handles the audio service binding that onStart and playTrack request.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
      // The binder is this app's ServiceBinder, so the service object is read from it directly
      // instead of going through IPC.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceReference.get();
      audioBound = true;
      if (playlist != null && audioService != null) {
        Playlist existingPlaylist = audioService.getPlaylist();
        // If the service already holds a non-empty playlist, it is adopted only when it is the
        // same playlist, which keeps the service's track index and state. A different playlist is
        // left playing untouched. When the service has no playlist, or an empty one, this screen's
        // playlist is handed over.
        if (existingPlaylist != null && existingPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(existingPlaylist)) {
            playlist = existingPlaylist;
            audioService.playerType = 2;
            audioService.setActive( true);

            // The adapter must show the service's instance so its current index and state match
            // the player.
            RecyclerView.Adapter basicAdapter = recyclerView.getAdapter();
            if (basicAdapter != null) {
              EpisodeAdapter adapter = (EpisodeAdapter)basicAdapter;
              adapter.setPlaylist(existingPlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive( true);
        }

        // A new connection can change which row is current, so any running refresh is cancelled
        // and a new one started.
        if (cacheRefreshTask != null) {
          cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
          cacheRefreshTask.execute();
        }

        // An explicit track from the intent wins over autoPlayFirst. Both flags are consumed here
        // so updateAdapter will not start playback a second time.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false; // If autoPlay found in intent, no need to automatically play first item.
        }
        else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      // The "go to current track" item depends on the service, so the menu is rebuilt once the
      // service is known.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference.
      audioBound = false;
    }
  };


  /**
   * Handles the cache service binding started in onStart.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;

      // Preload cache file data.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeCacheFile(CACHE_FILE_NAME);

      // Marks the player active again when it is already on this screen's playlist.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setActive( true);
      }

      // The adapter may not exist yet if the playlist is still loading; in that case updateAdapter
      // passes cacheService in when it creates or updates the adapter.
      RecyclerView.Adapter basicAdapter = recyclerView.getAdapter();
      if (basicAdapter != null) {
        EpisodeAdapter adapter = (EpisodeAdapter)basicAdapter;
        adapter.setAudioCache(cacheService);
      }

      // Cache entries are now available, so the refresh restarts with them.
      if (cacheRefreshTask != null) {
        cacheRefreshTask.cancel(true);
      }
      cacheRefreshTask = new CacheRefreshTask();
      if (cacheRefreshTask != null) {
        cacheRefreshTask.execute();
      }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // Takes the cache away from the adapter so rows stop reading a service that is gone;
      // cacheService itself is only cleared in onStop.
      cacheBound = false;
      cacheListener = null;

      RecyclerView.Adapter basicAdapter = recyclerView.getAdapter();
      if (basicAdapter != null) {
        EpisodeAdapter adapter = (EpisodeAdapter)basicAdapter;
        adapter.setAudioCache(null);
      }
    }
  };

   /**
    * Each run shows or hides the current-time view and flips blinkState; when the runnable is
    * scheduled is up to BlinkController.
    */
   private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });

  /**
   * Moves the seek bar and time text to the service's position and reposts itself every 1000 ms
   * while the service is playing. It stops on its own once playback stops, the service is gone or
   * seekBar is null.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentTime = audioService.getPosition();
          // A position of -1 is written to the bar as it is, while the text shows "0:00" instead
          // of a formatted time.
          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            if (currentTimeView == null) {
              currentTimeView = (TextView)findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
              currentTimeView.setText(FormatUtils.formatTime(currentTime));
            }
          }
          else {
            seekBar.setProgress(currentTime);
            if (currentTimeView == null) {
              currentTimeView = (TextView)findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
              currentTimeView.setText("0:00");
            }
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Wraps the play intent in a PendingIntent for the service with flags 0. The caller passes a
   * fresh id from IdGenerator so that intents for different tracks, which differ only in extras,
   * do not match each other and get reused.
   */
  static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist, final int index, final String title, final int pendingIntentId) {
    return PendingIntent.getService(
        context,
        pendingIntentId,
        buildPlayIntent(context, playlist, index, title),
        0);
  }

  /**
   * Builds the PLAY intent that the audio service receives when a download with autoplay finishes.
   * Besides the track index and player type 2, it carries the playlist id, the manager prefix, an
   * optional title and a PendingIntent that loads the saved playlist file.
   */
  private static Intent buildPlayIntent(
      final Context context,
      final Playlist playlist,
      final int index,
      final String title)
  {
    // The explicit component targets AudioService directly; the action string tells it to play.
    Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", index);
    intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast31696_PlaylistManager.getPrefix());
    // A null or empty title is left out entirely.
    if (title != null && !title.isEmpty()) {
      intent.putExtra("winston.churchill.quotes.dubapps.extra.TITLE", title);
    }

    Intent loadIntent = Podcast31696_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
    // The load intent gets its own id so it does not collide with the outer play PendingIntent.
    PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
    intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
    return intent;
  }


  /**
   * Construct user-friendly message saying the given track is playing.
   */
  private String buildNowPlayingText(final AudioItem audioItem) {
    // The result has the shape "Title (Album, Artist, Date) uri", with each missing part and its
    // comma left out. For title "Episode 1", album "Speeches", no artist and no year, the argument
    // becomes "Episode 1 (Speeches) " followed by the uri. With no title only the uri is used, and
    // with neither the result is empty, so callers fall back to the app name. Any other text is
    // wrapped in the listening_to string.
    String nowPlayingText = "";
    // A null item gives "", which callers replace with the app name.
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String albumTitle = audioItem.album;
        String artistName = audioItem.artist;
        String year = audioItem.date;
        boolean showAlbum = albumTitle != null && albumTitle.length() > 0;
        boolean showArtist = artistName != null && artistName.length() > 0;
        boolean showYear = year != null && year.length() > 0;
        // Opens the bracket only when at least one of album, artist or date is present.
        if (showAlbum || showArtist || showYear) {
          title += " (";
          if (showAlbum) {
            title += albumTitle;
            if (showArtist) {
              title += ", " + artistName;
            }
            if (showYear) {
              // The date string is parsed by DateParser and formatted for the device locale as an
              // abbreviated date.
              Date date = DateParser.parse(year);
              title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (showArtist) {
            title += artistName;
            if (showYear) {
              Date date = DateParser.parse(year);
              title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (showYear) {
            Date date = DateParser.parse(year);
            title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          title += ")";
        }
        if (title.length() > 0) {
          title += " ";
        }
        nowPlayingText = title + audioItem.uri;
      }
      else {
        // No title: the uri alone is used, or "" when the uri is null or empty too.
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          nowPlayingText = audioItem.uri;
        }
      }
    }
    // An empty result is passed back unchanged, so callers can detect it and use their own
    // fallback.
    if (nowPlayingText.length() == 0) {
      return nowPlayingText;
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Stores the group and row, then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
   * granted, sets the sound at once. When a request is made, the group doubles as its request
   * code, so onRequestPermissionsResult picks the sound type from the code and the row from
   * pendingRequestItem.
   */
  private void handleStoragePermission(final int requestGroup, final int requestItem) {
    pendingRequestGroup = requestGroup;
    pendingRequestItem = requestItem;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // After an earlier refusal the rationale dialog is shown first; only its OK button sends the
      // actual request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // The request code is the stored group, not the parameter, so it still matches
                // even though the listener runs later.
                ActivityCompat.requestPermissions(Podcast31696.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestGroup);
              }
              break;

              // Refusing the rationale clears the pending state, so a later result cannot apply to
              // an old row.
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRequestGroup = -1;
                pendingRequestItem = -1;
              }
              break;

              default: {
                pendingRequestGroup = -1;
                pendingRequestItem = -1;
              }
              break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          /**
           * Called when dialog cancelled
           */
          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingRequestGroup = -1;
            pendingRequestItem = -1;
          }
        });
      }
      else {
        // First request, or the user chose not to be asked again: request directly without a
        // rationale.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestGroup);
      }
    }
    else {
      // Permission already held: group 1 sets the ringtone, 2 the notification sound and 3 the
      // alarm. Any other group sets nothing but still clears the pending state below.
      switch (requestGroup) {
        case 1: // Ringtone.
        setRingtone(requestItem, RingtoneManager.TYPE_RINGTONE);
        break;
        case 2: // Notification sound.
        setRingtone(requestItem, RingtoneManager.TYPE_NOTIFICATION);
        break;
        case 3: // Alarm sound.
        setRingtone(requestItem, RingtoneManager.TYPE_ALARM);
        break;
      }

      pendingRequestGroup = -1;
      pendingRequestItem =  -1;
    }
  }


  /**
   * Asks the playlist manager to load the saved playlist file. Its answer comes as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one makes the receiver expand
   * the playlist from resources instead.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.action.LOAD", null, this, Podcast31696_PlaylistManager.class);
    intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // onCreate passes 24 hours, or 0 while a track-info dialog is showing or being fetched;
    // onRestart passes 24 hours. How the age is applied is decided by the manager.
    intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  private AudioCacheApi cacheListener;
  /**
   * Created in onCreate. Many methods call recyclerView.getAdapter() without a null check, so they
   * rely on onCreate having run.
   */
  protected RecyclerView recyclerView; /*package*/
  /**
   * Used to restore and save the first visible row.
   */
  protected LinearLayoutManager layoutManager; /*package*/
  /**
   * The menu's refresh item. It is null before the menu exists and whenever refreshNeeded is
   * false, and the spinner methods check for that.
   */
  private MenuItem refreshItem;

  private boolean startProgressWhenReady;

  /**
   * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
   * this is set, and it survives recreation through the saved state.
   */
  private boolean refreshNeeded;
  /**
   * Each new refresh first cancels the one stored here, so the field refers to the newest run.
   */
  private CacheRefreshTask cacheRefreshTask;

  /** True if showing track info dialog. */
  boolean showingTrackInfo;
  View trackInfoView;
  Dialog trackInfoDialog;
  /**
   * Scroll offset of the track-info text. onSaveInstanceState captures it from the scroll view
   * while the dialog is shown, and onPrepareDialog scrolls back to it.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched. It is saved as a Parcelable, so after recreation
   * onPrepareDialog for the progress dialog can start the fetch again.
   */
  AudioItem pendingItem;
  /**
   * The running fetch; the progress dialog's cancel listener and onDestroy cancel it through this
   * field.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri that mayHaveValid7Html compares against. Being volatile, a write from a background thread
   * is seen by the main thread.
   */
  volatile String lastBad7HtmlUri;
  /**
   * Restored from the saved state, or recomputed in onCreate. It decides whether onStop saves and
   * whether onRestart reloads.
   */
  private boolean playlistExpandable; // True if playlist should be loaded asynchronously.
  private boolean autoPlayFirst;
  private boolean retainingConfig; // True if retaining non-configuration instance.

  /**
   * Checked for null before use by progressUpdater and the position broadcast; onStop clears it.
   */
  private SeekBar seekBar;
  /**
   * Looked up lazily the first time a time has to be shown.
   */
  private TextView currentTimeView;

  /**
   * One listener serves both buttons and tells them apart by the which argument; dismissing the
   * dialog with back or an outside tap goes to cancelListener instead.
   */
  private void showPermissionDialog(final String rationale, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(rationale).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Called by the live-stream fetch callback, possibly off the main thread, so the UI work is
   * posted to uiHandler. The task and pendingItem are cleared first, so a state save or a cancel
   * arriving in between does not restart or cancel a fetch that has already finished.
   */
  void showTrackInfo(final AudioItem audioItem, final StreamStatus status) {
    trackInfoTask = null;
    pendingItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GET_TRACK_INFO);

          // An empty status, from a failed or skipped lookup, gives just the title and no server
          // section.
          if (status != null && status != StreamStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "Live" and song "Intro" give "Live", two line separators, then
            // "Intro".
            if (status.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + status.getSongTitle();
            }
            else {
              trackInfoTitle = audioItem.title;
            }
            // Five lines: online or offline, current and unique listeners, peak listeners, maximum
            // listeners and bitrate. A serverStatus of 0 counts as offline.
            trackInfoShoutcast = getString(status.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                 getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + lineSeparator +
                                 getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSeparator +
                                 getString(R.string.metadata_max_listeners, status.maxListeners) + lineSeparator +
                                 getString(R.string.metadata_bitrate, status.bitrate);
          }
          else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }

          // Live streams carry no tag data, so these sections are blanked and onPrepareDialog
          // hides them.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // The label shows whether the stream's uri was still considered to possibly have a valid
          // page when the info was shown.
          Analytics.logEvent(getActivityTypeForAnalytics(), "Show Track Info", mayHaveValid7Html(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * True when url is non-null and differs from lastBad7HtmlUri; a null url gives false. The result
   * also picks the analytics label in showTrackInfo.
   */
  private boolean mayHaveValid7Html(final String url) {
    return url != null && !url.equals(lastBad7HtmlUri);
  }

  /**
   * Empties the track-info fields and the scroll position.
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
   * Turns null track-info fields into empty ones and resets the scroll position, as is done before
   * the track-info dialog is shown.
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

  /**
   * Refills the track-info dialog from the track-info fields when it has been created; otherwise does nothing.
   */
  void updateTrackInfoDialog() {
    if (trackInfoDialog != null) {
      // Runs the same filling code that showDialog uses, so the open dialog picks up new field
      // values.
      onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
    }
  }

  /**
   * Applies the repeat mode to the service, the playlist and the saved preferences, then shows
   * toastText when it is not empty. The options menu passes null, so it changes the mode without a
   * toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    // commit writes synchronously on the main thread, so the mode is stored before this call
    // returns.
    SharedPreferences prefs = getSharedPreferences("winston.churchill.quotes.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      if (toastText != null && toastText.length() > 0) {
        if (currentToast == null) {
          currentToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (currentToast != null) {
          currentToast.setText(toastText);
          currentToast.show();
        }
      }
    }
  }


  @Override
  protected boolean isParentReachable() {
    // The "material" key and this activity are passed to the shared ParentChecker, which decides
    // whether the parent screen can be reached.
    return sharedSettings.isReachable(this, "material");
  }

  /**
   * On Android M and later, changing ringtones needs the write-settings right, which the user can
   * only grant on a system screen. This stores the pending group and row, explains why, and on OK
   * opens that screen for result code 50. onActivityResult then continues with the storage
   * permission.
   */
  private void requestWriteSettingsPermission(final int requestGroup, final int requestItem) {
    pendingRequestGroup = requestGroup;
    this.pendingRequestItem = requestItem;

    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE: {
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The "package:" uri makes the settings screen open for this app's own entry.
          intent.setData(Uri.parse("package:winston.churchill.quotes.dubapps"));
          startActivityForResult(intent, 50);
        }
        break;

        case DialogInterface.BUTTON_NEGATIVE: {
          pendingRequestGroup = -1;
          Podcast31696.this.pendingRequestItem = -1;
        }
        break;

        default: {
          pendingRequestGroup = -1;
          Podcast31696.this.pendingRequestItem = -1;
        }
        break;
      }
    }

    }, new DialogInterface.OnCancelListener() {
      /**
       * Called when dialog cancelled
       */
      @Override
      public void onCancel(final DialogInterface dialog) {
        pendingRequestGroup = -1;
        Podcast31696.this.pendingRequestItem = -1;
      }
    });
  }


  /**
   * statusText is kept so onSaveInstanceState can save it and onCreate can show it again after
   * recreation.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private TextView trackTitleView;
  /**
   * Holds the last swatch color other than -1.
   */
  private int toolbarColor;

  private String statusText;

  /**
   * Hands a freshly loaded or expanded playlist to the audio service while keeping the service on
   * the track it already has. A service busy with a different playlist is left alone. The callers
   * set the playlist field to newPlaylist before calling, so the comparison below is effectively
   * between the service's playlist and the new one.
   */
  private void handPlaylistToService(final Playlist newPlaylist) {
    if (audioService != null) {
      // Keep the track the service is on selected in the new playlist.
      if (newPlaylist != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
          // Called before hasSameTracks, as the comparison below needs.
          Playlist.prepareComparison();
          boolean sameTracks = currentPlaylist.hasSameTracks(playlist);
          // Different tracks and a different playlist: the service is playing something else, so
          // nothing is handed over.
          if (!sameTracks) {
            if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
              return;
            }
            // The service's own index is reused only if it still points at the service's current
            // item. Otherwise the item is searched for in the new list, first as an item and then
            // by uri. Example: current item X at index 5 in the old list but at 3 in the new one
            // gives index 3.
            int index = currentPlaylist.getCurrentIndex();
            if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
              AudioItem currentTrackItem = audioService.getCurrentItem();
              if (currentTrackItem != null) {
                index = newPlaylist.indexOf(currentTrackItem);
                if (index == -1) {
                  index = newPlaylist.indexOfUri(currentTrackItem.uri);
                }
              }
              else {
                index = -1;
              }
            }
            // An index of -1, because the track is gone from the new list, leaves the new
            // playlist's current index as it was.
            if (newPlaylist.isValidIndex(index)) {
              newPlaylist.setCurrentIndex(index);
            }
          }
          // Copies the playback state so the new list shows the service's play or pause state.
          newPlaylist.state = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
      }
    }
  }

  /**
   * Selects the row and, when both the adapter and the service exist, starts that track through
   * the service. Without them only the playlist's index moves. The cache's saved progress for the
   * uri is sent along as SEEK_TO, so a partly heard episode resumes where it stopped.
   */
  private void playTrack(final int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    RecyclerView.Adapter basicAdapter = recyclerView.getAdapter();
    AudioItem selectedItem = null;
    if (basicAdapter != null) {
      EpisodeAdapter adapter = (EpisodeAdapter)basicAdapter;
      // The item is taken from the adapter by the same index as in the playlist.
      selectedItem = adapter.getItem(index);
    }

    if (selectedItem != null && audioService != null) {
      String uri = selectedItem.uri;
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive( true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", index);
      if (cacheService != null) {
        int progress = cacheService.getProgress(uri);
        // A negative progress means nothing is saved, so no seek is requested.
        if (progress >= 0) {
          intent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", progress);
        }
      }
      startService(intent);
      // Forces setTrackTitle to look the view up again.
      trackTitleView = null;
      // The play intent also serves to bind when no binding is active; audioBindRequested prevents
      // a second bind before the connection arrives.
      if (!audioBound) {
        audioBindRequested = true;
        this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks storage, the playlist, the row and the track type, then hands the item, its folder and
   * the sound type to SetRingtoneService. Each failing check shows a long toast instead. The
   * result comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
   */
  private void setRingtone(final int item, final int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(item)) {
          audioItem = playlist.getItem(item);
        }

        if (audioItem != null) {
          // A live stream has no file that could become a sound.
          if (audioItem.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("winston.churchill.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("winston.churchill.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display names. Any other value throws
   * IllegalArgumentException, and the callers here only pass those three constants.
   */
  private String getRingtoneTypeName(final int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
      default: throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  /**
   * Start service to expand the playlist in the background and show the refresh spinner.
   */
  private void refreshPlaylist() {
    // Unlike onCreate, this builds the config without reading the resource arrays; the arrays are
    // passed to the manager as resource ids to expand in the background. The config is stored as
    // the manager's current playlist before the service starts. The result arrives as
    // PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and both stop the spinner.
    Intent intent = new Intent("winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31696_PlaylistManager.class);

    Playlist.PlaylistExpander config = new Playlist.PlaylistExpander(this);
    config.id = "Podcast31696/podcast_playlist_3";
    config.expandMode = Playlist.ExpandMode.MANUAL;
    config.shuffleMode = getShuffleMode();
    config.repeatMode = Playlist.RepeatMode.OFF;
    config.detailActivityClassName = "winston.churchill.quotes.dubapps.Podcast31696_Episode";
    Podcast31696_PlaylistManager.setCurrentPlaylist(config.build());

    intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31696_track_files);
    intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31696_track_titles);
    intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31696_track_descriptions);
    intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31696_track_types);
    intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Has the manager write the expanded list to PLAYLIST_FILENAME, so later loads start from it.
    intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

  /**
   * Creates the adapter on first use or points the existing one at the current playlist and cache,
   * then restores the scroll position. After that it starts any pending autoplay, but only when
   * the service is stopped, or paused on another playlist, so it never interrupts active playback
   * of this list. The autoplay flags are consumed even when nothing is started.
   */
  private void updateAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        // The cache may still be null here; cacheConnection passes it to the adapter once it
        // connects.
        recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast31696));
      }
      else {
        RecyclerView.Adapter basicAdapter = recyclerView.getAdapter();
        if (basicAdapter != null) {
          EpisodeAdapter adapter = (EpisodeAdapter)basicAdapter;
          adapter.setPlaylist(playlist);
          if (cacheService != null) {
            adapter.setAudioCache(cacheService);
          }
        }
      }
      restoreScrollPosition();
      if (playlist != null && audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst) {
          boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
            playTrack(0);
          }
          autoPlayFirst = false;
        }
      }
    }
  }

  /**
   * The result is SEQUENTIAL, as set on the first line. refreshPlaylist, onCreate and the playlist
   * receiver copy it into each playlist they build.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Reads "listIndex" from this activity's own preferences, with 0 as the default, and scrolls the
   * list there.
   */
  private void restoreScrollPosition()  {
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible. With a playlist it also
   * stores the player state name and the current track index. onPause and the refresh item call
   * it.
   */
  private void saveScrollState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          if (playlist != null) {
            String stateName = playlist.state.name();
            editor.putString("playerState", stateName);
            int track = playlist.getCurrentIndex();
            editor.putInt("currentTrack", track);
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service exists and holds the same playlist as this screen. The prev and
   * next buttons and AudioServiceReceiver depend on it.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }


  /**
   * Before Android M apps need no special right to change system settings, so the check passes
   * there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
           ? Settings.System.canWrite(this)
           : true;
  }

  /**
   * A missing TelephonyManager counts as having a phone. Only a reported PHONE_TYPE_NONE counts as
   * no phone service.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /** Checks if external storage is available for read and write */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * startProgressWhenReady stays set until stopRefreshSpinner, so onCreateOptionsMenu starts the
   * spinner on a menu that did not exist yet or was rebuilt meanwhile. The flag survives
   * recreation through the saved state.
   */
  private void startRefreshSpinner() {
    // Replaces the refresh icon with a progress layout.
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
    }
    startProgressWhenReady = true;
  }

  private void stopRefreshSpinner() {
    if (refreshItem != null) {
      // Passing a null view restores the refresh item's normal icon.
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Start service to save the playlist in the background.
   */
  private void savePlaylist() {
    // The current playlist is stored in the manager first so that the service saves this instance;
    // PLAYLIST_SAVED confirms it.
    Intent intent = new Intent("winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.action.SAVE", null, this, Podcast31696_PlaylistManager.class);
    intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Podcast31696_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Shared across instances; isParentReachable asks it whether the parent screen is reachable.
   */
  static private AndromoActivity.ParentChecker sharedSettings = new AndromoActivity.ParentChecker();

  @Override
  public final void onItemClick(final int index) {
    // Negative indexes, such as a row with no position, are ignored.
    if (index < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast31696_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", index);
    Podcast31696_PlaylistManager.setCurrentPlaylist(playlist);
    // The episode screen opens after any interstitial ad finishes; it reads the playlist through
    // the manager's static current playlist set just above.
    AdLoader.runAfterInterstitial(this, new StartActivityAction(this, intent));
  }

  /**
   * Builds the row menu, where the group id names the action and the item id carries the row
   * index. The groups are 4 share, 11 download and play, 12 download, 13 cancel download, 14
   * stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete. Example: a remote, undownloaded
   * row in state NONE that is not the current track gets 11, 12 and 14, gets 18 if it has saved
   * progress, and gets 4 when sharing is on.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (cacheService != null) {
        // Remote files not yet downloaded get the download and stream entries. Local or downloaded
        // rows go to the else branch, which offers play and delete instead.
        if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !cacheService.isDownloaded(audioItem.uri)) {
          if (downloadOptionsEnabled) {
            CacheItem.CacheState downloadState;
            // Download entries are hidden while the file is queued, downloading, downloaded or
            // playing, so the same download is not started twice.
            if (cacheService != null && (downloadState = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED && downloadState != CacheItem.CacheState.DOWNLOADING && downloadState != CacheItem.CacheState.DOWNLOADED && downloadState != CacheItem.CacheState.PLAYING) {
              if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(Menu.NONE + 11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
              }
              menu.add(Menu.NONE + 12, index, Menu.NONE, R.string.audio_context_menu_download);
            }
          }
          if (cacheService != null && cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
            menu.add(Menu.NONE + 13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
          }
          CacheItem.CacheState streamState;
          if (cacheService != null && (streamState = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING) {
            menu.add(Menu.NONE + 14, index, Menu.NONE, R.string.audio_context_menu_stream);
          }
          // A row counts as the current track only if the service is on this playlist and this row
          // is the playlist's current index.
          boolean itemIsCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
          if (itemIsCurrentTrack && audioService.isPlaying()) {
            menu.add(Menu.NONE + 16, index, Menu.NONE, R.string.audio_context_menu_pause);
          }
          if (itemIsCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(Menu.NONE + 17, index, Menu.NONE, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(Menu.NONE + 18, index, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          }
          else {
            // For a row that is not playing, rewind is offered when the cache holds saved progress
            // for it.
            if (cacheService.getProgress(audioItem.uri) > 0) {
              menu.add(Menu.NONE + 18, index, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          }
        }
        else {
          boolean itemIsCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
          // Here the controls follow the playlist's own state, not the service's isPlaying.
          AudioService.PlaybackState state = playlist.state;
          // Play is hidden only when this row is the current track and is already playing.
          if (!itemIsCurrentTrack || state != AudioService.PlaybackState.Playing) {
            menu.add(Menu.NONE + 15, index, Menu.NONE, R.string.audio_context_menu_play);
          }
          if (itemIsCurrentTrack) {
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
              menu.add(Menu.NONE + 16, index, Menu.NONE, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped) {
              menu.add(Menu.NONE + 17, index, Menu.NONE, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(Menu.NONE + 18, index, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          }
          else {
            if (cacheService.getProgress(audioItem.uri) > 0) {
              menu.add(Menu.NONE + 18, index, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          }
          if (audioItem != null && cacheService.isDownloaded(audioItem.uri)) {
            menu.add(Menu.NONE + 19, index, Menu.NONE, R.string.audio_context_menu_delete);
          }
        }
      }
      if (showShareOption) {
        menu.add(Menu.NONE + 4, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Returns title to be used for analytics for this activity.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast31696_activity_title);
  }

  /**
   * Returns false to avoid coloring custom window color with theme color.
   */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Returns list of parent class names.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Returns true if this activity is a detail activity.
   */
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Returns true if this activity has a toolbar.
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Code 50 comes back from the write-settings screen. If the right is now granted and a request
    // is pending, the flow continues with the storage permission; otherwise the pending request is
    // dropped.
    switch (requestCode) {
      case 50: {
        if (canWriteSettings()) {
          if (pendingRequestGroup != -1 && pendingRequestItem != -1) {
            handleStoragePermission(pendingRequestGroup, pendingRequestItem);
          }
        }
        else {
          pendingRequestGroup = -1;
          pendingRequestItem = -1;
        }
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Called when back key is pressed
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Called when a button is clicked
   */
  @Override
  public void onClick(final View view) {
    // Handles the player buttons. Play, pause and stop go to the service as intents. Prev and next
    // only move the list's selection when the service is not on this playlist. The repeat
    // indicator cycles the repeat mode.
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands this playlist to the service first, so the button always plays this
          // screen's list.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Without a playlist, track 0 is requested.
          intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
          startService(intent);
          Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast31696");
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // The service is only told to skip when it plays this list; otherwise just the selection
        // moves and the list is redrawn.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // The shuffle mode is fixed; only the status text is looked up.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          getString(R.string.audio_shuffle_is_on);
        }
        else {
          getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each; a missing
        // playlist counts as OFF.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          }
          break;
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  /**
   * Called when item in context menu is selected
   */
  @Override
  public boolean onContextItemSelected(final MenuItem menuItem) {
    // The item id is the row index and the group picks the action. An item id of -1 and unknown
    // groups are passed to the superclass. Every group handled here returns true, even when it
    // ends up doing nothing.
    int itemId = menuItem.getItemId();
    if (itemId != -1) {
      switch (menuItem.getGroupId()) {
        case 1: {
          // Ringtone.
          if (ringtoneOptionEnabled) {
            if (canWriteSettings()) {
              // Menu.NONE is 0, so Menu.NONE + 1 is group 1, the ringtone type.
              handleStoragePermission(Menu.NONE + 1, itemId);
            }
            else {
              requestWriteSettingsPermission(Menu.NONE + 1, itemId);
            }
          }
        }
        break;

        case 2: {
          // Notification sound.
          if (notificationOptionEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(Menu.NONE + 2, itemId);
            }
            else {
              requestWriteSettingsPermission(Menu.NONE + 2, itemId);
            }
          }
        }
        break;

        case 3: {
          // Alarm sound.
          if (alarmOptionEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(Menu.NONE + 3, itemId);
            }
            else {
              requestWriteSettingsPermission(Menu.NONE + 3, itemId);
            }
          }
        }
        break;

        case 4: {
          // Share.
          if (showShareOption) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                String nowPlayingText = buildNowPlayingText(audioItem);
                // A row with no text at all falls back to the app name wrapped in listening_to.
                if (nowPlayingText.length() == 0) {
                  String title = AppHelper.getAppName(this, themeIndex);
                  nowPlayingText = getString(R.string.listening_to, title);
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }


            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
        }
        break;

        case 11: {
          // Download and play.
          boolean started = false;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              // A fresh id keeps this play PendingIntent apart from any earlier one.
              int pendingIntentId = IdGenerator.nextId();
              PendingIntent playPendingIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, pendingIntentId);
              if (playPendingIntent != null) {
                // With the cache service bound, the download starts directly; without it the same
                // request goes out as a DOWNLOAD intent that starts the service.
                if (cacheService != null) {
                  cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                }
                else {
                  Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", true);
                  intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(intent);
                }
                started = true;
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          // Tracked only when the download was actually requested.
          if (started) {
            Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast31696");
          }
        }
        break;

        case 12: {
          // Download.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                // Plain download with autoplay off; the row updates through later STATUS_CHANGE
                // broadcasts.
                cacheService.downloadAutoplay(audioItem.uri, false);
              }
              else {
                Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;

        case 13: {
          // Cancel download.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        break;

        // Stream and play do the same thing; whether the track streams or plays from cache is left
        // to the service.
        case 14:  // Stream
        case 15: {
          // Play.
          playTrack(itemId);
          Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast31696");
        }
        break;

        case 16: {
          // Pause.
          boolean itemIsCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
          if (itemIsCurrentTrack) {
            audioService.playerType = 2;

            audioService.setActive( true);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

        case 17: {
          // Stop.
          boolean hasAudioService = audioService != null;
          boolean itemIsCurrentTrack = hasAudioService && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
          if (itemIsCurrentTrack) {
            audioService.playerType = 2;
            audioService.setActive( true);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

        case 18: {
          // Rewind.
          if (audioService != null) {
            // Rewind seeks the service to 0 when the row is the current track, and sets the
            // cache's saved progress for the row to 0. Either change redraws the list.
            boolean mustRefresh = false;
            if (playlist != null) {
              boolean itemIsCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
              if (itemIsCurrentTrack) {
                audioService.playerType = 2;
                audioService.setActive( true);

                audioService.seekTo(0);
                mustRefresh = true;
              }
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(itemId), 0);
                mustRefresh = true;
              }
            }
            if (mustRefresh) {
              // Update CacheState.
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;

        case 19: {
          // Delete.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              }
              else {
                Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
        }
        break;

        // Only stores the item and opens the progress dialog; onPrepareDialog for
        // DIALOG_GET_TRACK_INFO starts the actual fetch.
        case 6: {
          // Show track info.
          AudioItem audioItem = null;
          if (playlist != null) {
            audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        }
        break;

        default: {
          return super.onContextItemSelected(menuItem);
        }
      }
    }
    else {
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /** Called when the activity is first created */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up the list, restores the saved state, reads any autoplay request and then gets the
    // playlist. It asks the manager to load it when it is expandable, builds it from resources
    // when it is not, or waits for the manager when it is already busy. Services and receivers are
    // attached later in onStart.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(Podcast31696.this);

    setToolbarTitle(R.string.Podcast31696_activity_title);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeIndex == -1) {
      themeIndex = AppHelper.getThemeIndex(this);
    }

    boolean trackInfoSet = false;
    // Restores the track-info dialog fields, the status text and the refresh flags; a restored
    // pendingItem counts as track info in progress.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBad7HtmlUri = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoSet = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the launching intent asks for no track.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }

    // Reset autoPlayFirst on each unique call to onCreate().
    autoPlayFirst = false;

    // The manager is idle, so this screen starts the work itself.
    if (!Podcast31696_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31696_track_types, R.array.Podcast31696_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // 24*60*60*1000 = 86,400,000 ms. The limit becomes 0 while a track-info dialog is showing
        // or being fetched.
        loadPlaylist(!showingTrackInfo && !trackInfoSet ? 24*60*60*1000 /* 24 hours */ : 0);
      }
      else {
        Playlist.PlaylistExpander config = new Playlist.PlaylistExpander(this);
        config.id = "Podcast31696/podcast_playlist_3";
        // Reads files, titles, descriptions and types from the resource arrays, so the playlist
        // exists before onCreate returns.
        config = config.fromResources(this, R.array.Podcast31696_track_files, R.array.Podcast31696_track_titles, R.array.Podcast31696_track_descriptions, R.array.Podcast31696_track_types);
        config.expandMode = Playlist.ExpandMode.MANUAL;
        config.shuffleMode = getShuffleMode();
        config.repeatMode = Playlist.RepeatMode.OFF;
        config.detailActivityClassName = "winston.churchill.quotes.dubapps.Podcast31696_Episode";
        playlist = config.build();
        updateAdapter();
      }
    }
    else {
      // The manager is already busy from an earlier instance, so its broadcast will deliver the
      // playlist. On a fresh start the expandable flag is recomputed, since there is no saved
      // state to restore it from.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31696_track_types, R.array.Podcast31696_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Podcast31696_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // The volume keys change the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Add an ad.
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Initialize last rotation.
    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

  }


  /**
   * Called to create a dialog to be shown
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    // Creates the two managed dialogs. The track-info dialog and its view are kept in fields so
    // onPrepareDialog and updateTrackInfoDialog can refill them. The progress dialog's cancel
    // listener cancels the running fetch.
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          /**
           * Called when the OK button is clicked
           */
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            // Clearing the flag stops onSaveInstanceState from reopening the dialog after
            // recreation.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          /**
           * Called when dialog cancelled
           */
          @Override
          public void onCancel(final DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        });
        dialog = trackInfoDialog = builder.create();
      }
      break;

      case DIALOG_GET_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          /**
           * Called when the dialog is cancelled
           */
          @Override
          public void onCancel(final DialogInterface dialog) {
            // Cancelling the spinner after the fetch has already finished finds no task and does
            // nothing.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });
      }
      break;

      default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Called to create the options menu
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Inflates the menu, pins or removes the share item, and keeps the refresh item only while
    // refreshNeeded is set.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (showShareMenu) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      // Restarts the spinner on the fresh menu when a refresh is still running.
      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }


  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the banner again into the same container once the superclass has handled the delayed
    // load.
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Called when activity is being destroyed
   */
  @Override
  public void onDestroy() {
    // Cancels any fetch and drops pendingItem so nothing is restarted. audioService is cleared so
    // later callbacks find no service.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;

    audioService = null;
    super.onDestroy();
  }


  /**
   * Called when an options menu item is selected
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {

      // Opens the episode screen for the current track only when the service is on this playlist
      // and a track is selected; otherwise a toast says there is none.
      case R.id.goto_current_track: {
        boolean started = false;
        if (playlist != null && audioService != null) {
          boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          int index = playlist.getCurrentIndex();
          if (isPlayingPlaylist && index != -1) {

            Intent intent = new Intent(this, Podcast31696_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast31696_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);
            started = true;
          }
        }
        if (!started) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
      }
      break;

      case R.id.preferences: {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        handled = true;
      }
      break;

      // Saves the scroll position first, so updateAdapter can restore it after the expanded list
      // arrives.
      case R.id.refresh: {
        saveScrollState();
        refreshPlaylist();
        handled = true;
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", "Podcast31696");
        Analytics.logEvent(getActivityTypeForAnalytics(), "Refresh", null);
        break;
      }

      // Both shuffle items leave handled false, so they fall through to the superclass.
      case R.id.shuffle_mode_off: {
      }
      break;

      case R.id.shuffle_mode_on: {
      }
      break;

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
      }
      break;

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
      }
      break;

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
      }
      break;

      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
      }
      break;

      // Share text comes from the service when a track is loaded: listening_to around the
      // now-playing text (unless it equals no_track), followed by the uri. Otherwise it comes from
      // buildNowPlayingText for the selected row. When both are empty it falls back to the app
      // name.
      case R.id.share: {
        String title = "";

        if (audioService != null && audioService.isTrackLoaded()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, nowPlayingText);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (title.length() > 0) {
              title += " ";
            }
            title += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          title = buildNowPlayingText(audioItem);
        }

        if (title.length() == 0) {
          title = AppHelper.getAppName(this, themeIndex);
          title = getString(R.string.listening_to, title);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(shareIntent);
        handled = true;
      }
      break;

      default: {
      }
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }


  /**
   * Called when about to pause the current activity
   */
  @Override
  public void onPause() {
    // Saves the scroll position and player state each time the screen pauses.
    super.onPause();
    saveScrollState();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    // For the info dialog, each of the artist, album, year, server and description sections is
    // shown only when its text is non-empty; a missing title is replaced by track_has_no_title.
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeader != null) {
            artistHeader.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeader != null) {
            artistHeader.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }
        View albumHeader = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeader != null) {
            albumHeader.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeader != null) {
            albumHeader.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }
        View yearHeader = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeader != null) {
            yearHeader.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeader != null) {
            yearHeader.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }
        View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeader != null) {
            shoutcastHeader.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeader != null) {
            shoutcastHeader.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }
        View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeader != null) {
            descriptionHeader.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the dialog has laid out its text; scrolling
              // earlier would have no height to scroll within.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeader != null) {
            descriptionHeader.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_GET_TRACK_INFO) {
      // Preparing the progress dialog starts the fetch for pendingItem. Live streams use
      // BadHtmlTask only when mayHaveValid7Html is true and otherwise go straight to an empty status.
      // Assets and remote files go through AssetInfoTask or RemoteInfoTask with the same callback.
      if (pendingItem != null) {
        final AudioItem audioItem = pendingItem;
        if (audioItem.type.isLiveStream()) {
          if (mayHaveValid7Html(audioItem.uri)) {
            pendingItem = audioItem;
            BadHtmlTask.Listener callback = new BadHtmlTask.Listener() {
              @Override
              public void onStreamStatus(final StreamStatus status) {
                showTrackInfo(audioItem, status);
              }

              @Override
              public void onError(final String uri, final int code) {
              }
            };
            BadHtmlTask task = new BadHtmlTask(callback);
            trackInfoTask = task;
            task.execute(audioItem.uri);
          }
          else {
            showTrackInfo(audioItem, StreamStatus.empty());
          }
        }
        else {
          pendingItem = audioItem;
          // The callback may run off the main thread, so both paths post their UI work to
          // uiHandler. Both clear the task and item before posting.
          TrackInfoCallback infoCallback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(final TrackInfo trackInfo) {
              trackInfoTask = null;
              pendingItem = null;
              // Show track info.
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    trackInfoTitle = audioItem.title;
                    trackInfoArtist = trackInfo.artist;
                    trackInfoAlbum = trackInfo.album;
                    trackInfoYear = trackInfo.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.logEvent(getActivityTypeForAnalytics(), "Show Track Info", "Valid");
                  }
                });
              }
            }

            public void onError() {
              trackInfoTask = null;
              pendingItem = null;
              // Show error.
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    trackInfoTitle = audioItem.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = "";

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.logEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error");
                  }
                });
              }
            }
          };
          // Asset tracks are read from the APK through a file descriptor and never touch the
          // network.
          if (audioItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(infoCallback);
            trackInfoTask = task;
            try {
              String uri = audioItem.uri;
              String audioFolder = playlist.folder;
              // With folder "audio" and uri "a.mp3" the asset path becomes "audio/a.mp3"; a null
              // or empty folder leaves the uri as it is.
              if (audioFolder != null && !"".equals(audioFolder)) uri = audioFolder + "/" + uri;
              task.execute(getAssets().openFd(uri));
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                  }
                });
              }
            }
          }
          else {
            RemoteInfoTask task = new RemoteInfoTask(infoCallback);
            trackInfoTask = task;
            task.execute(audioItem.uri);
          }
        }
      }
      else {
        // With no item to fetch, for example after recreation once the fetch had finished, the
        // spinner is simply removed.
        if (uiHandler != null) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          });
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  /**
   * Called when preparing to open options menu
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Shows "go to current track" only when the service is on this playlist and a track is
    // selected.
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      boolean enable = false;
      if (playlist != null && audioService != null) {
        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int index = playlist.getCurrentIndex();
        if (isPlayingPlaylist && index != -1) {
          enable = true;
        }
      }
      item.setVisible(enable);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    // Request codes 1 to 3 are the groups handleStoragePermission passed in, and the row comes
    // from pendingRequestItem. The pending state is cleared for every code, so a denial also drops
    // the request.
    switch (requestCode) {
      case 1: {
        // Ringtone.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;

      case 2: {
        // Notification sound.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;

      case 3: {
        // Alarm sound.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
        }
      }
      break;

      default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestGroup = -1;
    pendingRequestItem = -1;
  }

  /**
   * Called when restarting from stopped state
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on return. An EXPANDED status re-runs the expansion,
    // and a SAVED status reloads the file with the 24-hour limit.
    if (playlistExpandable) {
      AdLoader.onActivityRestart();
      PlaylistStatus status = Podcast31696_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24*60*60*1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy.
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause resets the
    // flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Called when activity is minimized so a snapshot may be taken
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // pendingItem is saved only while a fetch is running, and the scroll offset only while the
    // info dialog is open; onCreate reads all of these keys back.
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBad7HtmlUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Called when activity is being made visible
   */
  @Override
  public void onStart() {
    // Binds both services when no binding exists or is pending, and registers each receiver once.
    // A cache service that is already bound only reloads its cache files.
    super.onStart();

    playMode = PodcastPreferences.getDefaultPlayMode(this);

    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;
      // The audio service is only bound, so it runs while this screen is bound to it or while
      // started elsewhere.
      Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.START", null, this, AudioService.class);
      intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so a running download can outlast this
      // screen's binding.
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheBound) {
      if (cacheService != null) {
        // Preload cache file data.
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.mergeCacheFile(CACHE_FILE_NAME);
      }
    }

    // Each receiver is created and registered only when its field is null; onStop unregisters it
    // and clears the field, which keeps registrations balanced.
    if (cacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED");
      intentFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED");
      intentFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
      }
    }

    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED");
      intentFilter.addAction("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED");
      intentFilter.addAction("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED");
      intentFilter.addAction("winston.churchill.quotes.dubapps.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("winston.churchill.quotes.dubapps.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
  }

  /**
   * Called when activity is no longer visible
   */
  @Override
  public void onStop() {
    // Undoes onStart. It saves an expandable playlist unless the manager is already saving or
    // expanding, cancels the refresh, unbinds both services, detaches the cache from the adapter
    // and unregisters the receivers.
    super.onStop();
    if (playlistExpandable && !Podcast31696_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }
    if (audioBound || audioBindRequested) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
    }

    RecyclerView.Adapter basicAdapter = recyclerView.getAdapter();
    if (basicAdapter != null) {
      EpisodeAdapter adapter = (EpisodeAdapter)basicAdapter;
      adapter.setAudioCache(null);
    }

    // The cache is saved while cacheService still holds the service, before it is unbound and
    // cleared below.
    AudioCacheService.saveCacheIfChanged(this, cacheService);
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }

    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int titleColor) {
    // A swatch of -1 keeps the previous toolbar color.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives the set-ringtone service's success and error broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      // No feedback is shown for either result.
      if ("winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("winston.churchill.quotes.dubapps.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies playlists delivered by the manager. LOADED and EXPANDED replace the screen's playlist,
   * NOT_LOADED starts an expansion, and ERROR stops the spinner when expanding failed.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true when the service has no playlist or holds
        // the same one as the old list.
        boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          Playlist newPlaylist = Podcast31696_PlaylistManager.getCurrentPlaylist();
          if (newPlaylist != null) {
            playlist = newPlaylist;
            // Repeat is reset to OFF and shuffle to getShuffleMode on every load.
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            handPlaylistToService(playlist);

            updateAdapter();
            // Saves the loaded list straight back through the manager as the current playlist.
            savePlaylist();
            if (isPlayingPlaylist) { // If playing playlist. must set current audioService posision set to state in loaded playlist.
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
            supportInvalidateOptionsMenu();
          }
        }
      }
      else if ("winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved file could be used, so the list is expanded from resources.
        refreshPlaylist();
      }
      else if ("winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          Playlist newPlaylist = Podcast31696_PlaylistManager.getCurrentPlaylist();
          if (newPlaylist != null) {
            playlist = newPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            handPlaylistToService(playlist);
            updateAdapter();
            if (isPlayingPlaylist) { // If playing playlist. must set current audioService posision set to state in loaded playlist.
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
            supportInvalidateOptionsMenu();
          }
        }
        // The spinner stops even when the manager delivered no playlist.
        stopRefreshSpinner();
      }
      else if ("winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Playlist has been saved.
      }
      else if ("winston.churchill.quotes.dubapps.Podcast31696.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a status name the enum does not know.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            // Only ERROR_EXPANDING stops the spinner; other error statuses change nothing here.
            case ERROR_EXPANDING:
            stopRefreshSpinner();
            break;
          }
        }
      }
    }
  }

  /**
   * Redraws the list on cache status changes, toasts deletions and errors, and restarts the
   * refresh when one of this screen's cache files finishes loading.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               "winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (playlist != null) {
            playlist.indexOfUri(uri);
          }
        }
      }
      else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
        // The deletion toast appears only for uris found in this playlist.
        if (fromUri != null && fromUri.length() > 0) {
          boolean found = false;
          if (playlist != null) {
            found = playlist.indexOfUri(fromUri) != -1;
          }
          if (found) {
            Toast.makeText(Podcast31696.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FILENAME");
        // A load of either cache file can change many entries, so the refresh restarts and the
        // list is redrawn right away.
        if (filename != null && (filename.equals("audio_cache.dat") ||
                                  filename.equals(CACHE_FILE_NAME))) {
          if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
          }
          cacheRefreshTask = new CacheRefreshTask();
          if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
      }
      else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
        // Error broadcasts with a null or empty message show nothing.
        String message = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");
        if (message != null && message.length() > 0) {
          Toast.makeText(Podcast31696.this, message, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Updates the list, the seek bar and the title from player broadcasts.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();

      // Every broadcast is ignored unless the service is playing this screen's playlist, so
      // another playlist's player never touches this screen.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra reads as 0.
          int currentTime = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.SEEK_POSITION", 0);
          seekBar.setProgress(currentTime);
          if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(FormatUtils.formatTime(currentTime));
          }
        }
      }
      else if ("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }
      else if ("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("winston.churchill.quotes.dubapps.broadcast.ERROR".equals(action)) {
        // The error text replaces the track title and is kept in statusText, so it survives
        // recreation.
        String errorMessage = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
}
