/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services, an audio player and an audio cache, plus a playlist manager service reached by
 * intents. onCreate either asks the manager to load or expand the playlist, or builds it directly
 * from resource arrays; results come back as local broadcasts to PlaylistManagerReceiver, which
 * installs the list in the adapter and hands it to the audio service. onStart binds both services
 * and registers four receivers; onStop saves, cancels, unbinds and unregisters them again, so the
 * two must stay paired. CacheRefreshTask reconciles each episode's cache state with files on disk
 * and the player. Row context menus built in onCreateItemContextMenu are dispatched by group id in
 * onContextItemSelected, and a track-info flow runs a background task between a progress dialog
 * and an info dialog.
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
import android.support.v4.content.LocalBroadcastManager;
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

import winston.churchill.quotes.dubapps.AudioService.PlaybackState;
import winston.churchill.quotes.dubapps.CacheItem.CacheState;
import winston.churchill.quotes.dubapps.Playlist.ExpandMode;
import winston.churchill.quotes.dubapps.Playlist.AdvanceReason;
import winston.churchill.quotes.dubapps.Playlist.RepeatMode;
import winston.churchill.quotes.dubapps.Playlist.ShuffleMode;

public class Podcast_1586211835_e2ddd23202 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.ItemClickListener, EpisodeAdapter.ItemMenuListener
{
	/**
	 * Request codes 1 to 3 serve twice: as runtime permission request codes and as keys that
	 * setRingtoneAfterPermission and onRequestPermissionsResult map to
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. REQUEST_WRITE_SETTINGS is
	 * used only for the system write-settings screen result.
	 */
	private static final int REQUEST_RINGTONE			= 1;
	private static final int REQUEST_NOTIFICATION		= 2;
	private static final int REQUEST_ALARM				= 3;
	private static final int REQUEST_WRITE_SETTINGS		= 50;

	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds and
	 * onPrepareDialog fills the dialog for each id.
	 */
	static final int TRACK_INFO_DIALOG_ID			= 2;
	static final int TRACK_INFO_PROGRESS_DIALOG_ID	= 3;

	/**
	 * Both names are per-podcast files. The playlist file is passed to every load, expand and save
	 * request. The cache file is merged into the shared "audio_cache.dat" each time the cache
	 * service is bound or the activity starts while bound.
	 */
	private static final String PLAYLIST_FILENAME	= "Podcast_1586211835_e2ddd23202_playlist.json";
	private static final String CACHE_FILENAME		= "Podcast_1586211835_e2ddd23202_cache.dat";

	int themeIndex						= -1;
	/**
	 * permissionRequestCode and permissionTrackIndex carry a ringtone request across the
	 * write-settings screen and the storage permission dialog. A value of -1 in either means
	 * nothing is pending, and every cancel, deny or completion path resets both to -1.
	 */
	private int permissionRequestCode 	= -1;
	private int permissionTrackIndex  	= -1;
	private boolean retainingConfig;
	/**
	 * Set false in onCreate; when true, track 0 is played once both the playlist and the audio
	 * service are available, in setupRecyclerAdapter or onServiceConnected.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It decides
	 * whether onCreate loads through the manager, whether onStop saves, and whether onRestart
	 * re-reads the manager status; it also survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the track info dialog is open. A recreated activity reads it back, and while it
	 * is set the playlist load in onCreate accepts no cached copy (max age 0).
	 */
	boolean showingTrackInfo;	
	/**
	 * Compared by isNewHtml and carried through the instance state under "LastBad7Html".
	 */
	volatile String lastBad7HtmlUri;	
	/**
	 * The trackInfo fields hold exactly what the info dialog shows: showTrackInfo fills them,
	 * updateTrackInfoDialog reads them, and onSaveInstanceState and onCreate carry them across
	 * recreation.
	 */
	int trackInfoScrollY;	
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The inflated body of the track info dialog; kept so updateTrackInfoDialog and
	 * onSaveInstanceState can find its child views.
	 */
	private View trackInfoView;
	
	private static boolean downloadsEnabled;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	/**
	 * A bind is "requested" as soon as bindService is called and "bound" only after
	 * onServiceConnected. onStop unbinds when either flag is set, so a bind that is still in
	 * flight is released too; both flags are cleared there.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private int displayRotation = -1;
	/**
	 * At most one refresh runs: every starter cancels the previous task before creating a new one,
	 * and onStop cancels and clears it.
	 */
	private CacheRefreshTask cacheTask;
	
	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * A single Toast is reused by setRepeatMode, so repeated taps replace the shown text instead
	 * of queuing a new toast each time.
	 */
	private Toast toast = null;
	
	private Playlist playlist;
	private AudioCacheApi cachedItems;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Item whose track info is being fetched; non-null means a fetch is under way. It is saved as
	 * a Parcelable so a recreated activity knows a fetch was running.
	 */
	AudioItem pendingItem;
	/**
	 * The running track info task; cancelled by onDestroy or by cancelling the progress dialog,
	 * and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask currentTask;	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is played
	 * once, when the playlist and the audio service are both ready, whichever comes last, and then
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	private int unsetValueX = -536870913;
	private int unsetValueY = -536870913;

	/**
	 * Menu switches: shareVisible decides whether the options menu keeps its share item; the four
	 * *Enabled flags gate the matching context menu actions in onContextItemSelected.
	 */
	private boolean shareVisible = false;
	private MenuItem refreshItem;
	/**
	 * progressVisible remembers that the refresh spinner should show even when the menu item does
	 * not exist yet; refreshVisible decides whether the refresh item is kept. Both are saved in
	 * the instance state.
	 */
	private boolean progressVisible;
	private boolean refreshVisible;
	
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	
	/**
	 * Toggled on every run of blinkRunner, so the current time label alternates between visible
	 * and invisible.
	 */
	private boolean blinkVisible = false;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	private int toolbarColor;

	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * there; used to remove and show dialogs from task callbacks.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Each run shows or hides the time label according to blinkVisible and then flips the flag;
	 * runs do nothing while the label has not been found.
	 */
	private BlinkController blinkRunner = new BlinkController(new Runnable() 
	{
		public void run() 
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player position and mirrors it in the seek bar and time label, then reposts itself
	 * one second later only while the service reports playing, so the loop ends on its own when
	 * playback pauses or stops and must be posted again to restart.
	 */
	private Runnable progressRunner = new Runnable()
	{
		public void run() 
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					// A position of -1 means the service has none; the bar is still set to that
					// value and the label shows "0:00" instead of a formatted time.
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						// The label is looked up on first use and cached in the field.
						if (currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText(FormatUtils.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						if (currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunner, 1000);
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}
		
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	String action = intent.getAction();
	    	if ("winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action))
	    	{
	    	}
	    	else if ("winston.churchill.quotes.dubapps.SetRingtoneService.ERROR".equals(action))
	    	{
	    	}
	    }
	}

	/**
	 * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both install the shared
	 * playlist into the adapter and the audio service; only LOADED saves it from here, since the
	 * expand request already asks the manager to save after expanding. NOT_LOADED falls back to
	 * expanding, and an ERROR_EXPANDING error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}
		
		// Carries the current track and player state over from the playlist the service is playing
		private void applyPlaylist(Playlist newPlaylist)
		{
			if (audioService != null && newPlaylist != null)
			{
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null)
				{
					// Called before the playlist comparisons that follow.
					Playlist.prepareComparison();
					// The callers have already assigned newPlaylist to the playlist field, so this
					// asks whether the service's list holds the same tracks as the new one; when
					// it does, index resolution is skipped and only the playback state is copied.
					if (!oldPlaylist.hasSameTracks(playlist))
					{
						// If the service is playing an unrelated playlist, nothing is handed to
						// it.
						if (!oldPlaylist.isSamePlaylist(newPlaylist))
							return;

						// The old current index is kept only when its item is the one the service
						// is actually playing. Otherwise the playing item is searched in the new
						// list, first as an item and then by URI. Example: the playing episode sat
						// at index 3 before and is now at index 5, so indexOf yields 5.
						int index = oldPlaylist.getCurrentIndex();
						if (index == -1 || 
								!AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
						{
							// Try to look up index based on current item
							AudioItem item = audioService.getCurrentItem();
							if (item != null)
							{
								index = newPlaylist.indexOf(item);
								if (index == -1)
									index = newPlaylist.indexOfUri(item.uri);
							}
							else
							{
								index = -1;
							}
						}
						
						// An index that is invalid in the new list, such as -1 from a failed
						// search, leaves the new list's own current index untouched.
						if (newPlaylist.isValidIndex(index))
							newPlaylist.setCurrentIndex(index);
					}
					// The service's playback state is copied so the list rows show the same state
					// the player has.
					newPlaylist.state = audioService.getPlaybackState();
				}
				// Reached also when the service had no playlist, so an idle service receives the
				// new list; 2 is the player type every call in this activity sets.
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = 2;
			}
		}
		
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	String action = intent.getAction();
	    	
	    	if ("winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	    	{
	    		// Computed before the playlist field is replaced, so it compares the service's
	    		// list with the old one: true when the service has no list or is on this playlist.
	    		boolean playing = false;
	    		if (audioService != null)
	    			playing = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

    			// Each load resets repeat to OFF and takes shuffle from getShuffleMode, so a
    			// repeat mode set on the previous list object does not carry over to the new one.
    			RepeatMode mode = RepeatMode.OFF;
    			ShuffleMode shuffleMode = getShuffleMode();    			

    			// The manager passes its result through a static shared playlist rather than
    			// through the intent; a null result leaves the current list and adapter unchanged.
    			Playlist newPlaylist = Podcast_1586211835_e2ddd23202_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					
					applyPlaylist(playlist);
					setupRecyclerAdapter();
					savePlaylist();

					// Hands the list to the service again directly, covering the case where
					// applyPlaylist returned early; playing can only be true when the service was
					// non-null.
					if (playing) 
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}    			
					// Rebuilding the menu makes onPrepareOptionsMenu recompute the
					// goto_current_track visibility for the new list.
					supportInvalidateOptionsMenu();
				}
	    	}
	    	else if ("winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	    	{
	    		// No usable saved copy: expand from the resource arrays instead, which shows the
	    		// spinner and later answers with PLAYLIST_EXPANDED or an error.
	    		expandPlaylist();
	    	}
	    	else if ("winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	    	{
	    		// Same installation steps as PLAYLIST_LOADED, but without saving, and the spinner
	    		// is hidden at the end whether or not a playlist came back.
	    		boolean playing = false;
	    		if (audioService != null)
	    			playing = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

    			RepeatMode mode = RepeatMode.OFF;
    			ShuffleMode shuffleMode = getShuffleMode();    			

    			Playlist newPlaylist = Podcast_1586211835_e2ddd23202_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);

					setupRecyclerAdapter();

					if (playing) 
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}    			
					supportInvalidateOptionsMenu();
				}

				hideProgressAction();
	    	}
	    	else if ("winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202.PlaylistManager.broadcast.ERROR".equals(action))
	    	{
	    		String statusName = intent.getStringExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.STATUS");
	    		if (statusName != null)
	    		{
	    			// valueOf throws IllegalArgumentException for a status name that is not a
	    			// PlaylistStatus constant.
	    			PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	    			switch (status)
	    			{
	    			case ERROR_EXPANDING:
	    				hideProgressAction();
	    				break;
	    			default:
	    				break;
	    			}
	    		}
	    	}
	    }
	}

	/**
	 * Reacts to the audio service's broadcasts; all of them are ignored unless the service is
	 * currently playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	String action = intent.getAction();
	    	if (!isPlayingThisPlaylist())
	    		return;

	    	if ("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED".equals(action))
	    	{
	    		String state = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.STATE");
    			int playerType = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 0);
    			
    			// A state change redraws every row so play, pause and stop markers follow the
    			// service.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null)
	    			adapter.notifyDataSetChanged();
	    	}
	    	else if ("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action))
	    	{
	    		if (seekBar != null)
				{
	    			// Same seek bar and label update as progressRunner, driven by the service
	    			// instead of polling; a missing extra counts as position 0.
	    			int position = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null)
						currentTimeView = (TextView)findViewById(R.id.time_current);
					if (currentTimeView != null)
						currentTimeView.setText(FormatUtils.formatTime(position));
				}
	    	}
	    	else if ("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{
	    	}
	    	else if ("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action))
	    	{
	    	}
	    	else if ("winston.churchill.quotes.dubapps.broadcast.ERROR".equals(action))
	    	{
	    		// The error text replaces the track title through setStatusText, which also stores
	    		// it for the saved instance state.
	    		String errorText = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");
	    		if (errorText != null)
	    			setStatusText(errorText);
	    	}	    	
	    }
	}

	/**
	 * Reacts to the cache service's broadcasts by redrawing rows, showing toasts, or restarting
	 * the cache refresh.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	String action = intent.getAction();
	    	if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action))
	    	{	    		
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null)
	    			adapter.notifyDataSetChanged();
	    	}
	    	else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || 
	    			"winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
	    	{
	    		String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
		    		if (playlist != null)
			    		playlist.indexOfUri(fromUri);
				}
	    	}
	    	else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action))
			{		
				// The toast appears only when the deleted URI belongs to this playlist; deletions
				// of other URIs pass silently.
				String deletedUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if (deletedUri != null && deletedUri.length() > 0)
					if (playlist != null && playlist.indexOfUri(deletedUri) != -1)
				    	Toast.makeText(Podcast_1586211835_e2ddd23202.this, 
				    			R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
    		}
	    	else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action))
	    	{
	    		String filename = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FILENAME");
	    		if (filename != null)
    			{
    				// Only the shared "audio_cache.dat" or this podcast's own cache file trigger a
    				// refresh; loads of any other cache file are ignored.
    				if (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME))
    				{
				        // The previous refresh is cancelled so its results cannot land after the
				        // new one; a cancelled task skips its adapter update in onPostExecute.
				        if (cacheTask != null)
				        	cacheTask.cancel(true);
				        cacheTask = new CacheRefreshTask();
				        if (cacheTask != null)
				        	cacheTask.execute();
			    		
			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null)
			    			adapter.notifyDataSetChanged();		    			
    				}
				}
	    	}
	    	else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action))
	    	{		    		
	    	}
	    	else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action))
	    	{
	    		String errorMessage = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");
	    		if (errorMessage != null)
	    		{
	    			if (errorMessage.length() > 0)
	    				Toast.makeText(Podcast_1586211835_e2ddd23202.this, errorMessage, Toast.LENGTH_LONG).show();
	    		}	    		
	    	}	    	
	    }
	}

	// Brings the cache states of the playlist's items in line with the files on disk and the player
	final class CacheRefreshTask extends AsyncTask<Void, Integer, Boolean>
	{
	    public CacheRefreshTask()
	    {
	    }

	    @Override
	    protected void onCancelled()
	    {
	    }
	    
		/**
		 * Runs off the main thread and returns true when any item's cache state was changed, which
		 * tells onPostExecute to redraw. Both loops check isCancelled on each item, so a cancel
		 * stops the walk early.
		 */
		@Override
		protected Boolean doInBackground(Void... args)
		{
			boolean changed = false;
			// The fields are read once, as onStop and onDestroy clear them on the main thread
			// meanwhile.
			final Playlist playlist = Podcast_1586211835_e2ddd23202.this.playlist;
			final AudioCacheService audioCacheService = Podcast_1586211835_e2ddd23202.this.audioCacheService;
			final AudioService audioService = Podcast_1586211835_e2ddd23202.this.audioService;
			
			if (playlist != null && audioCacheService != null)
			{
				// hasStorage gates every file existence check, so with storage missing downloaded
				// items are marked not loaded; hasSpace gates only the automatic download of
				// queued items.
				boolean hasStorage	= StorageUtils.isExternalStorageAvailable();
				boolean hasSpace	= StorageUtils.isDownloadAllowed();
				if (audioService != null)
				{
					// When the service is not on this list, the comparison item becomes
					// AudioItem.empty(); the state marking at the end of the loop also requires
					// playing, so nothing is marked then.
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem current = playing ? audioService.getCurrentItem() : AudioItem.empty();
					
					for (int i = 0, count = playlist.size(); i < count && (! isCancelled()); ++i)
					{
			    		AudioItem audioItem = playlist.getItem(i);
			    		if (audioItem != null)
			    		{
							String uri = audioItem.uri;
							boolean currentItem = audioItem.isSameItem(current);
							if (audioCacheService.isKnown(uri))
							{
								CacheItem item = audioCacheService.getItem(uri);					
								// The cache says downloaded but the file is gone or storage is
								// unavailable, so the entry is marked not loaded.
								if (item.downloaded)
								{
									if (! (hasStorage && cachedFileExists(audioCacheService, item.fileName)))
									{
										audioCacheService.setLoaded(uri, false);
										changed = true;
									}
								}
								else
								{
									// An entry in state DOWNLOADED without the downloaded flag: if
									// its file exists it is marked loaded, otherwise reset to
									// NONE; both outcomes count as a change.
									CacheState cs = item.state;
									if (cs == CacheState.DOWNLOADED)
									{
										if (hasStorage && cachedFileExists(audioCacheService, item.fileName))
										{
											audioCacheService.setLoaded(uri, true);
										}
										else
										{
											audioCacheService.setStatus(uri, CacheState.NONE);
										}
										changed = true;
									}
								}
							
								// The state is read again from the same CacheItem after the calls
								// above.
								CacheState cs = item.state;
								// Queued entries are downloaded only when space allows and only
								// for remote files that are not live streams.
								if (hasSpace && cs == CacheState.QUEUED)
								{
									boolean isRemoteFile = (audioItem.isRemote() && (! audioItem.type.isLiveStream()));
									if (isRemoteFile)
										// Don't bother downloading any local files
										audioCacheService.downloadAutoplay(audioItem.uri, false);
								}
								else
								{
									// An entry left PLAYING or STREAMING that is not the service's
									// current item on this list is set to STOPPED, clearing stale
									// markers after a track change or when the service moved to
									// another list.
									if ((cs == CacheState.PLAYING || cs == CacheState.STREAMING) && ((! playing) || (! currentItem)))
									{
										audioCacheService.setStatus(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// The current item then gets the state matching the service: STREAMING
							// or PLAYING while playing, PAUSED while paused. In any other service
							// state continue skips the change flag and the entry keeps what was
							// set above.
							if (playing && currentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										audioCacheService.setStatus(uri, CacheState.STREAMING);
									else
										audioCacheService.setStatus(uri, CacheState.PLAYING);
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri, CacheState.PAUSED);
								}
								else continue;
								changed = true;
							}
			    		}
					}
				}
				else
				{
					// Without a bound audio service only the downloaded-flag and file
					// reconciliation runs; no play states are touched and no queued downloads are
					// started.
					for (int i = 0, count = playlist.size(); i < count && (! isCancelled()); ++i)
					{
			    		AudioItem audioItem = playlist.getItem(i);
			    		if (audioItem != null)
			    		{
							String uri = audioItem.uri;
							if (audioCacheService.isKnown(uri))
							{
								CacheItem item = audioCacheService.getItem(uri);
								
								if (item.downloaded)
								{
									if (! (hasStorage && cachedFileExists(audioCacheService, item.fileName)))
									{
										audioCacheService.setLoaded(uri, false);
										changed = true;
									}
								}
								else
								{
									CacheState cs = item.state;
									if (cs == CacheState.DOWNLOADED)
									{
										if (hasStorage && cachedFileExists(audioCacheService, item.fileName))
										{
											audioCacheService.setLoaded(uri, true);
										}
										else
										{
											audioCacheService.setStatus(uri, CacheState.NONE);
										}
										changed = true;
									}
								}
							}
			    		}
					}
				}
			}
			else
			{
				if (playlist != null)
				{
					AudioCacheService service = audioCacheService;
				}
			}
			
			return changed;
		}

		/**
		 * Redraws only when something changed and the task was not cancelled; a newer task handles
		 * the redraw otherwise.
		 */
		@Override
		protected void onPostExecute(Boolean changed)
		{
			if (! isCancelled())
			{
				if (changed && recyclerView != null)
				{
		    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null)
		    			adapter.notifyDataSetChanged();				
				}
			}
		}
	}

	/**
	 * Runs when the audio service binds: it shares this activity's playlist with the service,
	 * refreshes cache states, then performs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) 
		{
			ServiceBinder binder = (ServiceBinder)service;
			// audioBound is set even when the reference yields null; everything below is skipped
			// in that case.
			audioService = (AudioService)binder.serviceReference.get();
			
			audioBound = true;	

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					// A service with no list or an empty one simply takes this activity's list.
					if (serviceList == null || serviceList.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						
						audioService.setActive(true);
					}
					else
					{
						// For the same playlist the activity adopts the service's instance, so
						// index and state changes the service makes are visible directly in the
						// rows; a service on a different playlist is left alone.
						if (playlist.isSamePlaylist(serviceList))
						{
							playlist = serviceList;
							audioService.playerType = 2;
							audioService.setActive(true);
							
							EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(serviceList);
						}
					}

					if (cacheTask != null)
						cacheTask.cancel(true);
					cacheTask = new CacheRefreshTask();
			        if (cacheTask != null)
			        	cacheTask.execute();
					
					// autoPlayTrack takes precedence over autoPlayPending, and both are cleared so
					// the track starts only once.
					if (autoPlayTrack >= 0)
					{
		    			playTrack(autoPlayTrack);
		    			autoPlayTrack = -1;
						autoPlayPending = false;
		    		}
		    		else if (autoPlayPending)
		        	{
			    		playTrack(0);
			    		autoPlayPending = false;
		        	}
				}
			}
			
			Podcast_1586211835_e2ddd23202.this.supportInvalidateOptionsMenu();
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName name) 
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * Runs when the cache service binds: it points the service at the shared cache file, merges
	 * this podcast's file into it, hands the service to the adapter and restarts the refresh.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			
			cacheBound = true;

			// The same two calls, in the same order, that onStart makes when the service is
			// already bound.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile(CACHE_FILENAME);

			// The audio service is marked active only when it is playing this playlist.
			if (audioService != null && playlist != null)
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
					audioService.setActive(true);
			
			EpisodeAdapter adapter = ((EpisodeAdapter)recyclerView.getAdapter());
			if (adapter != null)
				adapter.setAudioCache(audioCacheService);

	        if (cacheTask != null)
	        	cacheTask.cancel(true);
	        cacheTask = new CacheRefreshTask();
	        if (cacheTask != null)
	        	cacheTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) 
		{
			cacheBound = false;

			// The adapter loses the cache so rows stop reading it; the audioCacheService field
			// itself is cleared only in onStop.
			cachedItems = null;
			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setAudioCache(null);
		}
	};

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        		intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
	        		intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
	        		startService(intent);
	        		
					Analytics.trackEvent("Podcast", "Play", "Podcast_1586211835_e2ddd23202");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(Podcast_1586211835_e2ddd23202.this, 
								getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();					
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(Podcast_1586211835_e2ddd23202.this, 
								getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();					
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == ShuffleMode.SEQUENTIAL)
				{
					shuffle = ShuffleMode.SHUFFLE;
					String text = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffle = ShuffleMode.SEQUENTIAL;
					String text = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
				// the new mode; with no playlist the mode counts as OFF, so a tap selects
				// ONE_TRACK.
				Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat)
				{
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
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under "REPEAT_MODE" in the
	 * shared preferences file named after the sound board activity, and shows the message through
	 * the reused toast; a null or empty message, as the options menu passes, shows nothing.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		
		SharedPreferences preferences = getSharedPreferences("winston.churchill.quotes.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
		    	// commit writes the preference synchronously on the calling thread.
		    	editor.commit();
			}
		}
		
    	if (message != null && message.length() > 0)
    	{
			if (message != null && message.length() > 0)
			{
	    		if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);	    		
				if (toast != null) 
				{
					toast.setText(message);
					toast.show();
				}		
			}
    	}
	}
	
	/**
	 * True only when the service is bound, a playlist exists, and the service's list is the same
	 * playlist; the receiver and the previous and next buttons depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}	
	
	/**
	 * Builds "title (artist, album, date) uri" inside listening_to, leaving out empty parts.
	 * Example: title "Ep 1", artist "A", no album or year, uri "u" gives "Ep 1 (A) u". Without a
	 * title only the URI is used; with neither, the result is empty and not wrapped.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackDesc = "";
		
		if (item != null)
		{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				trackDesc = trackTitle;
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				
				boolean haveLibInfo = ((artist != null && artist.length() > 0) || (album != null && album.length() > 0) ||
							(year != null && year.length() > 0));
				if (haveLibInfo)
				{
					trackDesc += " (";
					String info = "";
					if (artist != null && artist.length() > 0)
					{
						info += artist;
						if (album != null && album.length() > 0)
							info += (", " + album);
						if (year != null && year.length() > 0)
						{
							Date date = DateParser.parse(year);
							info += (", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					else if (album != null && album.length() > 0)
					{
						info += album;
						if (year != null && year.length() > 0)
						{
							Date date = DateParser.parse(year);
							info += (", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					else
					{
						// Reached only with a non-empty year, since haveLibInfo required artist,
						// album or year and the first two branches cover artist and album.
						Date date = DateParser.parse(year);
						info += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					
					trackDesc += info;
					trackDesc += ")";
				}
				
				// The title is non-empty on this path, so a space always separates the description
				// from the URI.
				if (trackDesc.length() > 0)	
					trackDesc += " ";
				trackDesc += item.uri;
			}
			else
			{
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0)
					trackDesc = item.uri;
			}
		}
		
		if (trackDesc.length() == 0)
			return trackDesc;
		return getString(R.string.listening_to, trackDesc);
	}
	
	/**
	 * A URI equal to lastBad7HtmlUri is not new, and null never is.
	 */
	private boolean isNewHtml(String uri)
	{
		return (uri != null && (! uri.equals(lastBad7HtmlUri)));
	}

	/**
	 * False when the service is missing, the file name is null or empty, or no file exists at the
	 * path the service builds from that name.
	 */
	private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName)
	{
		return (audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists());
	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can save it; the view is looked up
	 * again after onStop or playTrack clears the cached reference.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);		
	}
	
	/**
	 * Marks the track current in the playlist even when nothing can play, then takes the item at
	 * the same index from the adapter. With an item and a service it hands over the list, starts
	 * the service with the track index and any saved resume position, and binds if not yet bound.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
    		playlist.setCurrentIndex(index);
    	
		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);		
    	if (item != null && audioService != null)
    	{
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 2;
    		audioService.setActive(true);

	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", index);
    		
    		if (audioCacheService != null)	
	        {
	    		int progress = audioCacheService.getProgress(item.uri);
	    		// A cached progress of 0 or more is passed as the seek target; a negative value
	    		// adds no SEEK_TO extra. Example: progress 0 still sends SEEK_TO 0.
	    		if (progress >= 0)
	    			intent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", progress);
			}
    		
    		startService(intent);
    		// Cleared so the next setStatusText looks the title view up again.
    		trackTitleView = null;
    		
    		// Binding with the play intent sets audioBindRequested, so onStop will unbind it.
    		if (! audioBound)
    		{
    			audioBindRequested = true;
    			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    		}    		
    	}
	}	
	
	private static boolean isExternalStorageMounted()
	{
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}
	
	/**
	 * Only the three ringtone types have labels; any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}	
	
	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * index gives an item, that it is not a live stream, and that ringtone use has telephony; each
	 * failure shows its own toast. The work itself is done by SetRingtoneService from the item,
	 * the playlist folder and the type.
	 */
	private void setRingtone(int index, int type)
	{
		if (Podcast_1586211835_e2ddd23202.isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;			
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(Podcast_1586211835_e2ddd23202.this, 
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Ringtones need a phone radio; notification and alarm sounds are allowed
						// without one. hasTelephony counts a missing TelephonyManager as having
						// telephony.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("winston.churchill.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("winston.churchill.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
					    	Toast.makeText(Podcast_1586211835_e2ddd23202.this, 
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
			    	Toast.makeText(Podcast_1586211835_e2ddd23202.this, 
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
		    	Toast.makeText(Podcast_1586211835_e2ddd23202.this, 
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
	    	Toast.makeText(Podcast_1586211835_e2ddd23202.this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * maxAge is in milliseconds; callers pass 0 or DateUtils.DAY_IN_MILLIS (24 hours). The answer comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202.PlaylistManager.action.LOAD", 
				null, this, Podcast_1586211835_e2ddd23202_PlaylistManager.class);
		intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Stores a playlist built only from the expander settings as the shared playlist, then asks
	 * the manager to expand it from the four resource arrays and save the result to
	 * PLAYLIST_FILENAME. The spinner shown here stays until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Podcast_1586211835_e2ddd23202_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same id as the non-expandable branch of onCreate gives its playlist.
		expander.id = "Podcast_1586211835_e2ddd23202/podcast_playlist_10";
		expander.expandMode = ExpandMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		
		expander.detailActivityClassName = "winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202_Episode";
		Podcast_1586211835_e2ddd23202_PlaylistManager.setSharedPlaylist(expander.build());
		
		intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586211835_e2ddd23202_track_files);
		intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586211835_e2ddd23202_track_titles);
		intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586211835_e2ddd23202_track_descriptions);
		intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586211835_e2ddd23202_track_types);
		intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		showProgressAction();
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist and cache, then
	 * restores the scroll position. Auto-play starts only when the service is stopped, or paused
	 * on another list, so playback already running is never interrupted; without a service, the
	 * pending auto-play waits for onServiceConnected.
	 */
	private void setupRecyclerAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1586211835_e2ddd23202));
		}
		else
		{
			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				// A null cache is not passed, so an adapter keeps a cache it already has.
				if (audioCacheService != null)
					adapter.setAudioCache(audioCacheService);
			}
		}
		
		restoreScrollPosition();

        if (playlist != null && audioService != null)
    	{
        	if (autoPlayTrack >= 0)
        	{
        		boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
	        	if (audioService.isStopped() || 
	        			(audioService.isPaused() && ! playingSameList))
	    		{
	        		playTrack(autoPlayTrack);
	    		}       			
        		// Cleared even when playback was not started, so a launch intent's track plays at
        		// most once.
        		autoPlayTrack = -1;
        	}
    		else if (autoPlayPending)
        	{
        		boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
	        	if (audioService.isStopped() || 
	        			(audioService.isPaused() && ! playingSameList))
	    		{
	        		playTrack(0);
	    		}       			
        	}

    		autoPlayPending = false;
    	}
	}	
	
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}
	
	/**
	 * Reads "listIndex" from this activity's private preferences, as written by savePlaybackState;
	 * with no stored value the list scrolls to the top.
	 */
	private void restoreScrollPosition()
	{
		int i = 0;
		
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			i = preferences.getInt("listIndex", 0);
	    	if (layoutManager != null)
	    		layoutManager.scrollToPosition(i);
		}
	}
	
	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, plus the
	 * playlist's state name and current index. Called on every onPause and before a refresh, so
	 * restoreScrollPosition can return to the same place.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (first == -1)
	            first = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", first);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The shared playlist is set before the service starts, so the manager saves this activity's
	 * current list.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202.PlaylistManager.action.SAVE", 
				null, this, Podcast_1586211835_e2ddd23202_PlaylistManager.class);
		intent.putExtra("winston.churchill.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast_1586211835_e2ddd23202_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Before API 23 there is no runtime check, so the answer is always true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}
	
	/**
	 * The same listener receives both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and touches outside.
	 */
	private void showPermissionDialog(String message, 
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Remembers the request, then offers to open the system write-settings screen for this
	 * package. The outcome arrives in onActivityResult under REQUEST_WRITE_SETTINGS; Cancel or
	 * dismissing the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index)
	{
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, 
			new DialogInterface.OnClickListener()
			{
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:winston.churchill.quotes.dubapps"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Podcast_1586211835_e2ddd23202.this.permissionRequestCode = -1;
						Podcast_1586211835_e2ddd23202.this.permissionTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public final void onCancel(DialogInterface dialog)
				{
					Podcast_1586211835_e2ddd23202.this.permissionRequestCode = -1;
					Podcast_1586211835_e2ddd23202.this.permissionTrackIndex = -1;
				}
			});
	}
	
	/**
	 * Second stage after write-settings access: storage permission. When it is missing, either a
	 * rationale dialog or a direct request follows and the answer arrives in
	 * onRequestPermissionsResult; when already granted, the ringtone is set at once and the
	 * pending request cleared.
	 */
	private void setRingtoneAfterPermission(int requestCode, int index)
	{
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, 
					new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast_1586211835_e2ddd23202.this, 
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Podcast_1586211835_e2ddd23202.this.permissionRequestCode = -1;
								Podcast_1586211835_e2ddd23202.this.permissionTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public final void onCancel(DialogInterface dialog)
						{
							Podcast_1586211835_e2ddd23202.this.permissionRequestCode = -1;
							Podcast_1586211835_e2ddd23202.this.permissionTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, 
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
			case REQUEST_RINGTONE:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * A phone type other than PHONE_TYPE_NONE counts as telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			return(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		else
			return true;
	}

	private void showProgressAction()
	{
		// Replaces the refresh icon with the progress layout when the item exists.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
		// progressVisible stays set until hideProgressAction, so onCreateOptionsMenu shows the
		// spinner on a refresh item that did not exist yet or was rebuilt meanwhile.
		progressVisible = true;
	}
	
	private void hideProgressAction()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		progressVisible = false;
	}
	
	/**
	 * Wraps the play intent for the cache service to fire after a download. Callers pass a fresh
	 * request code, because PendingIntents with equal intents and the same code are the same
	 * object, and one download's extras would otherwise replace another's.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode)
	{
		Intent intent = createPlayIntent(context, playlist, index, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}
	
	/**
	 * Builds an explicit PLAY intent for AudioService carrying the track index, player type,
	 * playlist id, the manager's action prefix, an optional title, and a pending load intent for
	 * PLAYLIST_FILENAME so the service can reload the playlist itself.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title)
	{
        Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", index);
        intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);

		if (playlist != null)
	        intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
	        
        intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX", 
        		Podcast_1586211835_e2ddd23202_PlaylistManager.getActionPrefix());
	        
		// An empty or null title adds no TITLE extra.
		if (title != null && (! title.isEmpty()))
	        intent.putExtra("winston.churchill.quotes.dubapps.extra.TITLE", title);
	        
    	Intent loadIntent = Podcast_1586211835_e2ddd23202_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
    	// A fresh request code for the same reason as in createPlayPendingIntent.
    	PendingIntent pendingLoadIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        
        return intent;
	}

	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
			return;
		
		Intent intent = new Intent(this, Podcast_1586211835_e2ddd23202_Episode.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1586211835_e2ddd23202_PlaylistManager.setSharedPlaylist(playlist);
        AdLoader.runAfterInterstitial(this, new StartActivityAction(this, intent));
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);
		        if (item != null)
		        	menu.setHeaderTitle(item.title);
		        else
		        	menu.setHeaderTitle(R.string.audio_context_menu_title);
		        
		        if (audioCacheService != null)
		        {
			        if (item != null && item.isRemote() && ! item.isStream() && ! audioCacheService.isDownloaded(item.uri))
			        {
			    		if (downloadsEnabled)
			    		{
			    			CacheState state = audioCacheService.getStatus(item.uri);
			    			// Downloads are offered unless the entry is queued, downloading,
			    			// downloaded or playing. Example: a STREAMING entry may still be
			    			// downloaded, but "download and play" is left out because it is
			    			// already playing as a stream.
			    			boolean canDownload = (state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
			    					state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
			    			if (canDownload)
			    			{
								if (audioCacheService.getStatus(item.uri) != CacheState.STREAMING)
									menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
			            		
								menu.add(12, index, 0, R.string.audio_context_menu_download);
			    			}
			    		}
			        	
			    		if (audioCacheService.getStatus(item.uri) == CacheState.DOWNLOADING)
			    			menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			    		
			    		CacheState streamState = audioCacheService.getStatus(item.uri);
			    		boolean canStream = (streamState != CacheState.STREAMING && streamState != CacheState.DOWNLOADING &&
			    				streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING);
			    		if (canStream)
			    			menu.add(14, index, 0, R.string.audio_context_menu_stream);
	
		                boolean playingSame = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		                // Pause needs the row to be the service's current item while playing; stop
		                // and rewind need playing or paused, with rewind only past position 0.
		                // Other rows offer rewind when the cache holds progress above 0.
		                boolean isCurrent = (playingSame && playlist.isCurrentIndex(index));
		                if (isCurrent && audioService.isPlaying())
		            		menu.add(16, index, 0, R.string.audio_context_menu_pause);
		            	
		            	if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
		        		{
		            		menu.add(17, index, 0, R.string.audio_context_menu_stop);
			            	if (audioService != null && audioService.getPosition() > 0)
				            	menu.add(18, index, 0, R.string.audio_context_menu_rewind);
		        		}
			            else
			            {
			            	if (audioCacheService.getProgress(item.uri) > 0)
			            		menu.add(18, index, 0, R.string.audio_context_menu_rewind);
			            }
			        }
			        else
			        {
		                boolean playingSame = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		            	boolean isCurrent = (playingSame && playlist.isCurrentIndex(index));
		            	
		            	// The playlist's own state, which applyPlaylist copies from the service,
		            	// decides which controls appear here.
		            	PlaybackState state = playlist.state;
		                if ((! isCurrent) || (state != PlaybackState.Playing))
		                	menu.add(15, index, 0, R.string.audio_context_menu_play);
		                if (isCurrent)
		                {
		                	if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
			                	menu.add(16, index, 0, R.string.audio_context_menu_pause);
		                	if (state != PlaybackState.Stopped)
			                	menu.add(17, index, 0, R.string.audio_context_menu_stop);
		                	if (audioService != null && audioService.getPosition() > 0)
		                		menu.add(18, index, 0, R.string.audio_context_menu_rewind);
		                }
		                else
		                {
		                	if (audioCacheService.getProgress(item.uri) > 0)
		                		menu.add(18, index, 0, R.string.audio_context_menu_rewind);
		                }
	                	
		                if (item != null && audioCacheService.isDownloaded(item.uri))
						    menu.add(19, index, 0, R.string.audio_context_menu_delete);
			        }
		        }
		        
				if (shareEnabled)
			        menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}	
	}
	
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);
		
		state.putString("LastBad7Html", lastBad7HtmlUri);
		
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo &&
				trackInfoView != null)
		{
			View  v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		
		state.putBoolean("StartProgressWhenActionReady", progressVisible);
		state.putBoolean("NeedRefreshAction", refreshVisible);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		state.putString("StatusText", statusText);
	}

	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (! audioBound && ! audioBindRequested)
		{
			audioBindRequested = true;
			
			// The audio service is only bound here, not started.
			Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.START", null, this, AudioService.class);
			intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
			
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (! cacheBound && ! cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.START", null, 
					getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so it keeps running after onStop unbinds.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// Already bound from an earlier start: re-point the shared cache file and merge this
			// podcast's file again.
			if (cacheBound)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.mergeCacheFile(CACHE_FILENAME);
				}
			}
		}
		
        if (cacheReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED");
	        filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED");
	        filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED");
	        filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null)
		        broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        
        if (audioServiceReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED");
	        filter.addAction("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED");
	        filter.addAction("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED");
	        filter.addAction("winston.churchill.quotes.dubapps.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
		        broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("winston.churchill.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("winston.churchill.quotes.dubapps.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null)
		        broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        
        if (playlistReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
	        	broadcastManager.registerReceiver(playlistReceiver, filter);
        }
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && (! Podcast_1586211835_e2ddd23202_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();

    	if (cacheTask != null)
    	{
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}

    	if (audioBound || audioBindRequested)
		{
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
		}

    	EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
    	if (adapter != null)
    		adapter.setAudioCache(null);
    	
    	// Runs before audioCacheService is cleared below, since it needs the service.
    	AudioCacheService.saveCacheIfChanged(this, audioCacheService);

    	if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioServiceReceiver != null)
		{
	    	broadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
	    	broadcastManager.unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
	    	broadcastManager.unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		
		// Also clears progressVisible, so a restarted activity shows no spinner unless onRestart
		// begins a new expansion.
		hideProgressAction();
	}
	
	@Override
	public void onDestroy() 
	{
		if (this.currentTask != null)
		{
			this.currentTask.cancel(true);
			this.currentTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}	
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
		switch (requestCode)
		{
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings())
			{
				if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1)
					setRingtoneAfterPermission(this.permissionRequestCode, this.permissionTrackIndex);
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		
        super.onActivityResult(requestCode, resultCode, intent);
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_RINGTONE:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        		setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        	break;
        case REQUEST_NOTIFICATION:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        		setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        	break;
        case REQUEST_ALARM:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        		setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        	break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }
        
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "Podcast";
	}

	@Override 
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Podcast_1586211835_e2ddd23202_activity_title);
	}

	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		// Set when the activity is being recreated for a configuration change and cleared on each
		// onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
		this.setToolbarTitle(R.string.Podcast_1586211835_e2ddd23202_activity_title);

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.themeIndex == -1)
			this.themeIndex = AppHelper.getThemeIndex(this); 
        
        boolean fetchingTrackInfo = false;
        if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	
        	lastBad7HtmlUri = savedInstanceState.getString("LastBad7Html");
        	
        	pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	// A saved pending item means a track info fetch was under way when the activity was
        	// destroyed.
        	fetchingTrackInfo = (pendingItem != null);
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
            statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        		setStatusText(statusText);
        	
        	progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
		Intent intent = getIntent();
		if (intent != null)
		{
    		this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

    	this.autoPlayPending = false;
		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will still reach this activity.
		if (! Podcast_1586211835_e2ddd23202_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586211835_e2ddd23202_track_types, R.array.Podcast_1586211835_e2ddd23202_track_files);
			if (playlistExpandable)
			{
				this.refreshVisible = true;
        		// Max age 0 is passed when track info was showing or being fetched; otherwise a
        		// saved list up to 24 hours old is accepted.
        		loadPlaylist(showingTrackInfo || fetchingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        expander.id = "Podcast_1586211835_e2ddd23202/podcast_playlist_10";
		        // fromResources fills the expander from the four arrays, and the returned expander
		        // is the one configured and built below.
		        Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Podcast_1586211835_e2ddd23202_track_files, 
		        		R.array.Podcast_1586211835_e2ddd23202_track_titles, R.array.Podcast_1586211835_e2ddd23202_track_descriptions, 
		        		R.array.Podcast_1586211835_e2ddd23202_track_types);
		        filled.expandMode = ExpandMode.MANUAL;
		        filled.shuffleMode = getShuffleMode();
		        filled.repeatMode = Playlist.RepeatMode.OFF;
		        filled.detailActivityClassName = "winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202_Episode";
		        playlist = filled.build();
		        setupRecyclerAdapter();
			}
		}
		else
		{
            // Expandability is recomputed only on a fresh start; after recreation the saved values
            // stay.
            if (savedInstanceState == null)
            {
            	playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586211835_e2ddd23202_track_types, R.array.Podcast_1586211835_e2ddd23202_track_files);
            	refreshVisible = playlistExpandable;
            }
			if (Podcast_1586211835_e2ddd23202_PlaylistManager.isExpanding(this))
				showProgressAction();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	this.displayRotation = display.getRotation();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
        	boolean gotCurrentTrack = false;
        	if (playlist != null && audioService != null)
        	{
	    		boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
	    		gotCurrentTrack = (playingSameList && index != -1);
    		}
        	
        	item.setVisible(gotCurrentTrack);
        }
        
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible)
        {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null)
        	{
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareItem != null)
                {
	                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
        	menu.removeItem(R.id.share);
        }
        
        if (refreshVisible)
        {
        	this.refreshItem = menu.findItem(R.id.refresh);
        	if (progressVisible)
        		showProgressAction();
        }
        else
        {
        	this.refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			if (playlist != null && audioService != null)
			{
				boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (playingSameList && index != -1)
				{
					Intent intent = new Intent(this, Podcast_1586211835_e2ddd23202_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					Podcast_1586211835_e2ddd23202_PlaylistManager.setSharedPlaylist(playlist);
					startActivity(intent);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586211835_e2ddd23202");
			Analytics.logEvent("Podcast", "Refresh", null);
			return true;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				return true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;
		case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.isTrackLoaded())
				{
					String nowPlaying = audioService.getNowPlayingText();
					// The service's placeholder text for "no track" is not shared as a title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						if (text.length() > 0)
							text = text + " ";
						text = text + current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeTrack(playlist.getCurrentItem());
				}
				// With nothing to describe, the shared text names the app instead.
				String shareText = text.length() == 0 ? 
						getString(R.string.listening_to, AppHelper.getAppName(this, themeIndex)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				return true;
			}
		case R.id.shuffle_mode_off:
			{
				ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
			}
			break;
		case R.id.shuffle_mode_on:
			{
				ShuffleMode shuffle = ShuffleMode.SHUFFLE;
			}
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        android.support.v7.app.AlertDialog.Builder builder = null;
        
        switch (id)
        {
        case TRACK_INFO_DIALOG_ID:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        builder = new android.support.v7.app.AlertDialog.Builder(this)
	        				.setTitle(R.string.track_info_dialog_title)
	        				.setView(trackInfoView)
				        	.setPositiveButton(android.R.string.ok,
				        		new DialogInterface.OnClickListener()
				                {
				                    @Override
				                    public void onClick(DialogInterface dialog, int whichButton)
				                    {
				                        Podcast_1586211835_e2ddd23202.this.showingTrackInfo = false;
				                    }
				                })
				        	.setOnCancelListener(new DialogInterface.OnCancelListener()
				                {
				                    @Override
				                    public void onCancel(DialogInterface dialog)
				                    {
				                        Podcast_1586211835_e2ddd23202.this.showingTrackInfo = false;
				                    }
				                });
	        dialog = builder.create();
            break;
        case TRACK_INFO_PROGRESS_DIALOG_ID:
	        {	        		        	
			        ProgressDialog progressDialog = new ProgressDialog(this);
			        dialog = progressDialog;
			        
			        progressDialog.setMessage(getString(R.string.getting_track_info));
			        progressDialog.setIndeterminate(true);
			        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	                {
	                    @Override
	                    public void onCancel(DialogInterface dialog)
	                    {
	                		if (Podcast_1586211835_e2ddd23202.this.currentTask != null)
	                		{
	                			Podcast_1586211835_e2ddd23202.this.currentTask.cancel(true);
	                			currentTask = null;
	                			pendingItem = null;
	                			removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
        case TRACK_INFO_PROGRESS_DIALOG_ID:
        {
        	final AudioItem item = pendingItem;
            if (item != null)
            {
            	if (item.type.isLiveStream())
            	{
					// A live stream whose URI equals lastBad7HtmlUri is not queried again, and empty
					// metadata is shown instead.
					if (! isNewHtml(item.uri))
					{
						showTrackInfo(item, StreamStatus.empty());
					}
    				else
    				{
						pendingItem = item;

						BadHtmlTask.Listener handler = new BadHtmlTask.Listener()
						{
					        @Override
					        public void onStreamStatus(StreamStatus metadataInfo)
					        {
					        	showTrackInfo(item, metadataInfo);
					        }
							@Override
					        public void onError(String uri, int code)
					        {
					        }
						};

			            BadHtmlTask task = new BadHtmlTask(handler);
		        		currentTask = task;
		        		task.execute(item.uri);
    				}
            	}
            	else
            	{
            		pendingItem = item;
            		
            		TrackInfoCallback handler = new TrackInfoCallback()
            		{
					    @Override
					    public void onTrackInfo(TrackInfo info)
				        {
				        	showTrackInfo(item, StreamStatus.empty());
				        }
            		};
            		
            		if (item.isAsset())
            		{
            			AssetInfoTask task = new AssetInfoTask(handler);
	            		currentTask = task;
	            		try
						{
		            		String relativePath = playlist.folder;	// Folder relative to which any relative file paths are defined
		            		String relativeFile = item.uri;
		            		// Example: folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3"; a
		            		// null or empty folder leaves "ep1.mp3".
		            		String fullPath = (relativePath != null && (! "".equals(relativePath)) ? relativePath + "/" + relativeFile : relativeFile);
		            		AssetFileDescriptor fd = getAssets().openFd(fullPath);
		            		AssetFileDescriptor[] fdArray = new AssetFileDescriptor[1];
		            		fdArray[0] = fd;
		            		task.execute(fdArray);
						}
						catch (IOException e)
						{
							// A missing asset clears the fetch state and removes the progress
							// dialog; no info dialog is shown.
							e.printStackTrace();
							
							currentTask = null;
							pendingItem = null;
							
							if (mainHandler != null)
						    {
								mainHandler.post(new Runnable() 
								{
									public void run() 
									{
            							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
									}
								});
						    }
						}
            		}
            		else
            		{
	            		RemoteInfoTask task = new RemoteInfoTask(handler);
	            		currentTask = task;		            		
	            		task.execute(item.uri);
            		}
            	}
            }
            else
            {
				// Without an item there is nothing to fetch; removal is posted so it happens after
				// onPrepareDialog returns rather than during it.
				if (mainHandler != null)
			    {
					mainHandler.post(new Runnable() 
					{
						public void run() 
						{
                			removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					});
			    }
                
	        	Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
        case TRACK_INFO_DIALOG_ID:
        	updateTrackInfoDialog();
            break;
        default:
            break;
        }
    }

    /**
     * Fills the views of the track info dialog from the track info fields; does nothing until that
     * dialog has been created.
     */
    void updateTrackInfoDialog()
    {
        	// Each of five sections, artist, album, year, server status and description, shows its
        	// heading, line and text only when its value is non-empty and is set GONE otherwise;
        	// an empty title falls back to the track_has_no_title string.
        	if (this.showingTrackInfo)
        	{
        		if (trackInfoView != null)
        		{
        			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        			if (titleView != null)
        			{
        				String text  = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle :
        					getString(R.string.track_has_no_title);
        				titleView.setText(text);
        			}

        			View headingView = trackInfoView.findViewById(R.id.artist_heading);
        			View lineView = trackInfoView.findViewById(R.id.artist_line);
	        		TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        			if (this.trackInfoArtist != null && (this.trackInfoArtist.length() > 0))
        			{
        				if (headingView != null)
	        				headingView.setVisibility(View.VISIBLE);
        				if (lineView != null)
	        				lineView.setVisibility(View.VISIBLE);
        				if (artistView != null)
        				{
	        				artistView.setText(this.trackInfoArtist);
	        				artistView.setVisibility(View.VISIBLE);
        				}
        			}
        			else
        			{
        				if (headingView != null)
	        				headingView.setVisibility(View.GONE);
        				if (lineView != null)
	        				lineView.setVisibility(View.GONE);
        				if (artistView != null)
        					artistView.setVisibility(View.GONE);
        			}
        			
        			headingView = trackInfoView.findViewById(R.id.album_heading);
        			lineView = trackInfoView.findViewById(R.id.album_line);
	        		TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
        			if (this.trackInfoAlbum != null && (this.trackInfoAlbum.length() > 0))
        			{
        				if (headingView != null)
        					headingView.setVisibility(View.VISIBLE);
        				if (lineView != null)
        					lineView.setVisibility(View.VISIBLE);
        				if (albumView != null)
        				{
	        				albumView.setText(this.trackInfoAlbum);
	        				albumView.setVisibility(View.VISIBLE);
        				}
        			}
        			else
        			{
        				if (headingView != null)
	        				headingView.setVisibility(View.GONE);
        				if (lineView != null)
	    	    			lineView.setVisibility(View.GONE);
        				if (albumView != null)
        					albumView.setVisibility(View.GONE);
        			}

        			headingView = trackInfoView.findViewById(R.id.year_heading);
        			lineView = trackInfoView.findViewById(R.id.year_line);
	        		TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
        			if (this.trackInfoYear != null && (this.trackInfoYear.length() > 0))
        			{
        				if (headingView != null)
        					headingView.setVisibility(View.VISIBLE);
        				if (lineView != null)
        					lineView.setVisibility(View.VISIBLE);
        				if (yearView != null)
        				{
	        				yearView.setText(this.trackInfoYear);
	        				yearView.setVisibility(View.VISIBLE);
        				}
        			}
        			else
        			{
        				if (headingView != null)
	        				headingView.setVisibility(View.GONE);
        				if (lineView != null)
	        				lineView.setVisibility(View.GONE);
        				if (yearView != null)
        					yearView.setVisibility(View.GONE);
        			}

        			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
	        		TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        			if (trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0))
        			{
        				if (headingView != null)
        					headingView.setVisibility(View.VISIBLE);
        				if (lineView != null)
        					lineView.setVisibility(View.VISIBLE);
        				if (shoutcastView != null)
        				{
	        				shoutcastView.setText(this.trackInfoShoutcast);
	        				shoutcastView.setVisibility(View.VISIBLE);
        				}
        			}
        			else
        			{
        				if (headingView != null)
        					headingView.setVisibility(View.GONE);
        				if (lineView != null)
	        				lineView.setVisibility(View.GONE);
        				if (shoutcastView != null)
        					shoutcastView.setVisibility(View.GONE);
        			}
        			
        			headingView = trackInfoView.findViewById(R.id.description_heading);
        			lineView = trackInfoView.findViewById(R.id.description_line);
	        		TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
        			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
        			{
        				if (headingView != null)
        					headingView.setVisibility(View.VISIBLE);
        				if (lineView != null)
        					lineView.setVisibility(View.VISIBLE);
        				if (descriptionView != null)
        				{
	        				descriptionView.setText(this.trackInfoDescription);
	        				descriptionView.setVisibility(View.VISIBLE);
		        			
	        				// Posted so the saved offset is applied after the new text has been
	        				// laid out.
	        				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		        			if (scrollView != null)
		        				scrollView.post(new Runnable() 
				        		{ 
				        			public void run() 
				        			{ 
				        				scrollView.scrollTo(0, Podcast_1586211835_e2ddd23202.this.trackInfoScrollY); 
				        			} 
				        		});
        				}
        			}
        			else
        			{
        				if (headingView != null)
        					headingView.setVisibility(View.GONE);
        				if (lineView != null)
        					lineView.setVisibility(View.GONE);
        				if (descriptionView != null)
        					descriptionView.setVisibility(View.GONE);
        			}
        		}        		
        	}
    }

    /**
     * Empties every track info field and resets the dialog's scroll offset.
     */
    void clearTrackInfo()
    {
    	trackInfoTitle = "";
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoShoutcast = "";
    	trackInfoDescription = "";
    	trackInfoScrollY = 0;
    }

    /**
     * Turns null track info fields into "" and resets the scroll offset before the track info dialog
     * is shown.
     */
    void prepareTrackInfo()
    {
    	trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
    	trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
    	trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
    	trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
    	trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
    	trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
    	trackInfoScrollY = 0;
    }
    
    void showTrackInfo(final AudioItem item, final StreamStatus status)
	{
		// May be called from a task callback; the fetch state is cleared at once, and the dialog
		// work is posted to the main thread, where it removes the progress dialog, fills the
		// fields and shows the info dialog.
		this.currentTask = null;
		this.pendingItem = null;
		
		if (mainHandler != null)
	    {
			mainHandler.post(new Runnable() 
			{
				public void run() 
				{
        			removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
    				
    				// Without stream status the title is just the item title and the server text
    				// is empty.
    				if (status == null || status == StreamStatus.empty())
    				{
			        	Podcast_1586211835_e2ddd23202.this.trackInfoTitle 		= item.title;
			        	Podcast_1586211835_e2ddd23202.this.trackInfoShoutcast 	= "";
    				}
    				else
    				{
	    				String newline = System.getProperty("line.separator");

			        	// Example: item "Ep 1" with song "Song" gives "Ep 1", two line separators,
			        	// then "Song"; an empty song title leaves "Ep 1".
			        	Podcast_1586211835_e2ddd23202.this.trackInfoTitle 		= (status.getSongTitle().length() > 0 ? item.title + newline + newline + status.getSongTitle() : item.title);
			        	// Online when serverStatus is non-zero, followed by lines for current and
			        	// unique listeners, peak, maximum and bitrate.
			        	Podcast_1586211835_e2ddd23202.this.trackInfoShoutcast 	= (getString(status.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + 
			        											getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newline + 
			        											getString(R.string.metadata_peak_listeners, status.peakListeners) + newline + 
			        											getString(R.string.metadata_max_listeners, status.maxListeners) + newline + 
			        											getString(R.string.metadata_bitrate, status.bitrate));
    				}
		        	
		        	// Artist, album and year are always emptied here, so those dialog sections
		        	// stay hidden; the description comes from the item.
		        	Podcast_1586211835_e2ddd23202.this.trackInfoArtist 		= "";
		        	Podcast_1586211835_e2ddd23202.this.trackInfoAlbum 		= "";
		        	Podcast_1586211835_e2ddd23202.this.trackInfoYear 		= "";
		        	Podcast_1586211835_e2ddd23202.this.trackInfoDescription	= item.description;
		        	Podcast_1586211835_e2ddd23202.this.trackInfoScrollY = 0;

    				Podcast_1586211835_e2ddd23202.this.showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					
	        		// Logged as valid unless the URI equals lastBad7HtmlUri.
	        		boolean valid = isNewHtml(item.uri);
	        		Analytics.logEvent("Podcast", "Show Track Info", (valid ? "Valid 7.html" : "Invalid 7.html"));
				}
			});
	    }
	}

	@Override
	public void onPause() 
	{
		super.onPause();

		// Saves scroll and playback state on every pause, so the values survive leaving the
		// screen.
		savePlaybackState();
		this.retainingConfig = false;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
		
		// Only for expandable playlists: a manager status of EXPANDED re-runs the expansion, SAVED
		// reloads with a 24-hour max age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast_1586211835_e2ddd23202_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) 
	{
		// -1 means no color and leaves the previous toolbar color in place.
		if (color != -1)
			this.toolbarColor = color;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}  
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		int position = item.getItemId();
		if (position == -1)
            return super.onContextItemSelected(item);
        
        boolean gotSameItem, performAction;
        AudioItem audioItem;
        
        // Group ids match those added in onCreateItemContextMenu.
        switch (item.getGroupId())
        {
        case 6:	// Show track info
	        if (playlist != null)
        	{
	            audioItem = playlist.getItem(position);
	            if (audioItem != null)
	            {
	            	this.pendingItem = audioItem;
	            	Podcast_1586211835_e2ddd23202.this.showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
	            }
        	}
            break;
        case 1:	// Ringtone
        	// Ringtone, notification and alarm each check write-settings access first; without it
        	// they ask for it, and with it they go on to the storage permission stage.
        	if (ringtoneEnabled)
        	{
        		if (canWriteSettings())
        			setRingtoneAfterPermission(REQUEST_RINGTONE, position);
        		else
        			requestWriteSettingsPermission(REQUEST_RINGTONE, position);
        	}
	        break;
        case 2:	// Notification
        	if (notificationEnabled)
        	{
        		if (canWriteSettings())
        			setRingtoneAfterPermission(REQUEST_NOTIFICATION, position);
        		else
        			requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
        	}
	        break;
        case 3:	// Alarm
        	if (alarmEnabled)
        	{
        		if (canWriteSettings())
        			setRingtoneAfterPermission(REQUEST_ALARM, position);
        		else
        			requestWriteSettingsPermission(REQUEST_ALARM, position);
        	}
	        break;
        case 4:	// Share
        	if (shareEnabled)
        	{
	            Intent intent = null;
	            if (playlist != null)
	            {
		            audioItem = playlist.getItem(position);
		            if (audioItem != null)
		            {
			            String title = describeTrack(audioItem);
			            if (title.length() == 0)
					    	title = getString(R.string.listening_to, AppHelper.getAppName(this, themeIndex));

			            intent = new Intent(Intent.ACTION_SEND);
		                intent.setType("text/plain");
		                intent.putExtra(Intent.EXTRA_TEXT, title);
		            }
		            else
		            {
		            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            }
	            }
	            else
	            {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
	            
	            if (intent != null)
	            	startActivity(intent);
        	}
        	break;
        case 11:	// Download and play
    		// Download and play attaches a pending play intent for the cache service to fire when
    		// the file is ready; without a bound cache service the same request goes out as a
    		// DOWNLOAD intent.
    		if (playlist != null)
    		{
    			audioItem = playlist.getItem(position);
    			if (audioItem != null && 
    					audioItem.isRemote() &&
    					(! audioItem.type.isLiveStream()))
    			{
    				int requestCode = IdGenerator.nextId();
    	        	PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
    				if (pendingIntent != null)
    				{
    					if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						}
    					else
    					{
    						Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null, 
	    	        				getApplicationContext(), AudioCacheService.class);

	    	        		intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", audioItem.uri);
	    	        		intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", true);
	    	        		intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
	    	        		
	    	        		startService(intent);
    					}

    					Analytics.trackEvent("Podcast", "Play", "Podcast_1586211835_e2ddd23202");
    				}
    				else
    				{
						Toast.makeText(this, 
								R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    				}
    			}
    		}
        	break;
        case 12:	// Download
        	if (playlist != null)
        	{
        		audioItem = playlist.getItem(position);
        		if (audioItem != null && 
        				audioItem.isRemote() &&
        				(! audioItem.type.isLiveStream()))
        		{
					if (audioCacheService != null)
					{
						audioCacheService.downloadAutoplay(audioItem.uri, false);
					}
					else
					{
						Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null, 
	        				getApplicationContext(), AudioCacheService.class);

		        		intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", audioItem.uri);
		        		intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", false);
		        		startService(intent);
					}
        		}
        	}
        	break;
        case 13:	// Cancel download
        	if (playlist != null && audioCacheService != null)
        	{
        		audioItem = playlist.getItem(position);
        		if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.uri);
				}
        	}
        	break;
        case 14:	// Stream
        case 15:	// Play
			playTrack(position);
			Analytics.trackEvent("Podcast", "Play", "Podcast_1586211835_e2ddd23202");
        	break;
        case 16:	// Pause
        	// Pause and stop act only when the row is the service's current item on this playlist;
        	// any other row is ignored.
        	gotSameItem = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        	performAction = (gotSameItem && playlist.isCurrentIndex(position));
        	if (performAction)
	        {
        		audioService.playerType = 2;
        		audioService.setActive(true);
	
        		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        startService(intent);
	        }
        	break;
        case 17:	// Stop
        	gotSameItem = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        	performAction = (gotSameItem && playlist.isCurrentIndex(position));
        	if (performAction)
	        {
        		audioService.playerType = 2;
        		audioService.setActive(true);
        		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        startService(intent);
	        }
        	break;
        case 18:	// Rewind
        	// The current row seeks the player to 0 and resets the cached progress; other rows
        	// only reset the cached progress, which needs the cache service. The rows are redrawn
        	// only when something was reset.
        	if (audioService != null && playlist != null)
        	{
	        	performAction = false;
	        	if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
		        {
	        		audioService.playerType = 2;
	        		audioService.setActive(true);
			        
	        		audioService.seekTo(0);
			        if (audioCacheService != null)
			        	audioCacheService.setProgress(playlist.getUri(position), 0);
		            performAction = true;
		        }
	        	else if (audioCacheService != null)
		        {
        			audioCacheService.setProgress(playlist.getUri(position), 0);
		            performAction = true;
		        }
	        	
	        	if (performAction)
	        	{
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if (adapter != null)
	        			adapter.notifyDataSetChanged();		            		            	
	        	}
        	}
        	break;
        case 19:	// Delete downloaded file
	        // Deletes directly through the bound cache service, or by a DELETE intent when
	        // unbound; the service's DELETED broadcast then shows the toast.
	        if (playlist != null)
        	{
	            audioItem = playlist.getItem(position);
	            if (audioItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
					else
					{
						Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DELETE", null, 
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
        	}
            break;
        default:
        	return super.onContextItemSelected(item);
        }        
        
        return true;
	}

}
