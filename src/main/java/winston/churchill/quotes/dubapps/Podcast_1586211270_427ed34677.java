/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback, downloads, ringtone
 * setting and track-info dialogs. The Playlist is built from the track resource arrays, or, for an
 * expandable list, comes from the PlaylistManager service, whose load, expand and save results
 * arrive as local broadcasts that replace the playlist field and refresh the adapter. onStart
 * binds AudioService and AudioCacheService and registers four broadcast receivers, and onStop
 * undoes that. The playlist, audioService and audioCacheService fields are shared by the player
 * buttons, both menus, the service connections and CacheSyncTask, which reconciles per-track cache
 * records on a background thread. Setting a ringtone can take two permission round trips, with the
 * pending request kept in two fields between them.
 */
package winston.churchill.quotes.dubapps;

import android.Manifest;
import android.annotation.SuppressLint;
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

import winston.churchill.quotes.dubapps.Playlist.AdvanceReason;
import winston.churchill.quotes.dubapps.Playlist.ExpandMode;
import winston.churchill.quotes.dubapps.Playlist.PlaylistExpander;
import winston.churchill.quotes.dubapps.Playlist.RepeatMode;
import winston.churchill.quotes.dubapps.Playlist.ShuffleMode;

/**
 * Serves as the click listener for the player buttons and as EpisodeAdapter's item-click and
 * item-menu listener. refreshAdapter passes this activity to the adapter constructor for those
 * roles, so row taps arrive in onItemClick and row menus are built in onCreateItemContextMenu.
 */
public class Podcast_1586211270_427ed34677 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.ItemClickListener, EpisodeAdapter.ItemMenuListener {

    /**
     * Static, so every instance shares one checker. isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Static, so one value serves every instance. For a remote item that is not yet downloaded,
     * onCreateItemContextMenu offers the download entries (groups 11 and 12) only while this is
     * true.
     */
    private static boolean downloadsEnabled;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, which is the main thread. showTrackInfo and onPrepareDialog post through it so
     * that dialog work and the fallback and failure handlers run there.
     */
    private final Handler mainHandler = new Handler();

    // Connections to services
    private boolean audioServiceBinding;
    /**
     * Both binding flags are set to true just before bindService and cleared in onStop. onStart
     * tests them together with the bound flags, so a bind that is already in flight is not
     * repeated. onStop unbinds when either the bound flag or the binding flag is set, so a
     * connection that never completed is still released.
     */
    private boolean audioCacheBinding;

    /**
     * Obtained in onCreate, before onStart uses it to register the four receivers.
     * LocalBroadcastManager delivers only broadcasts sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the most recent CacheSyncTask. startCacheSync cancels it before it starts a new one,
     * and onStop cancels and clears it, so a newer sync supersedes an older one.
     */
    private Podcast_1586211270_427ed34677.CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills its text views and
     * onSaveInstanceState reads its scroll view, and both skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * The dialog 2 instance, kept so updateTrackInfoDialog can refill it through onPrepareDialog
     * without showing it again.
     */
    private Dialog trackInfoDialog;
    /**
     * Vertical offset of the track-info scroll view. onSaveInstanceState captures it only while
     * the dialog shows, onCreate restores it, and onPrepareDialog scrolls back to it after the
     * description is set. showTrackInfo resets it to 0 for a newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The six track-info strings from here down are what dialog 2 displays. setTrackInfo writes
     * them, onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog
     * hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Context group 6 sets it before showDialog(3), and
     * onPrepareDialog(3) starts a task for it. showTrackInfo, the progress dialog's cancel, a
     * failed asset open and onDestroy clear it. It is saved under GettingTrackInfo, and a restored
     * value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingAudioItem;
    /**
     * The info task started by onPrepareDialog(3). Cancelling the progress dialog, or destroying
     * the activity, cancels it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address whose status fetch last failed. isNewTrackHtml compares against it so the same
     * address is not fetched again. volatile makes a write from another thread visible to the
     * reads on the main thread.
     */
    volatile String lastBad7HtmlUri;
    /**
     * Last text put on the track_title view. It is saved and restored so that an error message
     * shown there survives recreation.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. In onCreate
     * it chooses between loading through PlaylistManager and building from resources, and it gates
     * the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once both the playlist and the audio service are present, triggered
     * from the service connection or from refreshAdapter, and the flag is then cleared. onCreate
     * sets it to false.
     */
    private boolean playOnConnect;
    /**
     * Set to true while the system retains the instance across a configuration change, and reset
     * in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView episodeList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. onCreateOptionsMenu finds it when needRefreshAction holds and
     * leaves it null otherwise. Both indicator methods check it for null before changing its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh indicator should be showing. onCreateOptionsMenu applies it again
     * to a newly built menu, and it is saved and restored with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from
     * Playlist.isExpandable, so a list built straight from resources has no refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Holds -1 until onCreate reads the value from AppHelper. It is passed to AppHelper.getAppName
     * to build the fallback share text when a track has nothing to describe.
     */
    int themeIndex = -1;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel. onPrepareDialog fills
     * dialog 2 only while it is set. After recreation it makes onCreate load the playlist with a
     * max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The episode list on screen. The PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace it
     * with PlaylistManager's list, and onServiceConnected replaces it with the service's own
     * instance when it finds the same playlist there. CacheSyncTask reads it from its background
     * thread.
     */
    private Playlist playlist;
    private AudioCacheApi playlistCache;
    /**
     * progressUpdater and the position broadcast handler check it for null and skip their updates
     * while it is null. onStop clears it.
     */
    private SeekBar progressBar;
    /**
     * currentTimeView and trackTitleView are looked up on first use by setCurrentTimeText and
     * setStatusText. playTrack and onStop set trackTitleView to null, so the next status update
     * finds the view again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last toolbar colour reported by onToolbarSwatchReady, which ignores a colour of -1.
     */
    private int toolbarColor;

    // Pending ringtone request (1 ringtone, 2 notification, 3 alarm) and the index of its track.
    private int pendingRingtoneType = -1;
    /**
     * pendingRingtoneType holds the request type, 1 ringtone, 2 notification or 3 alarm, and this
     * field holds the track position. Both are -1 when nothing is pending. Every path that
     * finishes or abandons a request sets both back to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * playMode is read again from PodcastPreferences on every onStart, so STREAM is its value only
     * before the first start.
     */
    @SuppressWarnings({"FieldCanBeLocal"})
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * A single toast reused by setRepeatMode. Tapping the repeat button several times changes the
     * text of the visible toast instead of queuing one toast per tap.
     */
    private Toast toast = null;
    private int lastPosition = -536870913;
    private int lastSeekPosition = -536870913;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop. While it is
     * false, playTrack binds again.
     */
    private boolean audioServiceBound = false;
    /**
     * These flags gate menu entries. The three ringtone flags gate context groups 1 to 3 in
     * onContextItemSelected, shareEnabled gates the share entry in both context-menu methods, and
     * showShareAction decides whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Tracks which visibility the blink runnable applies next. It starts false, so the first blink
     * hides the time.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Screen rotation, read in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching Intent's AutoPlayTrack extra, or -1 when the extra is absent.
     * Whichever of onServiceConnected and refreshAdapter first sees both the playlist and the
     * service handles it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. It is bound in onStart, or by playTrack when not yet bound, and
     * released in onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Adopts the bound AudioService and reconciles the playlists. If the service has no
        // playlist, or an empty one, it takes this one. If it holds a matching one, this activity
        // switches to the service's instance so both share the current index and state. If it
        // holds a different playlist, neither side changes. Then a cache sync starts, a pending
        // auto play runs, and the options menu is rebuilt.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. The playlist work below runs only
            // when both the playlist and the service obtained from that reference are non-null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (Podcast_1586211270_427ed34677.this.playlist != null && Podcast_1586211270_427ed34677.this.audioService != null) {
                Playlist servicePlaylist = Podcast_1586211270_427ed34677.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service isn't managing a playlist, so give it ours
                    Podcast_1586211270_427ed34677.this.audioService.setPlaylist(Podcast_1586211270_427ed34677.this.playlist);
                    Podcast_1586211270_427ed34677.this.audioService.playerType = 2;
                    Podcast_1586211270_427ed34677.this.audioService.setActive(true);
                } else if (Podcast_1586211270_427ed34677.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // service is managing an identical playlist
                    Podcast_1586211270_427ed34677.this.playlist = servicePlaylist;
                    Podcast_1586211270_427ed34677.this.audioService.playerType = 2;
                    Podcast_1586211270_427ed34677.this.audioService.setActive(true);
                    // The adapter still holds the previous instance, so it is pointed at the
                    // adopted one to draw the service's current track and state.
                    EpisodeAdapter adapter = (EpisodeAdapter) Podcast_1586211270_427ed34677.this.episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Started here as well as on cache connect, because CacheSyncTask also syncs the
                // playing state when the audio service is present. startCacheSync cancels any
                // earlier run.
                startCacheSync();
                // An AutoPlayTrack index takes precedence over playOnConnect. Both are cleared so
                // that neither fires again from refreshAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                } else if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
            // onPrepareOptionsMenu shows goto_current_track only when the service is on this
            // playlist, so the menu is rebuilt once the service is known.
            Podcast_1586211270_427ed34677.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            audioServiceBound = false;
        }
    };
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        // Adopts the bound AudioCacheService, selects the shared cache file and merges this
        // podcast's file into it, then gives the adapter the cache and starts a sync. onStart
        // repeats the same file pair when the service is already bound, and a LOADED broadcast for
        // either file name starts another sync.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Podcast_1586211270_427ed34677.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast_1586211270_427ed34677_cache.dat");
            // Reactivates the audio service when it already holds this playlist, as the audio
            // connection does.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            EpisodeAdapter adapter = (EpisodeAdapter) Podcast_1586211270_427ed34677.this.episodeList.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and detaches the cache from the adapter. The audioCacheService
            // reference itself is dropped only in onStop.
            audioCacheBound = false;
            playlistCache = null;
            EpisodeAdapter adapter = (EpisodeAdapter) Podcast_1586211270_427ed34677.this.episodeList.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(null);
            }
        }
    };
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Each run flips currentTimeView between visible and invisible. timeBlinkVisible starts false,
     * so the first run hides the view, the second shows it, and so on. Nothing happens while the
     * view has not been found.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1586211270_427ed34677.this.currentTimeView != null) {
                if (timeBlinkVisible) {
                    Podcast_1586211270_427ed34677.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast_1586211270_427ed34677.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Sets the seek bar and time label from the service position, then schedules itself again 1000
     * ms later while the service reports playing. Once playback pauses or stops, the chain ends
     * after one last update. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1586211270_427ed34677.this.audioService != null && Podcast_1586211270_427ed34677.this.progressBar != null) {
                int position;
                position = Podcast_1586211270_427ed34677.this.audioService.getPosition();
                if (position != -1) {
                    Podcast_1586211270_427ed34677.this.progressBar.setProgress(position);
                    Podcast_1586211270_427ed34677.this.setCurrentTimeText(FormatUtils.formatTime(position));
                } else {
                    Podcast_1586211270_427ed34677.this.progressBar.setProgress(position);
                    Podcast_1586211270_427ed34677.this.setCurrentTimeText("0:00");
                }
                if (Podcast_1586211270_427ed34677.this.audioService.isPlaying()) {
                    Podcast_1586211270_427ed34677.this.progressBar.postDelayed(Podcast_1586211270_427ed34677.this.progressUpdater, 1000L);
                }
            }
        }
    };
    private AudioService audioService;

    /**
     * Wraps buildPlayIntent in a service PendingIntent, which context group 11 hands to
     * AudioCacheService with a download request. The caller passes a fresh requestCode from
     * IdGenerator because these Intents differ only in their extras, and PendingIntent matching
     * ignores extras. With equal request codes the earlier PendingIntent, carrying its old track
     * index, would be returned.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {

        Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the AudioService PLAY Intent. It carries the track index, the player type 2 used
     * throughout this activity, the playlist id when a playlist is given, PlaylistManager's action
     * prefix and, when non-empty, the track title. It also embeds a PendingIntent for
     * PlaylistManager's load Intent on the saved JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {

        Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586211270_427ed34677_PlaylistManager.getActionPrefix());

        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("winston.churchill.quotes.dubapps.extra.TITLE", trackTitle);
        }

        // The load intent travels inside the service Intent, wrapped in a PendingIntent
        Intent loadIntent = Podcast_1586211270_427ed34677_PlaylistManager.createLoadIntent(context, "Podcast_1586211270_427ed34677_playlist.json");
        // A fresh id from IdGenerator keeps each load PendingIntent distinct, for the same reason
        // as buildPlayPendingIntent's request code.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return intent;
    }

    /**
     * Returns a text description of audioItem.
     *
     * @param audioItem an AudioItem instance
     * @return a descriptive text
     */
    private String describeTrack(AudioItem audioItem) {

        // Builds "title (album, artist, date) uri" and drops the parts that are absent. For a
        // title Ep 1 with no album, an artist Artist A and a year, the result is "Ep 1 (Artist A,
        // <abbreviated date>) <uri>". With no album, artist or year, the brackets are left out. A
        // non-empty result is then wrapped in the listening_to string.
        String description = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // There's a track title
                //
                description = trackTitle;

                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.date;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += trackAlbum;
                        if (hasArtist) {
                            description += ", " + trackArtist;
                        }

                        if (hasYear) {
                            // The year goes through DateParser and is shown as a locale date with
                            // an abbreviated month, the same format in all three branches.
                            Date date = DateParser.parse(trackYear);
                            description += ", " + DateUtils.formatDateTime(
                                this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        description += trackArtist;
                        if (hasYear) {
                            Date date = DateParser.parse(trackYear);
                            description += ", " + DateUtils.formatDateTime(
                                this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(trackYear);
                        description += DateUtils.formatDateTime(
                            this,
                            date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    description += ")";
                }

                if (description.length() > 0) {
                    description += " ";
                }
                description += audioItem.uri;
            } else {
                // Without a title only the uri is used. A null or empty uri leaves the description
                // empty, and an empty description is returned as is.
                String trackFilename = audioItem.uri;
                if (trackFilename != null && trackFilename.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        // Callers test for this empty result and fall back to listening_to with the app name.
        if (description.length() == 0) {
            return description;
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Checks for permission to write external storage. If it is granted, sets the ringtone immediately; otherwise
     * remembers the request and asks for the permission.
     *
     * @param pendingRingtoneType request type: 1 ringtone, 2 notification, 3 alarm
     * @param pendingTrackIndex   index of the track
     */
    @SuppressLint("InlinedApi")
    private void setRingtoneWithPermission(int pendingRingtoneType, int pendingTrackIndex) {

        // Stored first, so the rationale dialog's callbacks and onRequestPermissionsResult can
        // still reach the request after this method returns.
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;

        // Check if we have write permission
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without the permission, the ringtone type itself becomes the request code, both in the
        // direct request below and in the rationale dialog's request. onRequestPermissionsResult's
        // cases 1 to 3 therefore match these requests and set the ringtone there when the
        // permission is granted.
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits for the user. OK requests the permission,
            // while the Cancel button or dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast_1586211270_427ed34677.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        Podcast_1586211270_427ed34677.this.pendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Podcast_1586211270_427ed34677.this.pendingRingtoneType = -1;
                                    Podcast_1586211270_427ed34677.this.pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Podcast_1586211270_427ed34677.this.pendingRingtoneType = -1;
                            Podcast_1586211270_427ed34677.this.pendingTrackIndex = -1;
                        }
                    });

                return;
            }

            // request permission
            //
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);

            // onRequestPermissionsResult() will be called as a result of requestPermissions() above, and if permission is granted, will retry.
            return;
        }

        // The permission is already granted. Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION
        // and 3 to TYPE_ALARM, and any other value sets nothing. The pending fields are cleared
        // either way.
        switch (pendingRingtoneType) {
            case 1:
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks PlaylistManager to load the saved JSON playlist, passing maxAge in milliseconds. The
     * answer comes back as a PLAYLIST_LOADED broadcast, which installs the list, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {

        Intent loadIntent = new Intent("winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677.PlaylistManager.action.LOAD", null, this, Podcast_1586211270_427ed34677_PlaylistManager.class);
        loadIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586211270_427ed34677_playlist.json");
        loadIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument. The
     * cancel listener covers dismissal without a button.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Receives fetched info for a track. It clears the task and the pending item at once. Then, on
     * the main thread, it removes progress dialog 3, stores the info, resets the scroll offset,
     * marks the dialog as showing and shows dialog 2, which onPrepareDialog fills. It also logs
     * whether the address differs from lastBad7HtmlUri.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStatus streamStatus) {

        trackInfoTask = null;
        pendingAudioItem = null;

        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next track-info
                    // request gets a fresh one from onCreateDialog.
                    Podcast_1586211270_427ed34677.this.removeDialog(3);
                    setTrackInfo(audioItem, streamStatus);
                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog runs inside showDialog and
                    // fills the views only while this flag is true.
                    Podcast_1586211270_427ed34677.this.showingTrackInfo = true;
                    Podcast_1586211270_427ed34677.this.showDialog(2);
                    String trackInfoType = (isNewTrackHtml(audioItem.uri)) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Podcast", "Show Track Info", trackInfoType);

                }
            });
        }
    }

    /**
     * Empties the track-info fields and the scroll position.
     */
    void clearTrackInfo() {
        this.trackInfoTitle = "";
        this.trackInfoAlbum = "";
        this.trackInfoArtist = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
        this.trackInfoScrollY = 0;
    }

    /**
     * Turns null track-info fields into empty ones and resets the scroll position, as is done
     * before dialog 2 is shown.
     */
    void prepareTrackInfo() {
        this.trackInfoTitle = this.trackInfoTitle != null ? this.trackInfoTitle : "";
        this.trackInfoAlbum = this.trackInfoAlbum != null ? this.trackInfoAlbum : "";
        this.trackInfoArtist = this.trackInfoArtist != null ? this.trackInfoArtist : "";
        this.trackInfoYear = this.trackInfoYear != null ? this.trackInfoYear : "";
        this.trackInfoShoutcast = this.trackInfoShoutcast != null ? this.trackInfoShoutcast : "";
        this.trackInfoDescription = this.trackInfoDescription != null ? this.trackInfoDescription : "";
        this.trackInfoScrollY = 0;
    }

    /**
     * Refills dialog 2 from the track-info fields when it has been created; otherwise does nothing.
     */
    void updateTrackInfoDialog() {
        if (this.trackInfoDialog != null) {
            onPrepareDialog(2, this.trackInfoDialog);
        }
    }

    /**
     * Sets the repeat mode in variables and preferences to repeatMode, and displays a toast with message
     * text if message is not empty.
     *
     * @param repeatMode off, one track or all tracks
     * @param message    a message about the new repeat mode
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {

        // Applies the mode to the service and to the playlist, then stores the enum name, for
        // example ALL_TRACKS, under REPEAT_MODE. commit writes the value synchronously before
        // returning.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("winston.churchill.quotes.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused. A null or empty message
            // shows nothing, which is how the options-menu repeat items change the mode without a
            // toast.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Set the track info values used by the track info dialog.
     *
     * @param audioItem    the track
     * @param streamStatus status of the shoutcast stream, or StreamStatus.empty() if not available
     */
    private void setTrackInfo(AudioItem audioItem, StreamStatus streamStatus) {

        String trackInfoTitle;
        String trackInfoShoutcast;

        // The stream status is used only when present and not the empty status. For example, an
        // item title News with a song title Track 9 gives News, two line separators, then Track 9,
        // while an empty song title leaves just the item title. The status text lists online or
        // offline (any non-zero serverStatus counts as online), current and unique listeners,
        // peak, max and bitrate, one per line.
        if (streamStatus != null && streamStatus != StreamStatus.empty()) {
            final String newline = System.getProperty("line.separator");

            if (streamStatus.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + streamStatus.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            trackInfoShoutcast = getString(streamStatus.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, streamStatus.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, streamStatus.maxListeners) + newline +
                getString(R.string.metadata_bitrate, streamStatus.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        this.trackInfoTitle = trackInfoTitle;
        this.trackInfoShoutcast = trackInfoShoutcast;
        // Artist, album and year are emptied on every call, so onPrepareDialog hides those
        // sections for fetched info. The description comes from the item itself.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Returns whether uri differs from the last bad 7.html source we've seen, or false if uri is null.
     *
     * @param uri the stream address
     * @return true if uri is not null and not the last bad 7.html source; false otherwise
     */
    private boolean isNewTrackHtml(String uri) {

        // lastBad7HtmlUri is saved and restored with the instance state, so skipping a failed
        // source also holds after recreation.
        return uri != null && !uri.equals(lastBad7HtmlUri);
    }

    /**
     * Returns whether audioFileName is an existing cached file.
     *
     * @param audioCacheService the cache service that names the file's path
     * @param audioFileName filename of a cached file
     * @return true if the file exists; false otherwise
     */
    private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String audioFileName) {
        // The checks short-circuit in order, so getFilePath is asked only about a non-null,
        // non-empty name, and a missing service simply gives false.
        return audioCacheService != null && audioFileName != null && audioFileName.length() > 0 &&
            new File(audioCacheService.getFilePath(audioFileName)).exists();
    }

    /**
     * Stores the request, then uses a dialog to offer the system write-settings screen for this
     * package, opened with request code 50. onActivityResult(50) checks canWriteSettings and
     * continues into setRingtoneWithPermission, which may then ask for the storage permission.
     * Declining here clears the pending request.
     */
    private void requestWriteSettingsPermission(int pendingRingtoneType, int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;

        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:winston.churchill.quotes.dubapps"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Podcast_1586211270_427ed34677.this.pendingRingtoneType = -1;
                            Podcast_1586211270_427ed34677.this.pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Podcast_1586211270_427ed34677.this.pendingRingtoneType = -1;
                    Podcast_1586211270_427ed34677.this.pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Remembers the text for onSaveInstanceState and shows it on the track_title view, looking the
     * view up on first use.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Set the appropriate playlist and playback position to the audio service.
     *
     * @param playlist The playlist to use.
     */
    private void applyPlaylistToService(Playlist playlist) {

        // Hands this playlist to the service while keeping the service's position. When the
        // service holds a list with different tracks but the same identity, as after an expand,
        // the index is recovered. When it holds a different playlist, the method returns and
        // leaves the service untouched. When the service has no list, the playlist is simply set.
        if (this.audioService != null && playlist != null) {
            Playlist serviceList = this.audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepareComparison();

                // With the same tracks, only the playback state is copied below. With different
                // tracks on a different playlist, the method returns without touching the service.
                if (!serviceList.hasSameTracks(this.playlist)) {
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Try the current position
                    int position = serviceList.getCurrentIndex();
                    // The service list's current index is kept while it still points at the
                    // service's current item. Otherwise the item is searched for in the new list,
                    // first as the same object and then by uri. For example, a current item whose
                    // uri sits at index 5 of the new list gives position 5. A position that is not
                    // valid for the new list leaves its current index unchanged.
                    if (position == -1 || !AudioItem.areSame(serviceList.getItem(position), this.audioService.getCurrentItem())) {
                        // Try the currently playing item
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = playlist.indexOf(audioItem);
                            if (position == -1) {
                                position = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (playlist.isValidIndex(position)) {
                        playlist.setCurrentIndex(position);
                    }
                }
                // Copied so that the context menu, which reads playlist.state, reflects what the
                // service is doing.
                playlist.state = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Moves the playlist to trackIndex. Then, when the adapter has that item and the service is
     * present, it gives the service the list and sends PLAY. A saved cache progress of 0 or more
     * is sent as SEEK_TO, so playback resumes where it left off. Without a service or item, only
     * the index changes.
     */
    private void playTrack(int trackIndex) {

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;

        EpisodeAdapter adapter = (EpisodeAdapter) this.episodeList.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null && this.audioService != null) {

            // Give the service the playlist and the right player type
            //
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);

            // Tell the service to play the playlist track at trackIndex
            //
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", trackIndex);

            if (this.audioCacheService != null) {
                int progress = this.audioCacheService.getProgress(audioItem.uri);
                if (progress >= 0) {
                    intent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", progress);
                }
            }

            startService(intent);

            // Cleared so that setStatusText looks the view up again.
            this.trackTitleView = null;

            // When not yet bound, the PLAY Intent is also used to bind. audioServiceBinding stops
            // onStart from binding a second time.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, index valid, not a live stream,
     * and telephony present when the type is TYPE_RINGTONE. Each failure shows a toast and stops.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type;
     * SetRingtoneReceiver listens for its result actions.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            String typeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // No telephony on this device, so a ringtone can't be set
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("winston.churchill.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("winston.churchill.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Given a ringtone type, returns a -- translated -- string description for the type.
     *
     * @param ringtoneType a RingtoneManager ringtone type, such as RingtoneManager.TYPE_RINGTONE
     * @return A translated string description of ringtoneType
     * @throws IllegalArgumentException if ringtoneType isn't a valid type
     * @see android.media.RingtoneManager#TYPE_RINGTONE
     * @see android.media.RingtoneManager#TYPE_NOTIFICATION
     * @see android.media.RingtoneManager#TYPE_ALARM
     */
    private String ringtoneTypeName(int ringtoneType) {

        int typeId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeId);
    }

    /**
     * Builds a playlist without fromResources, using the same id as onCreate's resource list, and
     * publishes it as PlaylistManager's current playlist. It then sends EXPAND with the four track
     * resource arrays and the save-after-expanding flag. The refresh indicator stays on until
     * PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING, arrives.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586211270_427ed34677_PlaylistManager.class);

        PlaylistExpander builder = new PlaylistExpander(this);

        builder.id = "Podcast_1586211270_427ed34677/podcast_playlist_5";
        builder.expandMode = ExpandMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.detailActivityClassName = "winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677_Episode";
        Playlist playlist = builder.build();

        Podcast_1586211270_427ed34677_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586211270_427ed34677_track_files);
        expandIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586211270_427ed34677_track_titles);
        expandIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586211270_427ed34677_track_descriptions);
        expandIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586211270_427ed34677_track_types);
        expandIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586211270_427ed34677_playlist.json");
        expandIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshIndicator();
    }

    /**
     * If {@code episodeList} has no adapter, create one with {@code playlist}; otherwise give the existing adapter
     * the playlist and cache. Then restore the list's scroll position and start any pending auto play.
     */
    private void refreshAdapter() {

        if (this.episodeList == null) {
            return;
        }

        // The first call creates the adapter with this activity as all three listeners and the
        // current cache, which may still be null. Later calls swap in the playlist and hand over
        // the cache once it is bound.
        if (this.episodeList.getAdapter() == null) {
            this.episodeList.setAdapter(new EpisodeAdapter(this, this, this, this.playlist, audioCacheService, R.layout.podcast_list_row_podcast_1586211270_427ed34677));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) this.episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setAudioCache(audioCacheService);
                }
            }
        }

        // Goes back to the position saved by saveListPosition, for example the one saved before a
        // refresh.
        restoreScrollPosition();

        // Auto play needs both the playlist and the service, so whichever arrives last triggers
        // it. && binds tighter than ||, so a track starts when the service is stopped, or when it
        // is paused on another playlist. For example, a service paused on this playlist with
        // autoPlayTrack 3 starts no playback, yet autoPlayTrack is still reset to -1.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistPlaying) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.playOnConnect) {
                // Play if stopped, or if paused on a different playlist.
                //
                boolean playlistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistPlaying) {
                    playTrack(0);
                }
            } else {
                return;
            }
            this.playOnConnect = false;
        }
    }

    /**
     * Returns the current shuffle mode, which is always ShuffleMode.SEQUENTIAL.
     *
     * @return The current shuffle mode.
     * @see ShuffleMode#SEQUENTIAL
     */
    private ShuffleMode currentShuffleMode() {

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

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0, and scrolls the
     * layout manager to it.
     */
    private void restoreScrollPosition() {

        int listIndex;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Save the current list position and, if there is a playlist, its player state and current track to
     * SharedPreferences.
     */
    private void saveListPosition() {

        if (this.layoutManager != null) {
            // NO_POSITION, which is -1, comes back when no row is completely visible, for example
            // on an empty list, and is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // The player state is stored as its enum name and the current track as its
                        // index. commit writes them synchronously, which matters because this runs
                        // from onPause.
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if and only if Podcast_1586211270_427ed34677.this.playlist corresponds to the audio service's playlist.
     *
     * @return true if audioService is playing this playlist
     */
    private boolean isPlayingThisPlaylist() {

        return this.audioService != null &&
            Podcast_1586211270_427ed34677.this.playlist != null &&
            Podcast_1586211270_427ed34677.this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Returns whether we may write system settings. Always true before Android 6.0, which doesn't need the
     * permission.
     *
     * @return true if we can write settings
     */
    @SuppressLint({"NewApi"})
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Start CacheSyncTask.
     */
    private void startCacheSync() {
        // A new task is created each time, because an AsyncTask can run only once. The previous
        // one is cancelled first, as onStop cancels only the task referenced here.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();

        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    // Returns true if the device has telephony, or if that can't be determined.
    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns true if external storage is available for read/write.
     *
     * @return true if external storage is mounted
     * @see android.os.Environment#MEDIA_MOUNTED
     * @see android.os.Environment#getExternalStorageState()
     */
    private static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If refreshMenuItem is not null, show the refresh progress on it. Set progressWhenReady to true, so a menu
     * created or rebuilt before hideRefreshIndicator shows the progress as well.
     */
    private void showRefreshIndicator() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
        }
        progressWhenReady = true;
    }

    /**
     * If refreshMenuItem is not null, stop showing the refresh progress on it. Set progressWhenReady to false.
     */
    private void hideRefreshIndicator() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylist() {

        // The playlist is handed over through PlaylistManager.setCurrentPlaylist before the SAVE
        // Intent is sent; the Intent itself carries only the file name.
        Intent saveIntent = new Intent("winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677.PlaylistManager.action.SAVE", null, this, Podcast_1586211270_427ed34677_PlaylistManager.class);
        saveIntent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586211270_427ed34677_playlist.json");
        Podcast_1586211270_427ed34677_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(final int trackIndex) {

        if (trackIndex < 0) {
            return;
        }

        // Launch episode activity
        //
        Intent intent = new Intent(this, Podcast_1586211270_427ed34677_Episode.class);
        // The episode screen gets the index in TRACK_INDEX and the playlist through
        // PlaylistManager.setCurrentPlaylist. CLEAR_TOP brings an existing episode activity
        // forward and removes the activities above it. The start itself is passed to
        // AdLoader.runAfterInterstitial.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast_1586211270_427ed34677_PlaylistManager.setCurrentPlaylist(this.playlist);

        AdLoader.runAfterInterstitial(this, new StartActivityAction(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Builds the entries for one row. Each entry uses the row position as its item id and the
        // action as its group id, which onContextItemSelected decodes.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            boolean indicate;
            // This branch covers items that can play now: not remote, local, or already
            // downloaded. The else branch covers items that must be fetched, where the download
            // and stream entries apply.
            if (item == null || !item.isRemote() || item.isLocal() || audioCacheService.isDownloaded(item.uri)) {
                // Show play, pause, stop, rewind depending on state
                //
                indicate = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(position);

                // indicate means this row is the service's current track on this playlist. The
                // state comes from playlist.state, which applyPlaylistToService copies from the
                // service. Play is offered unless that track is playing, pause while it is playing
                // or preparing, and stop unless it is stopped. Rewind is offered when the service
                // position is past 0, or, for other rows, when saved progress is past 0.
                AudioService.PlaybackState playbackState = this.playlist.state;
                if (!indicate || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (indicate) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                if (item != null && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            } else {
                String audioFile = item.uri;
                CacheItem.CacheState cacheState;

                // Show download options, if allowed
                //
                if (downloadsEnabled) {
                    indicate = false;
                    if (audioCacheService != null) {
                        cacheState = audioCacheService.getStatus(audioFile);
                        // Download entries appear only for an item that is not queued,
                        // downloading, downloaded or playing. Download-and-play is also hidden
                        // while the item streams.
                        indicate = cacheState != CacheItem.CacheState.QUEUED &&
                            cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                    }

                    if (indicate) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                audioFile = item.uri;
                indicate = false;
                if (audioCacheService != null) {
                    // The cancel entry appears only while the item is downloading.
                    indicate = audioCacheService.getStatus(audioFile) == CacheItem.CacheState.DOWNLOADING;
                }

                if (indicate) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                audioFile = item.uri;

                indicate = false;
                if (audioCacheService != null) {
                    cacheState = audioCacheService.getStatus(audioFile);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    indicate = cacheState != CacheItem.CacheState.STREAMING &&
                        cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                }

                if (indicate) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // Pause, stop and rewind for the current track
                //
                indicate = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(position);

                // Here the service's own flags decide, unlike the first branch, which reads
                // playlist.state.
                if (indicate && this.audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (indicate && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
        }

        // Share is added in both branches, and also when the cache service is not bound.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586211270_427ed34677_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Result of requesting permission to let us write settings.
                if (canWriteSettings()) {
                    // Continues only when both pending fields are set. setRingtoneWithPermission
                    // then checks the storage permission, which can lead to a second round trip.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    // Permission wasn't granted. Clean up.
                    this.pendingRingtoneType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }

        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // A player button was clicked, so let's handle it.
    //
    @Override
    public void onClick(View v) {
        // Null views are ignored. Play, pause and stop need the service and do nothing without it,
        // while previous and next fall back to the local playlist.
        if (v == null) {
            return;
        }

        Intent intent;
        final int vid = v.getId();

        // PLAY
        //
        if (vid == R.id.play) {
            if (null == this.audioService) {
                return;
            }

            // Gives the service the whole playlist and resumes at its current index, or at 0 with
            // no playlist. Unlike playTrack, it neither binds nor sends a saved SEEK_TO.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;

            intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);

            startService(intent);
            Analytics.trackEvent("Podcast", "Play", "Podcast_1586211270_427ed34677");
        }

        // PAUSE
        //
        else if (vid == R.id.pause) {
            if (null == this.audioService) {
                return;
            }
            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            startService(intent);
        }

        // STOP
        //
        else if (vid == R.id.stop) {
            if (null == this.audioService) {
                return;
            }
            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(intent);
        }

        // PREVIOUS
        //
        else if (vid == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist.
            // Otherwise the local current index moves and the rows redraw, so a later play starts
            // from the new track.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        // NEXT
        //
        else if (vid == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        // SHUFFLE indicator
        //
        else if (vid == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        }

        // REPEAT indicator
        else if (vid == R.id.indicator_repeat) {
            // Each tap advances OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
            // the new mode. With no playlist the mode counts as OFF, so the first tap selects
            // ONE_TRACK.
            RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        int position = item.getItemId();
        // An item id of -1 carries no row position, so the item goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action and the item id is the track position, both as set in
        // onCreateItemContextMenu. The groups are 1 to 3 for the ringtone types, 4 share, 6 track info,
        // 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17
        // stop, 18 rewind and 19 delete. The two methods must agree on these numbers.
        switch (item.getGroupId()) {

            case 1: // ringtone
                if (ringtoneEnabled) {
                    // The write-settings permission is checked first. With it, the storage
                    // permission step runs now. Without it, the system settings screen opens and
                    // the request resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String description;

                            // An empty description falls back to listening_to with the app name,
                            // as the Share action does.
                            description = describeTrack(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppHelper.getAppName(this, this.themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11: // download and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Only remote items that are not live streams can be downloaded. A bound cache
                    // service takes the request directly. Otherwise a DOWNLOAD Intent with
                    // AUTOPLAY true and the play PendingIntent starts the service, so the request
                    // is still sent before binding completes.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent autoPlayIntent = buildPlayPendingIntent(this, this.playlist, position, audioItem.title, requestCode);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", true);
                                intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1586211270_427ed34677");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Works like download and play, but without a PendingIntent and with AUTOPLAY false.
            case 12: // download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        Intent intent = null;
                        if (this.audioCacheService != null) {
                            audioCacheService.downloadAutoplay(audioItem.uri, false);
                        } else {
                            intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs the bound service; without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 19: // delete
                // Deleting works bound or unbound, through a direct call or through a DELETE
                // Intent.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        Intent intent = null;
                        if (this.audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case 6: // track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // Dialog 3 is the progress dialog. Its onPrepareDialog starts the fetch
                        // for pendingAudioItem, and showTrackInfo later replaces it with dialog 2.
                        this.pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 18: // rewind
                // Rewinding the service's current track on this playlist seeks to 0 and zeroes its
                // saved progress. For any other row, only the saved progress is reset. Both paths
                // need the audio service to be present, and the rows redraw only when something
                // changed.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 17: // stop
                // Stop and pause act only on the service's current track of this playlist; other
                // rows are ignored.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);

                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 16: // pause
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);

                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 14: // stream
            case 15: // play
                // Stream and play both go through playTrack; they differ only in which entry
                // onCreateItemContextMenu offered.
                playTrack(position);

                Analytics.trackEvent("Podcast", "Play", "Podcast_1586211270_427ed34677");
                break;

            default:
                // Unknown groups go to the superclass. Every handled group returns true, even when
                // a disabled flag or a missing service meant nothing was done.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list and restores saved state, reads the auto-play extra, then gets the playlist
     * in one of three ways. If PlaylistManager is already loading or expanding, it waits for that.
     * If the list is expandable, it asks PlaylistManager to load it. Otherwise it builds the list
     * from the track resource arrays at once. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        boolean restoredPending = false;

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        //
        setToolbarTitle(R.string.Podcast_1586211270_427ed34677_activity_title);

        // Prepare our list view.
        //
        this.episodeList = ((RecyclerView) findViewById(R.id.recycler));
        // Declares that adapter changes never alter the RecyclerView's own size.
        this.episodeList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.episodeList.setLayoutManager(this.layoutManager);

        // -1 marks the theme index as not yet read.
        if (this.themeIndex == -1) {
            this.themeIndex = AppHelper.getThemeIndex(this);
        }

        if (savedInstanceState != null) {
            // Restore all our state
            //
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7HtmlUri = savedInstanceState.getString("LastBad7Html");
            this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts like an open dialog when the playlist max age is
            // chosen below.
            restoredPending = this.pendingAudioItem != null;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See what intent launched us (if applicable).
        //
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.playOnConnect = false;

        // When PlaylistManager is already busy, no request is sent here; PlaylistManagerReceiver
        // handles its LOADED or EXPANDED broadcast. On a fresh start, the chained assignment sets
        // playlistExpandable and needRefreshAction to the same isExpandable result. After
        // recreation, the restored values are kept.
        if (Podcast_1586211270_427ed34677_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable =
                    this.needRefreshAction = Playlist.isExpandable(this, R.array.Podcast_1586211270_427ed34677_track_types, R.array.Podcast_1586211270_427ed34677_track_files);
            }

            if (Podcast_1586211270_427ed34677_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586211270_427ed34677_track_types, R.array.Podcast_1586211270_427ed34677_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 0 ms while track info was showing or being fetched, and otherwise
                // 86400000 ms, which is 24 hours.
                loadPlaylist(this.showingTrackInfo || restoredPending ? 0L : 86400000L);
            } else {
                // It's not expandable, so build the playlist from the resources
                //
                PlaylistExpander builder = new PlaylistExpander(this);

                builder.id = "Podcast_1586211270_427ed34677/podcast_playlist_5";
                // fromResources returns the builder to use from here on, so the variable is
                // reassigned.
                builder = builder.fromResources(
                    this,
                    R.array.Podcast_1586211270_427ed34677_track_files,
                    R.array.Podcast_1586211270_427ed34677_track_titles,
                    R.array.Podcast_1586211270_427ed34677_track_descriptions,
                    R.array.Podcast_1586211270_427ed34677_track_types
                );
                builder.expandMode = ExpandMode.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.detailActivityClassName = "winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677_Episode";
                this.playlist = builder.build();
                // The list view already exists, so the adapter is created at once. With no service
                // yet, auto play waits for onServiceConnected.
                refreshAdapter();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout. onDelayedAdLoad loads it again there.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current rotation, so we can detect screen rotations.
        //
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Creates dialog 2, the track-info dialog built on the inflated layout, and dialog 3, an
     * indeterminate progress dialog. Dialog 2 keeps its view and dialog in fields, and dismissing
     * it either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int which) {

        Dialog dialog;

        switch (which) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = this.trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int ignored) {
                            Podcast_1586211270_427ed34677.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Podcast_1586211270_427ed34677.this.showingTrackInfo = false;
                        }
                    }).create();
                break;

            case 3: // getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so it is
                // rebuilt next time. With no task, the cancel only dismisses the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Podcast_1586211270_427ed34677.this.trackInfoTask != null) {
                            Podcast_1586211270_427ed34677.this.trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(which);
        }

        return dialog;
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh items, and applies again a refresh
     * indicator that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Apply an indicator request made before this menu existed.
            if (this.progressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            this.refreshMenuItem = null;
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
     * Stops any running info fetch and drops the pending item and the service reference, which
     * otherwise stay set after onStop unbinds.
     */
    @Override
    public void onDestroy() {

        // Cancel any existing task
        //
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                boolean done = false;

                // Opens the current episode only when the service plays this playlist and the
                // playlist has a current index, the same test onPrepareOptionsMenu uses to show
                // this item. Otherwise a toast says there is no current track.
                if (this.playlist != null && this.audioService != null) {
                    boolean onThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int trackIndex = this.playlist.getCurrentIndex();
                    if (onThisPlaylist && trackIndex != -1) {
                        done = true;

                        intent = new Intent(this, Podcast_1586211270_427ed34677_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast_1586211270_427ed34677_PlaylistManager.setCurrentPlaylist(this.playlist);

                        startActivity(intent);
                    }
                }

                if (!done) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.refresh:
                // The list position is saved first, so refreshAdapter scrolls back to it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586211270_427ed34677");

                Analytics.logEvent("Podcast", "Refresh", null);
                break;

            case R.id.share: {
                String shareText = "";
                // With a loaded track, the share text is listening_to with the service's
                // now-playing text, unless that text is empty or the no_track placeholder, then a
                // space and the current item's uri. For a title Ep 3 and a uri ep3.mp3, that is
                // the listening_to text for Ep 3 followed by " ep3.mp3". Without a loaded track,
                // the playlist's current track is described instead, and an empty result falls
                // back to the app name.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    AudioItem audioItem;
                    String trackTitle = this.audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppHelper.getAppName(this, this.themeIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.repeat_mode_off:
                // The repeat items pass a null message, so no toast appears. Without a playlist,
                // the superclass handles the item.
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                // Shuffle mode is fixed, so leave these to the superclass
                handled = super.onOptionsItemSelected(item);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onPause() {

        // After super, the list position and player state are written to preferences, so they are
        // kept before the activity can be stopped or killed.
        super.onPause();

        // Save our list position for next time.
        //
        saveListPosition();

        this.retainingInstance = false;
    }

    /**
     * For dialog 2, fills the track-info views from the fields. For dialog 3, starts the fetch
     * that ends in showTrackInfo or in a posted fallback or failure handler. showDialog calls it
     * on every show, and updateTrackInfoDialog calls it to refill dialog 2.
     */
    @SuppressLint({"NewApi"})
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The views are filled only while the dialog should be showing. Each section below
            // shows its heading, line and text for a non-empty value and hides all three
            // otherwise. A missing title shows track_has_no_title instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {

                // Title
                //
                TextView tv;
                tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                //
                View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
                View horizontalLine = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Album
                //
                headerView = this.trackInfoView.findViewById(R.id.album_heading);
                horizontalLine = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Year
                //
                headerView = this.trackInfoView.findViewById(R.id.year_heading);
                horizontalLine = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Shoutcast metadata
                //
                headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                horizontalLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Description
                //
                headerView = this.trackInfoView.findViewById(R.id.description_heading);
                horizontalLine = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        //
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // Posted so that the scroll runs after the new text has been laid out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast_1586211270_427ed34677.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = this.pendingAudioItem;
            if (audioItem != null) {
                // A live stream gets a status fetch for its uri, unless the uri equals
                // lastBad7HtmlUri, in which case the dialog shows at once with an empty status.
                // Other items get a metadata task: an asset is opened from the app's assets, and
                // anything else is read from its uri.
                if (audioItem.type.isLiveStream()) {
                    // Try to get the 7.html shoutcast info
                    //
                    if (isNewTrackHtml(audioItem.uri)) {
                        this.pendingAudioItem = audioItem;
                        Podcast_1586211270_427ed34677_StreamStatusListener listener = new Podcast_1586211270_427ed34677_StreamStatusListener(this, audioItem);
                        BadHtmlTask badHtmlTask = new BadHtmlTask(listener);
                        this.trackInfoTask = badHtmlTask;
                        badHtmlTask.execute(new String[]{audioItem.uri});
                    } else {
                        // This is the last bad 7.html source we got, so there's no point trying again.
                        //
                        showTrackInfo(audioItem, StreamStatus.empty());
                    }
                } else {
                    this.pendingAudioItem = audioItem;
                    Podcast_1586211270_427ed34677_TrackInfoListener listener = new Podcast_1586211270_427ed34677_TrackInfoListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String filepath;
                            filepath = audioItem.uri;

                            String audioFolder;
                            audioFolder = this.playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                // Asset paths are relative to the playlist folder, so a folder
                                // audio and a uri ep1.mp3 give audio/ep1.mp3.
                                filepath = audioFolder + '/' + filepath;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            this.trackInfoTask = null;
                            this.pendingAudioItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Podcast_1586211270_427ed34677_TrackInfoFallback(this, audioItem));
                            }

                            return;
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No pending item
                if (this.mainHandler != null) {
                    // With nothing pending, a failure handler is posted to the main thread and the
                    // case is logged.
                    this.mainHandler.post(new Podcast_1586211270_427ed34677_TrackInfoFailure(this));
                }
                Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // goto_current_track is visible only when a playlist and a service both exist, the service
        // is on this playlist, and the current index is not -1.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = true;
            if (this.playlist == null || this.audioService == null) {
                enabled = false;
            } else {
                enabled &= this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                enabled &= this.playlist.getCurrentIndex() != -1;
            }
            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the ringtone request type passed by setRingtoneWithPermission, and
        // pendingTrackIndex holds the track position. Both pending fields are cleared afterwards
        // whatever the result and whatever the request code, so a denied permission drops the
        // request.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed here. An EXPANDED status is expanded again, a SAVED
     * one is reloaded with a 24-hour max age, and other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast_1586211270_427ed34677_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
     * Marks that the instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending item is written only when present, so a null restored in onCreate means no
        // fetch was in progress.
        if (this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }

        outState.putString("LastBad7Html", this.lastBad7HtmlUri);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the view, and only while the dialog shows. Otherwise
        // the key is absent and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the play mode, binds AudioService, starts and binds AudioCacheService, and registers
     * the four receivers. The flag and null checks mean that a second onStart without an onStop
     * adds no second binding or registration.
     */
    @Override
    public void onStart() {

        super.onStart();
        IntentFilter filter;

        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Get the audio service...
        //
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            // The audio service is only bound here, with a START action and player type 2. The
            // PLAY Intents in other methods are what start it.
            Intent startServiceIntent = new Intent("winston.churchill.quotes.dubapps.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
            bindService(startServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;

            Intent startCacheServiceIntent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while it is bound.
            startService(startCacheServiceIntent);
            bindService(startCacheServiceIntent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast_1586211270_427ed34677_cache.dat");
        }

        // Handle broadcasts from AudioCacheService
        //
        if (this.audioCacheReceiver == null) {

            filter = new IntentFilter("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match; broadcasts
            // with no category match as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        // Handle broadcasts from AudioService
        //
        if (this.audioServiceReceiver == null) {

            filter = new IntentFilter("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("winston.churchill.quotes.dubapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Handle broadcasts from SetRingtoneService
        //
        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("winston.churchill.quotes.dubapps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Handle broadcasts from Podcast_1586211270_427ed34677_PlaylistManager
        //
        if (this.playlistManagerReceiver == null) {

            filter = new IntentFilter("winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless PlaylistManager is already saving or
     * expanding, then cancels the sync, unbinds the audio service, detaches the cache from the
     * adapter, saves and unbinds the cache, unregisters the receivers, drops the cached views and
     * hides the refresh indicator.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (this.playlistExpandable && !Podcast_1586211270_427ed34677_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any background operations
        //
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.audioServiceBound || this.audioServiceBinding) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        // The adapter loses the cache before the service reference is dropped below.
        EpisodeAdapter adapter = (EpisodeAdapter) this.episodeList.getAdapter();
        if (adapter != null) {
            adapter.setAudioCache(null);
        }

        // The cache is saved while the service reference is still held, before unbinding clears
        // it.
        AudioCacheService.saveCacheIfChanged(this, this.audioCacheService);
        if (this.audioCacheBound || this.audioCacheBinding) {
            unbindService(this.audioCacheServiceConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
            this.audioCacheService = null;
        }

        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropped so that the next lookups find the views again.
        this.trackTitleView = null;
        this.progressBar = null;

        // This also clears progressWhenReady. If onRestart expands the playlist again,
        // expandPlaylist shows the indicator once more.
        hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {

        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * Intentionally does nothing.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each playlist item's cache record with the files on storage and, when the audio
     * service is connected, with what it is playing. It runs off the main thread, reads the
     * activity's playlist and services once at its start, and stops early once cancelled. It
     * returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;
            // onStop and onDestroy clear these fields on the main thread while this runs.
            final Playlist playlist = Podcast_1586211270_427ed34677.this.playlist;
            final AudioCacheService audioCacheService = Podcast_1586211270_427ed34677.this.audioCacheService;
            final AudioService audioService = Podcast_1586211270_427ed34677.this.audioService;
            // Nothing is checked without both a playlist and a cache service. Storage availability
            // and the download permission are read once for the whole pass.
            if (playlist != null && audioCacheService != null) {
                boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
                boolean downloadsAllowed = StorageUtils.isDownloadAllowed();

                // With an audio service we also sync the playing state of the current track.
                //
                if (audioService != null) {
                    // boundItem is the service's current item when the service holds this
                    // playlist, and AudioItem.empty() otherwise. Each track is compared with it
                    // through isSameItem.
                    boolean playlistBound = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem boundItem = playlistBound ? audioService.getCurrentItem() : AudioItem.empty();

                    AudioItem item;
                    int trackCount = playlist.size();
                    // isCancelled is checked before each track, so a cancel from startCacheSync or
                    // onStop ends the pass early. AsyncTask then calls onCancelled, which does
                    // nothing, instead of onPostExecute.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean itemBound = item.isSameItem(boundItem);

                        if (audioCacheService.isKnown(fromUri)) {
                            // Update CacheItem if needed
                            //
                            CacheItem cacheItem = audioCacheService.getItem(fromUri);
                            // A record flagged downloaded whose file is gone, or whose storage is
                            // unavailable, is marked not loaded. For example, downloaded true with
                            // the file missing leads to setLoaded(uri, false) and sets changed to
                            // true.
                            if (cacheItem.downloaded) {
                                // If the downloaded file is gone, mark it as not downloaded.
                                //
                                boolean hasDownload = hasExternalStorage && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                if (!hasDownload) {
                                    audioCacheService.setLoaded(fromUri, false);
                                    changed = true;
                                }
                            } else {
                                // A record in state DOWNLOADED that is not flagged downloaded is
                                // settled one way or the other. If the file is present it is
                                // marked loaded; if not, its state is reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Mark it downloaded if the file is there, else reset its state.
                                    //
                                    boolean isDownloaded = hasExternalStorage && isCachedFileAvailable(audioCacheService, cacheItem.fileName);

                                    if (isDownloaded) {
                                        audioCacheService.setLoaded(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads resume only when downloads are allowed, and only
                            // for remote items that are not live streams, with autoplay off.
                            if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                // Resume queued downloads
                                //
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.downloadAutoplay(item.uri, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // If we're not playing it
                                //
                                if (!playlistBound || !itemBound) {
                                    // A record left PLAYING or STREAMING for a track the service
                                    // is not on is set to STOPPED.
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Done after the block above, in case a 'playing'
                        // item has been set back by it
                        //
                        if (playlistBound && itemBound) {
                            CacheItem.CacheState cacheState;
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused. In any other state
                            // the record is left alone and the loop moves to the next track.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            audioCacheService.setStatus(fromUri, cacheState);
                            changed = true;
                        }
                    }
                } else {
                    // No audio service yet: only check whether the
                    // downloaded files are still there.
                    //
                    AudioItem item;
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        // Is it in our cache at all?
                        //
                        if (audioCacheService.isKnown(fromUri)) {
                            CacheItem cacheItem = audioCacheService.getItem(fromUri);
                            if (cacheItem.downloaded) {
                                // If the downloaded file is gone, mark it as not downloaded.
                                //
                                boolean hasDownload = hasExternalStorage && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                // When the file is still present, both the record and changed are
                                // left untouched.
                                if (hasDownload) {
                                    continue;
                                }
                                audioCacheService.setLoaded(fromUri, false);
                            } else {
                                // Records that are neither flagged downloaded nor in state
                                // DOWNLOADED need no check.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                // Mark it downloaded if the file is there, else reset its state.
                                //
                                boolean isDownloaded = hasExternalStorage && isCachedFileAvailable(audioCacheService, cacheItem.fileName);

                                if (isDownloaded) {
                                    audioCacheService.setLoaded(fromUri, true);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after one of the setLoaded or setStatus calls above.
                            changed = true;
                        }
                    }
                }
            }

            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Runs on the main thread. The adapter redraws only for a pass that was not cancelled
            // and changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Podcast_1586211270_427ed34677.this.episodeList != null) {
                RecyclerView.Adapter adapter = Podcast_1586211270_427ed34677.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Handle broadcasts from AudioService
    //
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts only while the service plays this playlist, so broadcasts about another playlist
         * leave this screen alone. State changes redraw the rows, position changes update the seek
         * bar and time, and an error message replaces the status text. Now-playing text and track
         * changes need no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!Podcast_1586211270_427ed34677.this.isPlayingThisPlaylist()) {
                return;
            }

            // Playback state changed, so let the adapter redraw the list.
            //
            if ("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String audioState = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.STATE");
                int audioPlayerType = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = Podcast_1586211270_427ed34677.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Update position display.
            //
            else if ("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast_1586211270_427ed34677.this.progressBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int pos = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.SEEK_POSITION", 0);
                    Podcast_1586211270_427ed34677.this.progressBar.setProgress(pos);
                    Podcast_1586211270_427ed34677.this.setCurrentTimeText(FormatUtils.formatTime(pos));
                }
            }

            // Nothing to do for these.
            //
            else if ("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }

            else if (!"winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
                if ("winston.churchill.quotes.dubapps.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        Podcast_1586211270_427ed34677.this.setStatusText(errorText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * A status change redraws the rows. A deletion shows a toast only when the uri belongs to
         * this playlist. A LOADED broadcast for either of this screen's two cache files starts a
         * sync and redraws the rows. An error with a non-empty message is shown as a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast_1586211270_427ed34677.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast_1586211270_427ed34677.this.playlist != null) {
                    Podcast_1586211270_427ed34677.this.playlist.indexOfUri(fromUri);
                }
            } else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                // Check to see if it's in our list, and if it is, show a toast
                //
                String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (Podcast_1586211270_427ed34677.this.playlist != null && Podcast_1586211270_427ed34677.this.playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast_1586211270_427ed34677.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FILENAME");
                if (cacheFileName != null) {
                    if (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast_1586211270_427ed34677_cache.dat")) {
                        startCacheSync();

                        RecyclerView.Adapter adapter = Podcast_1586211270_427ed34677.this.episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");
                if (message != null) {
                    if (message.length() > 0) {
                        Toast.makeText(Podcast_1586211270_427ed34677.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // Handle broadcasts from Podcast_1586211270_427ed34677_PlaylistManager
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Installs the loaded or expanded playlist from PlaylistManager.getCurrentPlaylist,
         * resetting repeat to OFF and shuffle to the current mode. It then reconciles the service,
         * refreshes the adapter and rebuilds the menu. A load failure falls back to expanding.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service with the
                // previous list, and a service with no playlist counts as playing it. When true,
                // the service is given the new list again after applyPlaylistToService.
                boolean playlistPlaying = Podcast_1586211270_427ed34677.this.audioService != null &&
                    ((Podcast_1586211270_427ed34677.this.audioService.getPlaylist() == null) ||
                        Podcast_1586211270_427ed34677.this.audioService.getPlaylist().isSamePlaylist(Podcast_1586211270_427ed34677.this.playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Podcast_1586211270_427ed34677.this.currentShuffleMode();

                Playlist playlist = Podcast_1586211270_427ed34677_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Podcast_1586211270_427ed34677.this.playlist = playlist;
                    Podcast_1586211270_427ed34677.this.playlist.repeatMode = repeatMode;
                    Podcast_1586211270_427ed34677.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1586211270_427ed34677.this.applyPlaylistToService(Podcast_1586211270_427ed34677.this.playlist);
                    Podcast_1586211270_427ed34677.this.refreshAdapter();
                    // Saved after a load. The expand path does not save here, because its EXPAND
                    // Intent carries SAVE_AFTER_EXPANDING instead.
                    Podcast_1586211270_427ed34677.this.savePlaylist();

                    if (playlistPlaying) {
                        Podcast_1586211270_427ed34677.this.audioService.setPlaylist(Podcast_1586211270_427ed34677.this.playlist);
                        Podcast_1586211270_427ed34677.this.audioService.playerType = 2;
                    }
                    Podcast_1586211270_427ed34677.this.supportInvalidateOptionsMenu();
                }
            }

            // The playlist couldn't be loaded, so expand it.
            //
            else if ("winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast_1586211270_427ed34677.this.expandPlaylist();
            } else if ("winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying =
                    (Podcast_1586211270_427ed34677.this.audioService != null) && ((Podcast_1586211270_427ed34677.this.audioService.getPlaylist() == null) || Podcast_1586211270_427ed34677.this.audioService.getPlaylist().isSamePlaylist(Podcast_1586211270_427ed34677.this.playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Podcast_1586211270_427ed34677.this.currentShuffleMode();

                Playlist playlist;
                playlist = Podcast_1586211270_427ed34677_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1586211270_427ed34677.this.playlist = playlist;
                    Podcast_1586211270_427ed34677.this.playlist.repeatMode = repeatMode;
                    Podcast_1586211270_427ed34677.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(Podcast_1586211270_427ed34677.this.playlist);
                    Podcast_1586211270_427ed34677.this.refreshAdapter();
                    if (playlistPlaying) {
                        Podcast_1586211270_427ed34677.this.audioService.setPlaylist(Podcast_1586211270_427ed34677.this.playlist);
                        Podcast_1586211270_427ed34677.this.audioService.playerType = 2;
                    }
                    Podcast_1586211270_427ed34677.this.supportInvalidateOptionsMenu();
                }

                // Hidden even when no playlist came back.
                Podcast_1586211270_427ed34677.this.hideRefreshIndicator();
            } else if ("winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("winston.churchill.quotes.dubapps.Podcast_1586211270_427ed34677.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // Only ERROR_EXPANDING needs action here: it ends the refresh indicator that
                    // expandPlaylist turned on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast_1586211270_427ed34677.this.hideRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Handle broadcasts from SetRingtoneService
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("winston.churchill.quotes.dubapps.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }
}
