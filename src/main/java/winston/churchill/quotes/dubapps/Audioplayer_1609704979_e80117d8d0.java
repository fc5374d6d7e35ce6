/*
 * Runs an audio player screen: a list of tracks with play, pause, previous, next, seek, shuffle
 * and repeat controls, which drives playback through a bound AudioService using both direct calls
 * and command intents. The playlist is either built straight from resource arrays or loaded,
 * expanded and saved by the PlaylistManager service, whose local broadcasts reach
 * PlaylistManagerReceiver; that receiver then syncs the result into the service and the list
 * adapter. AudioServiceReceiver turns service broadcasts into seek bar, time, title and play/pause
 * updates, but only while the service is playing this activity's own playlist. Shuffle and repeat
 * modes are saved in shared preferences and applied to both the local and the service playlist.
 * The track context menu sets sounds through SetRingtoneService after a two-stage permission flow,
 * shares text, controls cache downloads, and opens a track-info dialog that background tasks fill.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Is both the click listener for the transport buttons and the EpisodeAdapter listener for row
 * taps and row context menus. All three paths act on the same playlist field and the same bound
 * service, so any change to how one of them selects a track has to match the others.
 */
public class Audioplayer_1609704979_e80117d8d0 extends AndromoActivity implements
        View.OnClickListener,
        EpisodeAdapter.ItemClickListener,
        EpisodeAdapter.ItemMenuListener {

    /**
     * Request codes 1 to 3 have two uses. They are the runtime storage-permission request codes in
     * setSoundWithPermission, and onRequestPermissionsResult maps them back to the ringtone,
     * notification and alarm types. They must stay distinct from each other and from
     * REQUEST_WRITE_SETTINGS.
     */
    private static final int REQUEST_SET_UP_RINGTONE = 1;
    private static final int REQUEST_SET_UP_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_UP_ALARM_SOUND = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen. onActivityResult
     * checks for it and then resumes the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means the theme index is not resolved yet; onCreate fills it from
     * AppHelper.getThemeIndex. The share fallback text passes it on to look up the app name.
     */
    int themeId = -1;

    /**
     * Keys for the bundle written in onSaveInstanceState and read back in onCreate. Each key is
     * used on both sides, so renaming it on only one side silently drops that piece of state
     * across recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * This key is read from the launching intent, not from the saved bundle. A track index of 0 or
     * more asks the activity to start that track once both the playlist and the service are
     * available.
     */
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Ids of the two managed dialogs. The "get" dialog is a progress dialog whose onPrepareDialog
     * starts the lookup. The "show" dialog displays the fields that the lookup filled in.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean ready = true;

    /**
     * Shared by all instances of this activity. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stores the toolbar swatch color once onToolbarSwatchReady delivers a value other than -1.
     * The same color also becomes the controls' background.
     */
    private int swatchColor;
    /**
     * Holds the text last passed to setTrackTitle, even when no title view exists. Several places
     * compare it with the no_track string to decide whether a new title may overwrite it. It is
     * saved across recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is not cleared on
     * disconnect or in onStop. Callers null-check it or go through isPlayingCurrentPlaylist, which
     * does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache service connection. The service's callbacks set it, and cacheHelper is
     * dropped together with it on disconnect.
     */
    private boolean cacheServiceConnected;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache-state sync. onStop cancels it with interruption and clears the reference.
     */
    private CacheStateTask cacheTask;
    /**
     * The view inflated for the show-track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog body. It is reset to 0 whenever new info is
     * shown, saved while the dialog is open, and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track-info fields are filled by fillTrackInfo or by the TrackInfoCallback and displayed
     * by onPrepareDialog. A null or empty field hides its heading, divider and text. All of them
     * survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO),
     * because onPrepareDialog reads it to start the lookup, and it is saved as a Parcelable so a
     * recreated activity forces a fresh playlist load. It is cleared once a result or failure
     * arrives.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the last live-stream uri whose status lookup returned nothing, and isNewBadHtml
     * compares against it. Being volatile, a write made from the task callback is visible to other
     * threads.
     */
    volatile String lastBad7HtmlUri;
    /**
     * Decides where the playlist comes from. When true, it is loaded, expanded and saved through
     * the PlaylistManager service. When false, it is built once from the resource arrays in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point where both playlist and service exist plays track 0. onCreate
     * clears it, and onServiceConnected and refreshPlaylistAdapter each clear it once they act on
     * it.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It stays null until the options menu is built, and also when
     * needRefreshAction is false. While it is null, showRefreshSpinner can only record the request
     * in progressStarted.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was asked for before the refresh item existed. onCreateOptionsMenu then
     * shows it. It is saved across recreation, so a rotation during an expansion keeps the
     * spinner.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is restored from the bundle otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen. Its OK and cancel listeners clear
     * it. After recreation it makes onCreate force an immediate playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. onServiceConnected may replace it with the service's own
     * instance when both are the same playlist, so index and shuffle changes made by either side
     * are seen by both.
     */
    private Playlist playlist;
    private AudioCacheApi cacheHelper;
    /**
     * The seek bar, time views and title view are looked up lazily on first use. onStop clears
     * seekBar and trackTitleView, and playTrack clears trackTitleView, so the next use looks them
     * up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no sound request is pending. Both values are set before a permission dialog and
     * reset to -1 whenever the flow ends, whether by grant, refusal or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced with the stored default in onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * A single Toast reused by showToast, so rapid mode changes replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint colors, used until applyThemeColors computes them from the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding stays true from bindService until onStop. Together with serviceConnected it
     * keeps onStart from binding twice, and it tells onStop whether there is a binding to undo.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handlers. A flag must be true for
     * the entry to appear and for selecting it to act.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    /**
     * Chooses whether the share item is pinned to the toolbar with an icon or removed from the
     * menu.
     */
    private boolean showShareAction = false;
    /**
     * Flipped on each blink step. It holds the visibility the next step will apply.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread even when a task callback calls from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * The track index from the launching intent, or -1. It is consumed once by whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. The connection is bound in onStart, and again in
     * playTrack when not connected, then undone in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceReference.get() can return null, which is why audioService is null-checked
            // at every use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceConnected = true;
            // This runs before the playlist sync below, so it compares against the service's
            // current playlist. The adapter and auto-play handling that follow update the screen
            // again.
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // There are three cases. If the service already holds the same playlist, this activity
            // adopts the service's instance and gives it to the adapter. If the service holds a
            // different non-empty playlist, that playback is left alone. If the service holds
            // nothing, this playlist is handed to it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 0 marks the audio player as the service's client, and
                        // setActive(false) keeps the service from syncing with AudioCacheService.
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setActive(false);
                }
                // A track requested by the launching intent takes precedence over a pending
                // refresh. Both are one-shot: clearing refreshPending here also stops
                // refreshPlaylistAdapter from playing track 0 later. Both need playlist to be
                // non-null at this point.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators read the saved preferences first. They therefore show the stored
            // modes even when the service is playing some other playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. serviceBinding stays true, so onStart will not bind again
            // while this activity stays started, and onStop still unbinds.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceConnected = true;
            // The shared file becomes the current cache, and this player's own file, if it is
            // still there, is merged into it and deleted.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audioplayer_1609704979_e80117d8d0_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            cacheHelper = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkController timeBlinkTask = new BlinkController(new Runnable() {
        // Each run applies timeVisible and then inverts it, so successive runs alternate the
        // current-time label between visible and invisible. stopTimeBlink restores visibility when
        // the blinking ends.
        @Override
        public final void run() {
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
     * Polls the service position once a second while it plays. It reposts itself only while
     * isPlaying is true, so it stops on pause or stop; updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. setProgress clamps that to the bar's
                    // minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar. Because onStop nulls the seekBar
                        // field, a run after onStop finds no bar and stops rescheduling.
                        seekBar.postDelayed(Audioplayer_1609704979_e80117d8d0.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1609704979_e80117d8d0_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names that may act as this screen's parent, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text from one item. It is the title, then album, artist and year in
     * parentheses, joined by ", " with empty parts skipped, then the uri for remote items. For
     * example, title "Speech", empty album, artist "Narrator" and date "1940" give "Speech
     * (Narrator, 1940)". Without a title, only the uri is used. The result is wrapped in the
     * listening_to string unless it is empty.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String objectTitle = item.title;
            if ((objectTitle != null) && (objectTitle.length() > 0)) {
                String objectAlbum = item.album;
                String objectArtist = item.artist;
                String objectYear = item.date;
                boolean hasAlbum = (objectAlbum != null) && (objectAlbum.length() > 0);
                boolean hasArtist = (objectArtist != null) && (objectArtist.length() > 0);
                boolean hasYear = (objectYear != null) && (objectYear.length() > 0);
                // The branches place a comma only between parts that are present. Album with year
                // gives "(Album, 1940)", artist alone gives "(Narrator)", and no part at all
                // leaves the title without parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    objectTitle += " (";
                    if (hasAlbum) {
                        objectTitle += objectAlbum;
                        if (hasArtist) {
                            objectTitle += ", ";
                            objectTitle += objectArtist;
                        }
                        if (hasYear) {
                            objectTitle += ", ";
                            objectTitle += objectYear;
                        }
                    } else if (hasArtist) {
                        objectTitle += objectArtist;
                        if (hasYear) {
                            objectTitle += ", ";
                            objectTitle += objectYear;
                        }
                    } else if (hasYear) {
                        objectTitle += objectYear;
                    }
                    objectTitle += ")";
                }
                // Remote items get their uri appended after a space, so the shared text includes
                // where the audio plays from.
                if (item.isRemote()) {
                    String url = item.uri;
                    if (objectTitle.length() > 0) {
                        objectTitle += " ";
                    }
                    objectTitle += url;
                }
                description = objectTitle;
            } else {
                // Without a title, the uri is the whole description regardless of isRemote. It
                // stays empty when the uri is missing as well.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        // A non-empty description is wrapped in the listening_to string; an empty one is returned
        // as is, so callers fall back to the app name.
        if (description.length() == 0) {
            return description;
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Handles the return from the system write-settings screen. The result code is not used;
     * canWriteSettings decides. If the grant now exists and a request is pending, the flow
     * continues to the storage-permission stage. Otherwise the pending request is forgotten.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The second stage of setting a sound, once write-settings is available; this stage needs
     * WRITE_EXTERNAL_STORAGE. It first records the request code and track, so the rationale dialog
     * and onRequestPermissionsResult can resume later. If storage access is already granted, it
     * sets the sound at once and clears the pending values.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains first. Only its OK button
            // makes the request, and it passes pendingRequestCode as the request code so
            // onRequestPermissionsResult knows which sound type to set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener codeListener
                        = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1609704979_e80117d8d0.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, codeListener, cancelListener);
            } else {
                // No rationale is needed here, so the request goes straight to the system. Its
                // code of 1 to 3 maps back to the sound type in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A code outside 1 to 3 sets nothing, but the pending values below are still cleared.
            switch (requestCode) {
                case REQUEST_SET_UP_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_UP_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_UP_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. onCreate passes 0 when track-info state is being restored and one day
     * otherwise, and onRestart passes one day. The outcome is expected as one of the broadcasts
     * PlaylistManagerReceiver listens for.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1609704979_e80117d8d0_PlaylistManager.class);
        intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME",
                "Audioplayer_1609704979_e80117d8d0_playlist.json");
        intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal by cancel, so pending state is cleared on every way the dialog can
     * close.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows stream info for a live item. The lookup fields are cleared immediately. The dialog
     * swap is posted to the main-thread handler, so it runs on the UI thread whichever thread the
     * status callback runs on.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus status) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, rather than dismissDialog, discards the managed progress
                    // dialog, so onCreateDialog builds a fresh one for the next lookup.
                    Audioplayer_1609704979_e80117d8d0.this.removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, status);
                    // New info opens scrolled to the top. Only a saved scroll position from
                    // recreation should restore a different offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // The label depends on lastBad7HtmlUri, which onStreamStatus has already updated
                    // for an empty status, so a failed uri is logged as "Invalid 7.html".
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. The title is the item title, followed after a
     * blank line by the current song when there is one: "Radio" and "Song A" give "Radio", nl, nl,
     * "Song A". A status summary lists online state, listeners, peak, maximum and bitrate on
     * separate lines. Artist, album and year are blanked, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus status) {
        String shoutcastText;
        // The status is compared by reference with StreamStatus.empty(), the same value passed by
        // the cached-bad-uri path. A null or empty status gives just the title and no summary
        // section.
        if (status != null && status != StreamStatus.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = status.getSongTitle().length() > 0
                    ? item.title + nl + nl + status.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(status.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            status.currentListeners, status.uniqueListeners)).append(nl)
                    .append(getString(R.string.metadata_peak_listeners, status.peakListeners)).append(nl)
                    .append(getString(R.string.metadata_max_listeners, status.maxListeners)).append(nl)
                    .append(getString(R.string.metadata_bitrate, status.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL resets the
     * drawable and tints it with the inactive color. Any other value does the same as SEQUENTIAL
     * but returns before the shared tint line.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, which can be
     * separate objects. The mode is then saved under PLAYLIST_MODE and the indicator updated. A
     * non-empty message is shown as a toast, which the menu path skips by passing null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE builds a new order each time, even when shuffle was already on.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                // The local order is copied only when it exists and either the service list is
                // empty or missing, or the two sizes match. This keeps the copied indexes in
                // range: a five-entry order is not copied onto a six-item list, and the service
                // shuffles on its own instead.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // Keep the service's order in step with the list shown here.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously. getSavedShuffleMode reads this key back through
                // valueOf, so the stored text must stay an enum constant name.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat drawable and
     * differ by tint. Any other value falls back to the plain drawable, inactive tint, and returns
     * early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service takes the mode through setRepeatMode, while the local playlist takes it through
     * its field. The mode is saved under REPEAT_MODE, so later getRepeatMode calls return it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pause is shown only when the service is playing this activity's playlist. When another
     * playlist plays, or nothing plays, the play button shows instead. When both views exist,
     * exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null uri other than the last one whose status lookup came back empty. A null
     * uri gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBad7HtmlUri);
    }

    /**
     * A cached file counts as valid only when the cache service is bound, the name is non-empty,
     * and the file at the service's path exists. CacheStateTask calls this from its background
     * thread, so the disk check happens off the UI thread.
     */
    private boolean isCachedFileValid(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The first stage, used when canWriteSettings is false. OK opens the system write-settings
     * screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult checks again and
     * continues. Cancel or dismissal forgets the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:winston.churchill.quotes.dubapps"));
                        Audioplayer_1609704979_e80117d8d0.this.startActivityForResult(intent,
                                REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored. The Toast is created once with empty text and then has
     * its text replaced on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track that is
     * playing. Both callers assign it to the playlist field first. If the service's tracks differ
     * from it, it must still be the same playlist, or the method returns without handing it over.
     * The current index comes from the service when that index still points at the item actually
     * playing. Otherwise it is searched for by item and then by uri. Example: service index 3, but
     * the playing item sits at 5 in the new list, so index 5 is set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.hasSameTracks(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // The item search falls back to the uri when no equal item is found.
                            // When both searches fail, the index is -1, isValidIndex rejects it,
                            // and the new list keeps its own current index.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so a paused or playing state
                // survives a reload.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Reached even when the service had no playlist; player type 0 marks the audio
            // player as the service's client.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * With color -1, the active color is taken from the toolbar theme's primary text color. If
     * there is no toolbar theme, activeColor keeps its earlier value. The inactive color comes
     * from the theme's secondary text color, with activeColor as the second argument, or equals
     * activeColor when there is no theme. Transport buttons and times get the active color. The
     * shuffle and repeat indicators get the inactive one, until updateModeIndicators tints them by
     * mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapWithTheme(this, toolbarTheme),
                    activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order: storage mounted, playlist present, index valid, not a live stream, and
     * telephony for ringtones. Any failure shows a long toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type. Its
     * outcome arrives as broadcasts to SetRingtoneReceiver. A trackIndex of -1 reaches the "could
     * not get selected item" toast.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need a phone radio. Notification and alarm sounds are allowed
                    // without one.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("winston.churchill.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("winston.churchill.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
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
     * Sets the local current index even when nothing else happens. If the adapter has an item at
     * that index and the service is bound, it hands over the playlist and sends the play command
     * with TRACK_INDEX. startService delivers the command whether or not the connection is up.
     * When not connected, it binds again and leaves updateControls to onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setActive(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", index);
            startService(intent);
            // updateControls replaces the title only when trackTitleView is null (among other
            // cases). Dropping it here makes the new track's now-playing text show.
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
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
     * Maps the three RingtoneManager types to display names for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Records the text even when the view cannot be found, so state saving and the no_track
     * comparisons still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist descriptor with the saved modes and this class as the detail activity, and
     * stores it as the manager's current playlist. It then starts the EXPAND action with the four
     * parallel resource arrays, asking for the result to be saved to the JSON file. The spinner
     * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING error reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1609704979_e80117d8d0_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same id is given to the playlist built from resources in onCreate, so both routes
        // label one playlist alike.
        playlistExpander.id = "Audioplayer_1609704979_e80117d8d0/playlist_7";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.detailActivityClassName = getClass().getName();
        Audioplayer_1609704979_e80117d8d0_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1609704979_e80117d8d0_track_files);
        intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1609704979_e80117d8d0_track_titles);
        intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1609704979_e80117d8d0_track_descriptions);
        intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1609704979_e80117d8d0_track_types);
        intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME",
                "Audioplayer_1609704979_e80117d8d0_playlist.json");
        intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll row. For auto-play, the requested track plays only when the service is stopped, or
     * paused on a different playlist. Because && binds tighter than ||, a pause on this same
     * playlist does not restart the track. The request is consumed in every case.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play and no refresh pending, the method ends here and leaves the
                // flags unchanged.
                if (!refreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in a named preferences file, separate from the
     * activity-private file used for the scroll row.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("winston.churchill.quotes.dubapps.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns a mode whenever a preferences object exists, defaulting to OFF.
     * The playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a constant name, so
     * setRepeatMode must keep writing mode.name().
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same contract as getSavedRepeatMode, with SEQUENTIAL as the default when nothing is saved.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the row saved by saveScrollPosition, defaulting to 0. It scrolls only when the layout
     * manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist state name and current index. It is called from onPause and before a refresh, so
     * the reloaded list can return to the same row.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the bar if needed, zeroes it, and sets the time to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The central "is this our playback" test. It is false when the service is unbound, when there
     * is no playlist, or when the service holds another playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
     * hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (timeBlinkTask != null) {
            timeBlinkTask.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item exists, its action view becomes the progress layout and progressStarted
     * is false. Without the item, progressStarted is set so onCreateOptionsMenu shows the spinner
     * once the item exists.
     */
    private void showRefreshSpinner() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressStarted = startWhenReady;
    }

    /**
     * Restores the normal refresh icon and clears the pending request, so a later menu rebuild
     * does not show the spinner again.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        }
        progressStarted = false;
    }

    /**
     * Looks up the seek bar again on each call. When the service plays this playlist, the bar is
     * enabled. If a track is loaded, max, position, both times and possibly the title are set, and
     * the one-second updater starts while playing. Otherwise everything resets to 0:00 and the
     * no_track title, blinking stops, and the rows redraw. Without a seek bar, nothing is updated.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no view was cached, no text was set, or
                    // the text is still the no_track string. This keeps an error message or a
                    // newer now-playing text from being replaced.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = FormatUtils.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00 instead of a negative time.
                    setTotalTime(duration != -1 ? FormatUtils.formatTime(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call. It seeks only for user drags, so the
                // setProgress calls above do not loop back into the service.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist travels to the manager through its static current-playlist slot, set here
     * before the SAVE action starts, while the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1609704979_e80117d8d0_PlaylistManager.class);
        intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME",
                "Audioplayer_1609704979_e80117d8d0_playlist.json");
        Audioplayer_1609704979_e80117d8d0_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshes both indicators from the effective modes, with preferences taking precedence over
     * playlist and service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing when the time view was never looked up. Otherwise the label is forced visible,
     * because blinking may have stopped on the hidden phase.
     */
    private void stopTimeBlink() {
        if (timeBlinkTask != null && currentTimeView != null) {
            timeBlinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        Analytics.trackEvent("Audio", "Play", "Audioplayer_1609704979_e80117d8d0");
    }

    /**
     * Group ids encode the action and item ids carry the track index; onContextItemSelected
     * decodes both. Track info needs a non-null item. The ringtone entry also needs telephony.
     * Invalid indexes, or no playlist, leave the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // onBackPressed

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Hands the service this playlist and sends play with the current index. The index is
            // 0 without a playlist and -1 when the playlist has no selection.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    audioIntent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                    Analytics.trackEvent("Audio", "Play", "Audioplayer_1609704979_e80117d8d0");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, the service moves to the previous track.
                // Otherwise only the local selection moves and the list redraws, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances the playing list, or only the local
                // selection advances. MANUAL tells the playlist the move came from the user.
                if (isPlayingCurrentPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new state with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action. An item id of -1 goes
     * straight to super. A recognised group returns true even when its gate flag or a null check
     * stops it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent audioIntent = null;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Two permission stages apply. Write-settings comes first through the system
                    // screen, then storage access. When write-settings is already granted, the
                    // flow goes straight to the second stage.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_UP_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_UP_RINGTONE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_UP_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_UP_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_SET_UP_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_UP_ALARM_SOUND, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (canShare) {
                        int messageResId = -1;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                // When the item yields no description, the share falls back to
                                // "listening to" with the app name.
                                if (description.length() == 0) {
                                    description
                                            = getString(R.string.listening_to, AppHelper.getAppName(this,
                                            themeId));
                                }
                                audioIntent = new Intent(Intent.ACTION_SEND);
                                audioIntent.setType("text/plain");
                                audioIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                messageResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageResId = R.string.error_no_playlist;
                        }
                        if (messageResId != -1) {
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                        if (audioIntent != null) {
                            startActivity(audioIntent);
                        }
                    }
                    handled = true;
                    break;
                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // Download then play. It builds a PLAY PendingIntent for AudioService carrying the
                // index, player type, playlist id, manager prefix, optional title and a
                // PendingIntent that reloads the saved playlist. The cache service uses it to
                // start playback after the download. Separate request codes from IdGenerator keep
                // the two PendingIntents apart, since PendingIntent matching ignores extras.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && (audioItem.isDownloadable())
                                && (!audioItem.type.isLiveStream())) {
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = this.playlist;
                            String descTitle = audioItem.title;
                            Intent playIntent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra(
                                    "winston.churchill.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1609704979_e80117d8d0_PlaylistManager.getPrefix());
                            if ((descTitle != null) && (!descTitle.isEmpty())) {
                                playIntent.putExtra("winston.churchill.quotes.dubapps.extra.TITLE", descTitle);
                            }
                            Intent loadIntent = Audioplayer_1609704979_e80117d8d0_PlaylistManager.
                                    createLoadIntent(this, "Audioplayer_1609704979_e80117d8d0_playlist.json");
                            PendingIntent pendingLoad = PendingIntent.getService(this,
                                    IdGenerator.nextId(),
                                    loadIntent, 0);
                            playIntent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoad);
                            PendingIntent audioPendingIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playIntent, 0);
                            if (audioPendingIntent != null) {
                                // A bound cache service gets a direct call. Otherwise the same
                                // download goes out as a DOWNLOAD intent with autoplay on and the
                                // play PendingIntent attached.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true,
                                            audioPendingIntent);
                                } else {
                                    audioIntent = new Intent(
                                            "winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    audioIntent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI",
                                            audioItem.uri);
                                    audioIntent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", true);
                                    audioIntent.putExtra(
                                            "winston.churchill.quotes.dubapps.extra.AUTOPLAY_INTENT",
                                            audioPendingIntent);
                                    startService(audioIntent);
                                }
                                Analytics.trackEvent("Audio", "Play", "Audioplayer_1609704979_e80117d8d0");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Downloads without autoplay, either through the bound cache service or through a
                // DOWNLOAD intent. Live streams and items that are not downloadable are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && (audioItem.isDownloadable())
                                && (!audioItem.type.isLiveStream())) {
                            if (cacheService == null) {
                                audioIntent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                audioIntent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI",
                                        audioItem.uri);
                                audioIntent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", false);
                                startService(audioIntent);
                            } else {
                                cacheService.downloadAutoplay(audioItem.uri, false);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling a download needs the bound cache service. Without it, the selection
                // does nothing.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Both groups simply play the track. The service binds again if needed.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    Analytics.trackEvent("Audio", "Play", "Audioplayer_1609704979_e80117d8d0");
                    handled = true;
                    break;
                // Pause applies only when the service plays this playlist and the chosen track is
                // its current one. Pausing some other row has no effect.
                case 16:
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (playlist.isCurrentIndex(trackIndex))) {
                            audioService.playerType = 0;
                            audioService.setActive(false);
                            audioIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    handled = true;
                    break;
                // Stop has the same guard as pause: this playlist must be playing and the chosen
                // track must be current.
                case 17:
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (playlist.isCurrentIndex(trackIndex))) {
                            audioService.playerType = 0;
                            audioService.setActive(false);
                            audioIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    handled = true;
                    break;
                // Restarts from zero. For the playing track this means seeking the service to 0
                // and clearing its saved progress. For any other track only the saved progress is
                // cleared, which needs the cache service. The rows redraw only when something
                // changed.
                case 18:
                    if (audioService != null) {
                        boolean refresh = false;
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (playlist.isCurrentIndex(trackIndex))) {
                            audioService.playerType = 0;
                            audioService.setActive(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else if ((playlist != null) && (cacheService != null)) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file, either directly through the bound cache service or
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                audioIntent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                audioIntent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI",
                                        audioItem.uri);
                                startService(audioIntent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls stub, wires the buttons and list, then restores track-info and menu
     * state from the bundle. Next it obtains the playlist. When no manager job is running, an
     * expandable playlist is loaded from the JSON file, and a fixed one is built from resources
     * and shown at once. While a job runs, only the flags and the spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1609704979_e80117d8d0_activity_title);
        ViewStub infoStub = (ViewStub) findViewById(R.id.music_controls);
        if (infoStub != null) {
            infoStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps whatever id its own layout gives it instead of
            // taking one from the stub.
            infoStub.setInflatedId(View.NO_ID);
            View inflatedInfo = infoStub.inflate();
            if (inflatedInfo == null) {
                infoStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppHelper.getThemeIndex(this);
        }

        boolean gettingTrackInfo;
        // The track-info dialog being open, or a saved pendingItem, marks a lookup in progress.
        // Either one makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBad7HtmlUri = savedInstanceState.getString(KEY_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean(KEY_START_PROGRESS_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras give -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
        }
        refreshPending = false;
        if (!Audioplayer_1609704979_e80117d8d0_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1609704979_e80117d8d0_track_types,
                    R.array.Audioplayer_1609704979_e80117d8d0_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean forceLoad = (showingTrackInfo || gettingTrackInfo);
                // 1000 times 60 times 60 times 24 is 86,400,000 ms, one day, which fits in an int
                // before widening to long.
                final long msInOneDay = 1000 * 60 * 60 * 24;
                long maxAge;
                if (forceLoad) {
                    maxAge = 0;
                } else {
                    maxAge = msInOneDay;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander
                        = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audioplayer_1609704979_e80117d8d0/playlist_7";
                // The four arrays are read in parallel, so entry i of files, titles, descriptions
                // and types describes the same track.
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audioplayer_1609704979_e80117d8d0_track_files,
                        R.array.Audioplayer_1609704979_e80117d8d0_track_titles,
                        R.array.Audioplayer_1609704979_e80117d8d0_track_descriptions,
                        R.array.Audioplayer_1609704979_e80117d8d0_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.detailActivityClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // During a manager job on a fresh start, the flags are computed from the resources. On
            // recreation, the saved values from the bundle are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1609704979_e80117d8d0_track_types,
                        R.array.Audioplayer_1609704979_e80117d8d0_track_files);
            }
            if (Audioplayer_1609704979_e80117d8d0_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks for colors from the toolbar theme. onToolbarSwatchReady may apply different
        // colors later.
        applyThemeColors(-1);
    }

    /**
     * Binds with a START action and player type 0, registers three local receivers, and refreshes
     * the controls. Binding is asynchronous, so updateControls here sees either the service from a
     * previous connection or none. onServiceConnected updates again once the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if ((serviceConnected == false) && (serviceBinding == false)) {
            serviceBinding = true;
            Intent audioIntent = new Intent("winston.churchill.quotes.dubapps.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks pair with onStop, which unregisters each receiver and nulls it, so a
        // receiver is registered at most once per start.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter
                    = new IntentFilter("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("winston.churchill.quotes.dubapps.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter
                    = new IntentFilter("winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("winston.churchill.quotes.dubapps.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter
                    = new IntentFilter(
                    "winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                    "winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                    "winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                    "winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                    "winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        updateControls();
    }

    /**
     * Saves an expandable playlist unless a save is already running. It then cancels the cache
     * task, unbinds, and unregisters the receivers, so no service or manager broadcasts reach this
     * screen while it is hidden. Finally it drops the view references and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audioplayer_1609704979_e80117d8d0_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding is undone whether its connection has arrived or is still pending;
        // serviceBinding is reset together with serviceConnected.
        if (serviceConnected || serviceBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The paused-time blink ends with the screen; onServiceConnected starts it again on return.
        stopTimeBlink();
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saving the row on each pause lets both a later refresh and a recreated activity scroll back
     * to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Expandable playlists only. An EXPANDED status leads to a fresh expansion, and SAVED leads to
     * a reload with a one-day maximum age. Other statuses leave the current list in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status
                    = Audioplayer_1609704979_e80117d8d0_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long msInOneDay = 1000 * 60 * 60 * 24;
                loadPlaylist(msInOneDay);
            }
        }
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission. On a grant, the stored track gets that sound.
     * Other codes go to super. The pending values are cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_UP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_UP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_UP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned with an icon or removed entirely. No hidden entry stays in the
        // overflow.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping a reference to the refresh item lets showRefreshSpinner swap its action view. A
        // spinner requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes, so the menu
     * agrees with the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedItem = subMenu.findItem(getShuffleMode()
                        == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(modeId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Most items return true. The shuffle items apply the mode and still return false, so super
     * also sees them. The repeat items are consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            // Prefers the service's now-playing text, plus the uri for remote items, when a track
            // is loaded. Otherwise it uses the selected playlist item through describeItem. The
            // last fallback is "listening to" with the app name.
            case R.id.share: {
                String description = "";
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if ((currentTrackTitle != null) && (currentTrackTitle.length() > 0)
                            && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int selectedIndex = playlist.getCurrentIndex();
                    if (selectedIndex != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        description = describeItem(selectedItem);
                    }
                }
                if (description.length() == 0) {
                    description
                            = getString(R.string.listening_to, AppHelper.getAppName(this, themeId));
                }
                Intent audioIntent = new Intent(Intent.ACTION_SEND);
                audioIntent.setType("text/plain");
                audioIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(audioIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            // The row is saved before the expansion, so refreshPlaylistAdapter scrolls back to it
            // when the expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audioplayer_1609704979_e80117d8d0");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Does not call super, so any handling of this hook in the base activity does not run for this
     * screen.
     */
    @Override protected void onUserLeaveHint() {
    }

    /**
     * The show dialog inflates a fresh info view, and OK or cancel clears showingTrackInfo. The
     * get dialog is an indeterminate progress dialog whose cancel aborts the running lookup and
     * discards the dialog. Other ids go to super.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder
                        = new AlertDialog.Builder(this);
                AlertDialog.Builder buildData
                        = trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
                buildData = buildData.setView(trackInfoView);
                DialogInterface.OnClickListener dismissListener
                        = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                buildData = buildData.setPositiveButton(android.R.string.ok, dismissListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                buildData = buildData.setOnCancelListener(cancelListener);
                dialog = buildData.create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audioplayer_1609704979_e80117d8d0.this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener dlgCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a task exists. When the task has already
                        // finished, its own result path has removed the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Audioplayer_1609704979_e80117d8d0.this.removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(dlgCancel);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the show dialog, each section is filled, and its heading, divider and text are hidden
     * when the value is empty. For the get dialog, the lookup starts here, because managed dialogs
     * call this method each time they are shown.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out. It
                            // happens only when there is a description to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams fetch their status page unless the uri is the last one that came back
            // empty, in which case the dialog shows with an empty status. Other items read tags
            // from a bundled asset or from a remote uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        BadHtmlTask.Listener callback = new BadHtmlTask.Listener() {
                            @Override
                            public void onError(String uri, int code) {
                            }

                            @Override
                            public void onStreamStatus(StreamStatus status) {
                                // A null or empty status records this uri in lastBad7HtmlUri, so later
                                // requests for it skip the fetch.
                                if ((status == null) || (status == StreamStatus.empty())) {
                                    lastBad7HtmlUri = item.uri;
                                }
                                showTrackInfo(item, status);
                            }
                        };
                        BadHtmlTask task = new BadHtmlTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamStatus.empty());
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audioplayer_1609704979_e80117d8d0.this.removeDialog(DIALOG_GET_TRACK_INFO);
                                        if ((info != null) && (info.title != null) && (info.title.length() > 0)) {
                                            trackInfoTitle = info.title;
                                        } else {
                                            trackInfoTitle = item.title;
                                        }
                                        // A null info still shows the dialog, with the item title
                                        // and no artist, album or year sections.
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the playlist folder when one is set: folder "audio"
                    // and uri "a.mp3" open "audio/a.mp3". openFd throws IOException when the asset
                    // cannot be opened, and the dialog is then removed without showing info.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            String folderName = playlist.folder;
                            if (((folderName != null) && (!"".equals(folderName)))) {
                                assetName = folderName + "/" + assetName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audioplayer_1609704979_e80117d8d0.this.removeDialog(DIALOG_GET_TRACK_INFO);
                                        Analytics.logEvent("Audio", "Show Track Info", "Error (Asset not found)");
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed on the next main-thread turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audioplayer_1609704979_e80117d8d0.this.removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged, while the primary color is still
     * applied to the icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state. onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any info lookup so its callback cannot post a dialog onto a finished activity, then
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    } // onDestroy

    /**
     * The scroll offset is read from the live dialog only while it is showing. Otherwise the key
     * is not written, and onCreate falls back to 0.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_BAD_7_HTML, lastBad7HtmlUri);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_ACTION_READY, progressStarted);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    } // onSaveInstanceState


    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "winston.churchill.quotes.dubapps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist, reapply the saved
     * modes, sync with the service, and refresh the list and indicators. A load also saves the
     * list again and refreshes the controls. PLAYLIST_NOT_LOADED starts an expansion. An ERROR
     * carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // This is decided before the playlist field is replaced, so it compares the
                // service with the old list. It is false when unbound, or when the service holds a
                // different non-null playlist. A service with no playlist still gets the new one.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1609704979_e80117d8d0_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Writes the freshly loaded list back, with the current modes applied, to the
                    // JSON file.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1609704979_e80117d8d0_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshSpinner();
                return;
            }
            // Only ERROR broadcasts pass this test; PLAYLIST_SAVED needs no action.
            if (!"winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "winston.churchill.quotes.dubapps.Audioplayer_1609704979_e80117d8d0.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is dropped while the service plays some other playlist, so another player's
     * state never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateStr
                        = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.STATE");
                // valueOf needs the STATE extra to be present and to name a constant. A missing
                // extra throws NullPointerException.
                AudioService.PlaybackState playbackState
                        = AudioService.PlaybackState.valueOf(playbackStateStr);
                switch (playbackState) {
                    // Preparing already shows the pause button and a zero position, so the
                    // controls respond before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // After a stop, a real track title is cleared to empty, while the no_track
                    // text stays as it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition
                            = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(FormatUtils.formatTime(currentPosition));
                }
            } else if ("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText
                        = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, a real title becomes empty unless
                // the current text is no_track. For example, a stopped service that sends "Speech"
                // while the label says "Speech" leaves the label blank.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("winston.churchill.quotes.dubapps.broadcast.ERROR".equals(action)) {
                String errorMessage
                        = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Only user drags seek. The programmatic setProgress calls from the updater and receivers
     * arrive with fromUser false and are ignored.
     */
    private class SeekBarChangeListener implements
            SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (fromUser && (audioService != null)) {
                if (isPlayingCurrentPlaylist()) {
                    // The service seeks only for this playlist's playback. The time label follows
                    // the drag in both cases.
                    audioService.seekTo(progress);
                }
                setCurrentTime(FormatUtils.formatTime(progress));
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheStateTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean cacheAvailable = StorageUtils.isExternalStorageAvailable();
                boolean autoDownloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is the value each item
                    // is compared with.
                    AudioItem playingItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameItem(playingItem);
                            if (cacheService.isKnown(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && isCachedFileValid(cacheItem.fileName))) {
                                        cacheService.setLoaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && isCachedFileValid(cacheItem.fileName)) {
                                        cacheService.setLoaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the cacheItem fetched before the setLoaded
                                // or setStatus calls above, so these checks use the state the item
                                // had at the start of this iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadAutoplay(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isPlayingItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrent && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped service leaves the playing item's status as it is.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isKnown(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && isCachedFileValid(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setLoaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && isCachedFileValid(cacheItem.fileName)) {
                                        cacheService.setLoaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground. The rows redraw only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
