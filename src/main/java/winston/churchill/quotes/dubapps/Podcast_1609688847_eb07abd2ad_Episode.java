/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching through a
 * bound playback service and a bound cache service. onStart loads the shared playlist, shows the
 * track chosen by the saved index or the launching intent, binds both services and registers three
 * local broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers. Play, pause, seek and menu actions call a bound service directly or, when it is not
 * bound, start it with an action intent. Broadcasts about playback state, position, track changes,
 * downloads and cache status come back through the receivers and refresh the UI for the episode's
 * own URL.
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

import winston.churchill.quotes.dubapps.AudioService.PlaybackState;
import winston.churchill.quotes.dubapps.CacheItem.CacheState;

public class Podcast_1609688847_eb07abd2ad_Episode extends AndromoActivity
{
	/**
	 * Resolved once in onCreate through AppHelper while it still holds -1; showTrack passes it to
	 * AppHelper.getAppName to build the analytics category.
	 */
	int themeIndex = -1;

	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private Playlist playlist;
	/**
	 * Index of the shown episode within playlist, or -1 before any track is shown. Only showTrack
	 * assigns it, and only when the playlist has an item at that index. It is saved under "Track"
	 * and read back in onCreate. Throughout the class it is compared with audioService.trackIndex
	 * to decide whether the service holds this very episode.
	 */
	private int trackIndex = -1;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView currentTimeView, totalTimeView;
	/**
	 * Captured from the inflated options menu in onCreateOptionsMenu, so they stay null until the
	 * menu exists; every visibility updater checks them for null first.
	 */
	private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	private boolean showShareAction = false;
	/**
	 * True only between onServiceConnected delivering a live service and either
	 * onServiceDisconnected or onStop; startAudioService binds again only while it is false.
	 */
	private boolean serviceBound;
	private boolean audioCacheBound;
	private LocalBroadcastManager localBroadcastManager;
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Set once bindService has been called, even though the connection may not have arrived yet.
	 * onStart skips a second bind while it is set. onStop unbinds when either this or the matching
	 * bound flag is set, so a pending binding is released as well.
	 */
	private boolean audioServiceBinding, audioCacheBinding;
	/**
	 * Static, so one value is shared by all instances. While it is false, onPrepareOptionsMenu
	 * hides the download, cancel and delete items and the context menu offers no download entries.
	 */
	private static boolean downloadsEnabled;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Created during construction on the activity's thread, so delayed runnables posted here run
	 * on the UI thread; the status restore after a deletion is one of them.
	 */
	final private Handler handler = new Handler();

	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private boolean timeVisible;
	/**
	 * Each run shows the current time when timeVisible is true and hides it otherwise, then flips
	 * the flag, so successive runs alternate. startBlink runs it while playback is paused, and
	 * stopBlink forces the time visible again.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			// Toggle the current time on and off
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Looks the bar up only while the field is null. onStop clears the field, so the first call
	 * after a restart finds the bar again. Callers read the field seekBar directly once this has
	 * returned non-null.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private int toolbarColor;
	private int themeColor = -536870913;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * A cache status other than NONE takes priority over the playback-derived default. Example:
	 * playing a downloaded episode whose cache status is DOWNLOADED shows the DOWNLOADED label
	 * rather than PLAYING. When the cache service is unbound or the status is NONE and the default
	 * is STOPPED, setStatusText receives STOPPED and clears the text.
	 */
	private CacheState resolveCacheState(String url, CacheState defaultCacheState)
	{
		CacheState cacheState = CacheState.NONE;
		if (audioCacheService != null)
		{
			cacheState = audioCacheService.getStatus(url);
		}
		if (cacheState != CacheState.NONE)
		{
			return cacheState;
		}
		else
		{
			return defaultCacheState;
		}
	}

	/**
	 * A color of -1 asks for the primary text color of the theme named by the toolbar_theme
	 * attribute; if that attribute resolves to 0, themeColor keeps its previous value. SRC_IN
	 * tints the play and pause icons while keeping their own alpha, so only their color changes.
	 * onCreate calls this with -1, and onToolbarSwatchReady calls it with the swatch text color.
	 */
	private void applyThemeColor(int color) // null text fields are OK
	{
		if (color == -1)
		{
			// Resolve from themed attribute
			int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (id != 0)
			{
				themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this, id));
			}
		}
		else
		{
			themeColor = color;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(themeColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setTextColor(themeColor);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(themeColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(themeColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(themeColor);
		}
	}

	/**
	 * startService comes before binding, so the service is started and not only bound, and it
	 * keeps running after onStop unbinds. Without a binding, one is requested and
	 * onServiceConnected will refresh the seek bar. When already bound no callback will come, so
	 * the bar is refreshed here instead.
	 */
	private void startAudioService(Intent audioServiceIntent)
	{
		startService(audioServiceIntent);
		if (!serviceBound)
		{
			audioServiceBinding = true;
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * Each id is looked up first, so the same id is never added twice to one menu.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title)
	{
		// Add item only if it was not added before
		MenuItem item = menu.findItem(id);
		if (item == null)
		{
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * STOPPED and READY clear the text, and every other state shows its own label. The view is
	 * looked up again whenever the field is null, because onStop clears it.
	 */
	private void setStatusText(CacheState cacheState)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Local tracks are played at once. Remote tracks whose isStream() is false need the cache
	 * service: a cached copy is played, an uncached one is streamed in STREAM mode, and otherwise
	 * a download with autoplay is requested if canDownload allows it. A non-local track whose
	 * isStream() is true matches none of these branches, so nothing starts. Each play path sends
	 * the PLAY action with TRACK_INDEX, PLAYER_TYPE 2 and a SEEK_TO taken from the seek bar.
	 */
	private void playEpisode(PlayMode playMode)
	{
		// Nothing happens without a playlist or when isValidIndex rejects trackIndex.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// The playlist is handed to a bound service before the PLAY intent is sent, because
			// that intent carries only an index into it. playerType 2 is the same value this
			// activity sends as PLAYER_TYPE and later requires in STATE_CHANGED broadcasts.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
			{
				if (track.isLocal() || track.isLocal())
				{
					Intent audioServiceIntent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					audioServiceIntent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
					audioServiceIntent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
					// Playback is asked to start from where the bar stands, and the same position
					// is stored for this URL so restoreSeekProgress and updateSeekBar can show it
					// later. Example: after showTrack has restored a saved 90000, SEEK_TO carries
					// 90000.
					int seekTo = getSeekProgress();
					audioServiceIntent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", seekTo);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(track.uri, seekTo);
					}

					// The status is set before the service reports anything; the STATE_CHANGED
					// broadcast that follows replaces it.
					setStatusText(CacheState.PLAYING);

					startAudioService(audioServiceIntent);
				}
				else if (!track.isStream() && track.isRemote())
				{
					// Play or stream if not already in-cache
					if (audioCacheService != null)
					{
						if (audioCacheService.isDownloaded(track.uri))
						{
							// In-cache
							Intent audioServiceIntent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							audioServiceIntent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
							audioServiceIntent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							audioServiceIntent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(track.uri, seekTo);
							CacheState cacheState;
							// In-cache track: the status reads STREAMING only if the service is
							// already streaming this very url; otherwise it reads PLAYING.
							// getCurrentItem() is dereferenced, so the service must have a playing
							// item here.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
							{
								// Streaming
								cacheState = CacheState.STREAMING;
							}
							else
							{
								// Playing
								cacheState = CacheState.PLAYING;
							}
							setStatusText(cacheState);
							startAudioService(audioServiceIntent);
						}
						else if (playMode == PlayMode.STREAM)
						{
							// Uncached and in STREAM mode, the track is streamed. The status reads
							// PLAYING only if the service is already playing this URL from a file.
							Intent audioServiceIntent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							audioServiceIntent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
							audioServiceIntent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							audioServiceIntent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(track.uri, seekTo);
							CacheState cacheState;
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromFile())
							{
								// Playing
								cacheState = CacheState.PLAYING;
							}
							else
							{
								// Streaming
								cacheState = CacheState.STREAMING;
							}
							setStatusText(cacheState);
							startAudioService(audioServiceIntent);
						}
						else if (canDownload(track.uri))
						{
							// Not in-cache, and user chose download instead of stream, and it is not currently playing, not queued, not downloading, not downloaded - so download
							String url = track.uri;
							// A null or empty URL starts no download and shows no message.
							if (url != null && url.length() > 0)
							{
								if (StorageUtils.isExternalStorageAvailable())
								{
									audioCacheService.setProgress(track.uri, getSeekProgress());
									// The position is saved before the download is requested, as
									// in the play paths. A false return from downloadAutoplay is
									// reported with a toast.
									if (!audioCacheService.downloadAutoplay(url, true))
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
	 * When both views exist, exactly one of play and pause is visible. A click anywhere on the
	 * buttons container runs the action that matches the visible button. Each view is looked up
	 * only while its field is still null.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Reconciles the activity's playlist with the one the playback service already holds once the
	 * binding arrives. onServiceDisconnected drops the reference, so every later use sees null.
	 */
	private final ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The binder exposes the service through serviceReference. If get() yields null,
			// nothing is marked bound and the rest is skipped.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService != null)
			{
				serviceBound = true;

				updateSeekBar();
				if (playlist != null)
				{
					// Check for active playlist in playback service
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// There are three outcomes. If the service holds the same playlist, its
					// instance is adopted and both sides then share one current index and state.
					// If it holds another playlist that is not Preparing, Playing or Paused, ours
					// replaces it. If it is busy with another playlist, it is left alone. A
					// service with no playlist or an empty one simply receives ours.
					if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
					{
						if (playlist.isSamePlaylist(audioServicePlaylist))
						{
							playlist = audioServicePlaylist;
						}
						else if (audioServicePlaylist.state != PlaybackState.Preparing
								&& audioServicePlaylist.state != PlaybackState.Playing
								&& audioServicePlaylist.state != PlaybackState.Paused)
						{
							// Service playlist is idle - start this one as new
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// The menu is invalidated so onPrepareOptionsMenu can decide on the
					// go-to-current-track item now that audioService is set.
					supportInvalidateOptionsMenu();

					// Reconnecting while this very episode is paused restarts the blinking time
					// that marks the paused state.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == PlaybackState.Paused)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem()))
						{
							startBlink();
						}
					}
				}
				else
				{
					// With no playlist of its own, the activity adopts the service's playlist only
					// when player type 2 started it and it names this activity, either by exact
					// class name or by an activityId contained in the class name. The service's
					// current track is then shown.
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null && audioServicePlaylist.size() > 0)
					{
						if (audioService.getPlayerType() == 2)
						{
							String contextName = getClass().getName();
							if (contextName.equals(audioServicePlaylist.activityClassName) || contextName.contains(audioServicePlaylist.activityId))
							{
								playlist = audioServicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Selects audio_cache.dat as the current cache file and merges this podcast's own cache file
	 * into it. onStart repeats the same pair when the service is already bound.
	 */
	private final ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// audioCacheBound is set even when get() yields null, so onStop will still unbind.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;
			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast_1609688847_eb07abd2ad_cache.dat");

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						updateStatusForUrl(audioItem.uri);
						boolean serviceHoldsThisTrack = false;
						// While the service holds this very track, updateSeekBar shows the live
						// position. Only otherwise is the position saved in the cache restored
						// here.
						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
						{
							serviceHoldsThisTrack = true;
						}
						if (!serviceHoldsThisTrack)
						{
							restoreSeekProgress(audioItem.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Acts only when the service holds this playlist at the shown index. The cache status for the
	 * URL is set to PAUSED before the PAUSE intent is sent. Any other track or playlist is left
	 * untouched.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean currentlyPlaying = false;
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
			{
				currentlyPlaying = true;
			}
			if (currentlyPlaying)
			{
				if (audioCacheService != null)
				{
					audioCacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
				}
				Intent audioServiceIntent = new Intent("winston.churchill.quotes.dubapps.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
				startService(audioServiceIntent);
			}
		}
	}

	/**
	 * Returns 0 when the bar cannot be found, so SEEK_TO then carries 0.
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		else
		{
			return 0;
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playEpisode(playMode); // Uses the default play mode from the preferences

			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1609688847_eb07abd2ad");
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. The receivers
	 * and isCurrentFile reject empty incoming URIs before comparing, so an empty current URL
	 * matches nothing.
	 */
	private String getCurrentUrl()
	{
		String result = "";
		if (playlist != null)
		{
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
			{
				result = track.uri;
			}
		}
		return result;
	}

	private void updateStatusForUrl(String url)
	{
		if (audioCacheService != null)
		{
			setStatusText(audioCacheService.getStatus(url));
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE); // Hide it - in all cases
		}
	}

	/**
	 * Only a positive saved position is applied; a saved 0 leaves the bar and the time as they
	 * are.
	 */
	private void restoreSeekProgress(String url)
	{
		if (audioCacheService != null)
		{
			int savedProgress = audioCacheService.getProgress(url);
			if (savedProgress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(savedProgress);
				setCurrentTime(FormatUtils.formatTime(savedProgress));
			}
		}
	}

	/**
	 * The go-to item is visible only while the service holds this playlist and the playlist's
	 * current index differs from the shown track. The menu is invalidated only when the visibility
	 * actually changes, which avoids a rebuild on every call.
	 */
	private void updateGotoItemVisibility()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean currentVisibility = gotoCurrentTrackItem.isVisible();
			boolean newVisibility = false;
			if (audioService != null && trackIndex != -1 && isPlayingPlaylist())
			{
				if (isCurrentTrack())
				{
					newVisibility = false;
				}
				else
				{
					newVisibility = true;
				}
			}
			if (currentVisibility != newVisibility)
			{
				gotoCurrentTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Uses the same visibility rules as onPrepareOptionsMenu, except that here cancel needs
	 * DOWNLOADING alone and downloadsEnabled is not checked. Any visibility change invalidates the
	 * menu, and onPrepareOptionsMenu then recomputes the items by its own rules. With no cache
	 * service or no playlist, all three items are hidden.
	 */
	private void updateCacheMenuItems()
	{
		boolean needInvalidate = false;
		if (audioCacheService != null && playlist != null)
		{
			String url = getCurrentUrl();
			AudioItem currentTrack = playlist.getItem(trackIndex);
			boolean isStreamable = false;
			// Only remote tracks that are not yet cached count as streamable; local tracks never
			// show download actions, and cached remote ones show only delete.
			if (currentTrack != null && currentTrack.isRemote() && !audioCacheService.isDownloaded(url))
			{
				isStreamable = true;
			}

			if (downloadItem != null)
			{
				boolean currentVisibility = downloadItem.isVisible();
				boolean newVisibility = false;
				if (isStreamable && canDownload(url))
				{
					newVisibility = true;
				}
				if (currentVisibility != newVisibility)
				{
					downloadItem.setVisible(newVisibility);
					needInvalidate = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean currentVisibility = cancelDownloadItem.isVisible();
				boolean newVisibility = false;
				if (isStreamable && isDownloading(url))
				{
					newVisibility = true;
				}
				if (currentVisibility != newVisibility)
				{
					cancelDownloadItem.setVisible(newVisibility);
					needInvalidate = true;
				}
			}

			if (deleteItem != null)
			{
				boolean currentVisibility = deleteItem.isVisible();
				boolean newVisibility = false;
				if (currentTrack != null && currentTrack.isRemote() && audioCacheService.isDownloaded(url))
				{
					newVisibility = true;
				}
				if (currentVisibility != newVisibility)
				{
					deleteItem.setVisible(newVisibility);
					needInvalidate = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
		}
		if (needInvalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns false without a cache service and for QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
	 * Any other status, for example NONE, CANCELLED or ERROR, allows a download.
	 */
	private boolean canDownload(String url)
	{
		if (audioCacheService == null)
		{
			return false;
		}
		CacheState cacheState = audioCacheService.getStatus(url);
		if (cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING)
		{
			return true;
		}
		return false;
	}

	private boolean isDownloading(String url)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheState cacheState = audioCacheService.getStatus(url);
		if (cacheState == CacheState.DOWNLOADING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Used for the cancel entries, because a download can be cancelled while it waits in the queue
	 * as well as while it runs.
	 */
	private boolean isCacheQueuedOrDownloading(String url)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheState cacheState = audioCacheService.getStatus(url);
		if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * True whenever the service holds this playlist at the shown index, whether it is playing,
	 * paused or stopped; callers test isPlaying or isPaused separately.
	 */
	private boolean isCurrentlyPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Runs from showTrack and follows the same state mapping as the STATE_CHANGED handler in
	 * AudioServiceReceiver, so a freshly shown track and a later broadcast leave the same UI.
	 */
	private void syncPlaybackState()
	{
		// Synchronize playback state of the activity with the actual AudioService state
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());

			// State
			PlaybackState state = audioService.getPlaybackState();
			if (state == PlaybackState.Playing)
			{
				// Seek progress
				updateSeekBar();
				stopBlink();
				CacheState cacheState = resolveCacheState(getCurrentUrl(), CacheState.PLAYING);
				setStatusText(cacheState);
			}
			else if (state == PlaybackState.Paused)
			{
				// Paused - show Play
				startBlink();
				setStatusText(CacheState.PAUSED);
			}
			else if (state == PlaybackState.Stopped)
			{
				resetSeekBar();
				stopBlink();
				CacheState cacheState = resolveCacheState(getCurrentUrl(), CacheState.STOPPED);
				setStatusText(cacheState);
			}
			else if (state == PlaybackState.Preparing)
			{
				// Preparing - buffering - stream or playing from cache
				stopBlink();
				// Buffering is shown only for a remote track without a cached copy; a cached track
				// keeps its current status.
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote())
					{
						if (audioCacheService != null && audioCacheService.isDownloaded(currentItem.uri))
						{
							// In-cache - nothing to do here
						}
						else
						{
							// Not in-cache
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Unlike getSeekBar, this always looks the bar up again. While the service has prepared this
	 * track, the bar takes the live duration and position, and a seekUpdater is posted one second
	 * later if the service is playing. Otherwise the position saved in the cache is shown, and the
	 * max is left as showTrack set it. The change listener is installed again on every call.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean serviceHoldsThisTrack = false;
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
			{
				serviceHoldsThisTrack = true;
			}
			if (audioService.isPrepared() && serviceHoldsThisTrack)
			{
				// Set seek bar range
				seekBar.setMax(audioService.getDuration());

				// Example: a prepared track with duration 125000 and position 30000 gives max
				// 125000 and progress 30000, with both times formatted by FormatUtils. A position
				// of 0 or less shows 0:00.
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(FormatUtils.formatTime(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Set duration
				int duration = audioService.getDuration();
				String durationString = "0:00";
				if (duration > 0)
				{
					durationString = FormatUtils.formatTime(duration);
				}
				setTotalTime(durationString);

				// Update seek progress
				if (audioService.isPlaying())
				{
					// Timer for seek bar
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			else
			{
				AudioItem currentTrack = null;
				if (playlist != null)
				{
					currentTrack = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && currentTrack != null)
				{
					// Use cached seek progress in cache service
					int savedProgress = audioCacheService.getProgress(currentTrack.uri);
					if (savedProgress > 0)
					{
						seekBar.setProgress(savedProgress);
						setCurrentTime(FormatUtils.formatTime(savedProgress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// We set duration only when current track matches the one playing
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			// Only changes made by the user act. The service seeks only when it holds this track,
			// but the time text and the saved position for this URL are updated either way, so the
			// next play starts from the dragged point through getSeekProgress.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				// When SeekBar progress changes update AudioService
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						boolean serviceHoldsThisTrack = false;
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
						{
							serviceHoldsThisTrack = true;
						}
						if (serviceHoldsThisTrack)
						{
							audioService.seekTo(progress);
						}

						setCurrentTime(FormatUtils.formatTime(progress));

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentUrl(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Enable/disable buttons
			updatePlayPauseButtons(audioService.isPlaying() && serviceHoldsThisTrack);
		}
	}

	private void startBlink()
	{
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	/**
	 * The controller is stopped only once the time view has been found. The view is then forced
	 * visible because the last blink may have hidden it.
	 */
	private void stopBlink()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts itself again every 1000 ms while the service is playing. A paused service gets one
	 * update and the chain ends, and a stopped one ends it at once. The bar moves only when the
	 * service holds this track.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Update activity UI with playback position for currently playing track
			if (seekBar != null && audioService != null)
			{
				// Only paused and playing position are updated, not stopped
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean currentTrack = false;
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
					{
						currentTrack = true;
					}

					if (currentTrack)
					{
						int newPosition = audioService.getPosition();
						if (newPosition > 0)
						{
							seekBar.setProgress(newPosition);
							setCurrentTime(FormatUtils.formatTime(newPosition));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						// Repeat in 1 second while playing
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Null and empty URLs never match, even when the current URL is empty.
	 */
	private boolean isCurrentFile(String url)
	{
		return url != null && url.length() > 0 && url.equals(getCurrentUrl());
	}

	/**
	 * True when the service holds the same playlist, whatever its state or track; the stop and
	 * rewind actions use it.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * The ViewStub is inflated with the episode controls before any button lookup below; until
	 * then findViewById finds no play, pause or buttons views. With no inflated id (View.NO_ID),
	 * the inflated root keeps the id it has in its own layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1609688847_eb07abd2ad_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the buttons container opens the context menu built in
			// onCreateContextMenu.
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
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		if (themeIndex == -1)
		{
			themeIndex = AppHelper.getThemeIndex(this, "winston.churchill.quotes.dubapps.Podcast_1609688847_eb07abd2ad");
		}

		if (savedInstanceState != null)
		{
			// Restores the index written by onSaveInstanceState; onStart shows that track once it
			// has loaded the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1)
		{
			// Get current playlist index from intent
			Intent intent = this.getIntent();
			if (intent != null)
			{
				// This local trackIndex shadows the field; showTrack assigns the field only if the
				// playlist has an item at that index.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1609688847_eb07abd2ad_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		// Ad layout
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		// Volume buttons control media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyThemeColor take the text color from the toolbar_theme attribute.
		applyThemeColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		if (contextMenu == null)
		{
			return;
		}

		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without both a cache service and a playlist, the menu keeps only its header. A remote
		// track with no cached copy gets download, cancel, stream, pause and stop entries, and any
		// other track gets play, pause and stop. Rewind and delete are added in both cases. The
		// ids 11 to 19 are the cases handled in onContextItemSelected.
		if (audioCacheService != null && playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(getCurrentUrl()))
			{
				// Download related
				if (downloadsEnabled && canDownload(getCurrentUrl()))
				{
					addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
				}
				if (isCacheQueuedOrDownloading(getCurrentUrl()))
				{
					addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
				}

				// Stream/Play related
				String url = getCurrentUrl();
				// Stream is offered unless the cache status is STREAMING, DOWNLOADING, DOWNLOADED,
				// PLAYING or PAUSED.
				boolean isPlayable = true;
				if (audioCacheService != null)
				{
					CacheState cacheState = audioCacheService.getStatus(url);
					if (cacheState == CacheState.STREAMING || cacheState == CacheState.DOWNLOADING || cacheState == CacheState.DOWNLOADED || cacheState == CacheState.PLAYING || cacheState == CacheState.PAUSED)
					{
						isPlayable = false;
					}
				}
				if (isPlayable)
				{
					addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
				}

				// Pause state
				if (isCurrentlyPlaying())
				{
					boolean showPause = false;
					if (audioService.isPlaying())	// Playing
					{
						showPause = true;
					}
					if (showPause)
					{
						addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
					}
				}

				// Stop state
				if (isCurrentlyPlaying())
				{
					// Can stop while playing or paused
					if (audioService.isPlaying() || audioService.isPaused())
					{
						addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			else
			{
				// Stream/Play related
				if (audioService == null)
				{
					// Only play mode is possible
					if (!isCurrentlyPlaying() || !audioService.isPlaying())	// Playing
					{
						addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isCurrentlyPlaying() || !audioService.isPlaying())
					{
						addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
					}
					// Pause is offered only while the service is playing this track, and stop
					// while it is playing or paused.
					if (isCurrentlyPlaying())
					{
						boolean showPause = false;
						if (audioService.isPlaying())   // Playing
						{
							showPause = true;
						}
						if (showPause)
						{
							addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
						}
					}

					// Stop
					// Can stop while playing or paused
					if (isCurrentlyPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				// Rewind is offered once the bar has moved past 0, whether or not the service
				// holds this track.
				addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete
			if (audioCacheService.isDownloaded(getCurrentUrl()))
			{
				addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Each action prefers the bound cache service and otherwise starts AudioCacheService with
		// the matching action intent and FROM_URI. Cancel has no fallback and does nothing while
		// the service is unbound. Handled ids return true, and any other id goes to the
		// superclass.
		Intent serviceIntent;
		switch (item.getItemId())
		{
			// Download actions

			case 11: // download_and_play
				// Download with autoplay
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh request code from IdGenerator keeps this PendingIntent apart
						// from earlier ones, since the system treats PendingIntents with equal
						// intents and request codes as the same. It is handed to the cache service
						// with the download.
						int requestCode = IdGenerator.nextId();
						PendingIntent pendingIntent = Podcast_1609688847_eb07abd2ad.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentUrl(), false, true, pendingIntent);
						}
						else
						{
							serviceIntent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentUrl());
							serviceIntent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", true);
							serviceIntent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(serviceIntent);
						}

						Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1609688847_eb07abd2ad");
					}
				}
				break;

			case 12: // download
				// Download only
				if (audioCacheService != null)
				{
					audioCacheService.downloadAutoplay(getCurrentUrl(), false);
				}
				else
				{
					serviceIntent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentUrl());
					serviceIntent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				break;

			case 13: // cancel_download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				break;

			case 14: // stream
				playEpisode(PlayMode.STREAM);

				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1609688847_eb07abd2ad");
				break;

			case 15: // play
				playEpisode(playMode);

				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1609688847_eb07abd2ad");
				break;

			case 16: // pause
				if (isCurrentlyPlaying())
				{
					pausePlayback();
				}
				break;

			case 17: // stop
				if (isPlayingPlaylist())
				{
					serviceIntent = new Intent("winston.churchill.quotes.dubapps.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				break;

			case 18: // rewind
				if (isPlayingPlaylist())
				{
					// The service seeks to 0 and the saved progress of the playlist's current item
					// is cleared. The bar is reset only when the shown track is the one the
					// service holds, so rewinding from another episode's page leaves that page's
					// bar alone.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentlyPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			case 19: // delete
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUrl());
				}
				else
				{
					serviceIntent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentUrl());
					startService(serviceIntent);
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * A backgroundColor of -1 leaves the controls and header colors unchanged. The text color is
	 * applied in every case, and a textColor of -1 falls back to the toolbar_theme attribute.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			// Change background color of controls and header
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	/**
	 * Stores the four items whose visibility updateGotoItemVisibility, updateCacheMenuItems and
	 * onPrepareOptionsMenu manage. When showShareAction is set, the share item is kept as an
	 * always-shown action with the share icon; otherwise it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Dynamic defaults
		if (showShareAction)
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Ad layout
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Replaces the activity's intent so later getIntent calls read the new one, and adopts the
	 * manager's current playlist when there is one. Without a TRACK_INDEX extra, the shown track
	 * stays.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist activePlaylist = Podcast_1609688847_eb07abd2ad_PlaylistManager.getCurrentPlaylist();
			if (activePlaylist != null)
			{
				playlist = activePlaylist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// -1 means the playlist has no current track, which is reported with a toast;
					// both outcomes return true.
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
					{
						showTrack(currentTrackIndex);
						return true;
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

			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.downloadAutoplay(getCurrentUrl(), false);
				}
				else
				{
					intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUrl());
				}
				else
				{
					intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;

			case R.id.rewind:
				if (isPlayingPlaylist())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentlyPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case R.id.stop:
				if (isPlayingPlaylist())
				{
					intent = new Intent("winston.churchill.quotes.dubapps.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);

				return true;

			case R.id.share:
				// Builds "title (artist, album, date) uri" and leaves out the missing parts. The
				// date is included only when DateParser parses it, and it is formatted as an
				// abbreviated date. Example: title Ep, artist A, no album and no date gives "Ep
				// (A) " followed by the uri; with no artist, album or date the text is "Ep "
				// followed by the uri.
				String description = "", desc;
				String now_playing = this.getTitle().toString();
				if (playlist != null)
				{
					AudioItem audio_item = playlist.getItem(trackIndex);
					if (audio_item != null)
					{
						String title = audio_item.title;
						String artist = audio_item.artist;
						String album = audio_item.album;
						String date = audio_item.date;
						boolean has_artist = false, has_album = false, has_date = false;
						if (artist != null && artist.length() > 0)
						{
							has_artist = true;
						}
						if (album != null && album.length() > 0)
						{
							has_album = true;
						}
						if (date != null && date.length() > 0)
						{
							has_date = true;
						}

						// Add artist, album and date if any of them are used
						if (has_artist || has_album || has_date)
						{
							desc = title + " (";
							if (has_artist)
							{
								desc = desc + artist;
								if (has_album)
								{
									desc += ", " + album;
								}
								if (has_date)
								{
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
									{
										desc += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (has_album)
							{
								desc += album;
								if (has_date)
								{
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
									{
										desc += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (has_date)
							{
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null)
								{
									desc += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							desc += ")";
						}
						else
						{
							desc = title;
						}
						desc += " ";
						desc = desc + audio_item.uri;
						description = desc;
					}
					// With a playlist but no item at trackIndex, description is still empty and
					// replaces the window title; without a playlist, the window title is shared.
					now_playing = description;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to string and sent as plain text with
				// ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, now_playing));
				startActivity(intent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Runs whenever the menu is prepared or invalidated, and sets each visibility from scratch.
	 * Go-to is shown only when the service holds this playlist, the playlist has a current index
	 * and that index differs from the shown track. The download items also require
	 * downloadsEnabled, and cancel is offered while the download is queued or running.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Enable/disable menu items
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				if (isPlayingPlaylist && playlistTrackIndex != -1 && playlistTrackIndex != this.trackIndex)
				{
					gotoCurrentTrackItem.setVisible(true);
				}
				else
				{
					gotoCurrentTrackItem.setVisible(false);
				}
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String url = getCurrentUrl();
			AudioItem currentTrack = playlist.getItem(trackIndex);
			boolean isStreamable = false;
			if (currentTrack != null && currentTrack.isRemote() && !audioCacheService.isDownloaded(url))
			{
				isStreamable = true;
			}
			if (downloadItem != null)
			{
				downloadItem.setVisible(isStreamable && canDownload(url));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isStreamable && isCacheQueuedOrDownloading(url));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(currentTrack != null && currentTrack.isRemote() && audioCacheService.isDownloaded(url));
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * The index is stored under "Track", the key onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Save current track index
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * The playlist and track are shown first, then the play mode is reloaded, and only then are
	 * the services bound and the receivers registered. The play mode is read from
	 * PodcastPreferences on every start, so a change made there applies on return.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Load active playlist, if not loaded already
		if (playlist == null)
		{
			playlist = Podcast_1609688847_eb07abd2ad_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				// Track already loaded, use saved value
				showTrack(trackIndex);
			}
			else
			{
				// Load using intent
				Intent intent = this.getIntent();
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

		// Update default play mode
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to AudioService
		if (!serviceBound)
		{
			// The playback service is only bound here, not started; startAudioService starts it
			// when playback is requested. The START action and player type 2 travel in the binding
			// intent.
			if (!audioServiceBinding)
			{
				audioServiceBinding = true;
				Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.START", null, this.getApplicationContext(), AudioService.class);
				intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 2);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Bind to AudioCacheService
		if (!audioCacheBound)
		{
			if (!audioCacheBinding)
			{
				audioCacheBinding = true;
				Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
				startService(intent);
				// The cache service is both started and bound, so it keeps running after onStop
				// unbinds.
				bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
		else
		{
			// When the service is already bound, the cache file selection and merge are repeated
			// here because onServiceConnected will not run again.
			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast_1609688847_eb07abd2ad_cache.dat");
			}
		}

		// Register AudioService state change receiver
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED");
			filter.addAction("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED");
			filter.addAction("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED");
			filter.addAction("winston.churchill.quotes.dubapps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Each receiver is registered only while its field is null. onStop unregisters and
			// clears all three, so every start registers each of them once.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register FileDownloader broadcast receiver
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

		// AudioCacheService
		if (audioCacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}

		// Update any active activity UI
		updateSeekBar();
	}

	/**
	 * The cache is saved while audioCacheService still refers to the bound service, before
	 * unbinding clears it. Unbinding happens when bound or binding, which also releases a request
	 * whose callback never came. statusText and seekBar are cleared so the lookups find the views
	 * again after the next start.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		if (serviceBound || audioServiceBinding)
		{
			// Detach from service
			unbindService(audioServiceConnection);
			serviceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (audioCacheBound || audioCacheBinding)
		{
			// Detach from service
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		// Detach from AudioService
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Detach from FileDownloader
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		// Detach from AudioCacheService
		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Disconnect from UI
		statusText = null;
		seekBar = null;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1609688847_eb07abd2ad_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Does nothing unless the playlist has an item at the index, and only then replaces the field
	 * trackIndex. It fills the title, position, relative date, description and artist views. It
	 * then refreshes the cache status, download progress, seek position, duration, menus and
	 * playback state from the services, and logs an analytics event.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				this.trackIndex = trackIndex;
				String trackTitle = audioItem.title;
				String description = audioItem.description;
				String date = "";
				if (audioItem.date != null && audioItem.date.length() > 0)
				{
					// Convert date to relative format
					Date parsedDate = DateParser.parse(audioItem.date);
					Date dateNow = new Date();

					if (parsedDate != null)
					{
						// Produces the time relative to now with minute resolution and abbreviated
						// units. A date that DateParser cannot read is shown as given.
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), dateNow.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						date = audioItem.date;
					}
				}

				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					titleTextView.setText(trackTitle);
				}

				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null)
				{
					// The position is shown one-based: index 2 in a playlist of 10 fills x_of_y
					// with 3 and 10.
					String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackTextView != null)
					{
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackTextView != null)
					{
						trackTextView.setVisibility(View.GONE);
					}
				}
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (date != null)
				{
					if (date.length() > 0)
					{
						if (dateTextView != null)
						{
							dateTextView.setText(date);
							dateTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (dateTextView != null)
						{
							dateTextView.setVisibility(View.GONE);
						}
					}
				}
				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null)
				{
					descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
				}

				String artist = "";
				// Artist and attribution - hide if empty
				TextView artistTextHeading = (TextView) findViewById(R.id.artist_heading);
				View artistTextLine = (View) findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0)
				{
					if (artistTextHeading != null)
					{
						artistTextHeading.setVisibility(View.VISIBLE);
					}
					if (artistTextLine != null)
					{
						artistTextLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistTextHeading != null)
					{
						artistTextHeading.setVisibility(View.GONE);
					}
					if (artistTextLine != null)
					{
						artistTextLine.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Re-initialize cache status
				updateStatusForUrl(audioItem.uri);
				// The download bar stays only while this URL is DOWNLOADING. getCacheState reports
				// NONE when the cache service is unbound, so the bar is hidden then.
				CacheState cacheState = getCacheState(audioItem.uri);
				if (cacheState != CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				// Update seekbar position
				restoreSeekProgress(audioItem.uri);

				// Update max duration
				if (audioItem.duration > 0)
				{
					String duration = FormatUtils.formatSeconds(audioItem.duration);
					setTotalTime(duration);
					if (getSeekBar() != null)
					{
						// The seek bar max is the item duration times 1000, so 1800 gives 1800000.
						// updateSeekBar replaces it with the service's getDuration once it sees
						// this track prepared.
						seekBar.setMax(audioItem.duration * 1000);
					}
				}


				// Enable/disable buttons
				updateGotoItemVisibility();

				updateCacheMenuItems();
				// syncPlaybackState runs after the saved seek position has been restored, so a
				// Playing service overwrites that position with the live one through
				// updateSeekBar.
				syncPlaybackState();

				String themeName = AppHelper.getAppName(Podcast_1609688847_eb07abd2ad_Episode.this, themeIndex);
				Analytics.trackEvent("Podcast (" + themeName + ")", "Show Track", trackTitle);
			}
		}
	}

	private CacheState getCacheState(String url)
	{
		if (audioCacheService != null)
		{
			return audioCacheService.getStatus(url);
		}
		else
		{
			return CacheState.NONE;
		}
	}

	/**
	 * Handles PROGRESS, CANCELLED and ERROR for the shown URL only. Broadcasts about other URLs,
	 * or any that arrive while the current URL is empty, are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// From FileDownloader broadcast receiver
			String action = intent.getAction();
			if ("winston.churchill.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					long progressBytes = intent.getLongExtra("winston.churchill.quotes.dubapps.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("winston.churchill.quotes.dubapps.extra.TOTAL_BYTES", 0);

					// With a known total, the status shows progress against the total and the bar
					// is set in progress units, hiding itself once progress reaches max. With an
					// unknown total, only the byte count is shown.
					if (totalBytes > 0)
					{
						setStatusMessage(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Update progress bar
						int progress = FormatUtils.toProgressUnits(progressBytes);
						int max = FormatUtils.toProgressUnits(totalBytes);

						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(FormatUtils.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
			}
			else if ("winston.churchill.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
			else if ("winston.churchill.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					String errorMessage = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache events for the shown URL, and to LOADED for either of the two cache files
	 * this activity selects, by refreshing the status text and the menu items. STATUS_CHANGE names
	 * its URL in the FILE extra, while the other events use FROM_URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FILENAME");
				if (fileName != null)
				{
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1609688847_eb07abd2ad_cache.dat"))
					{
						updateCacheMenuItems();
					}
				}
			}
			else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					updateCacheMenuItems();
				}
			}
			else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Downloaded or already cached item clicked
				String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					hideDownloadProgress();
					updateCacheMenuItems();

					setStatusText(CacheState.DOWNLOADED);

					// Update cache service
					if (audioCacheService != null && playlist != null)
					{
						// When the playback service is bound, its current position is stored
						// together with DOWNLOADED. Otherwise seekPosition stays -1 and only the
						// status is stored.
						int seekPosition = -1;
						if (audioService != null)
						{
							seekPosition = audioService.getPosition();
						}
						if (seekPosition != -1)
						{
							audioCacheService.setProgressAndStatus(fromUri, seekPosition, CacheState.DOWNLOADED);
						}
						else
						{
							audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					String statusString = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.STATUS");
					if (statusString != null)
					{
						// valueOf needs the exact constant name and throws
						// IllegalArgumentException for any other string.
						CacheState cacheState = CacheState.valueOf(statusString);
						setStatusText(cacheState);
						updateCacheMenuItems();
					}
				}
			}
			else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					String errorMessage = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheState.ERROR);
					}
					updateCacheMenuItems();
				}
			}
			else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					setStatusText(CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			}
			else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						// The deleted message stays for 4500 ms. The runnable then shows PLAYING
						// or PAUSED from the service, or else the cache status of whatever URL is
						// current by then, and refreshes the menu.
						int DELETED_STATUS_DELAY = 4500;
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusText(CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusText(CacheState.PAUSED);
									}
									else
									{
										if (audioCacheService != null)
										{
											setStatusText(audioCacheService.getStatus(getCurrentUrl()));
										}
									}
								}
								else
								{
									if (audioCacheService != null)
									{
										setStatusText(audioCacheService.getStatus(getCurrentUrl()));
									}
								}

								updateCacheMenuItems();
							}
						}, DELETED_STATUS_DELAY);
					}
					Toast.makeText(Podcast_1609688847_eb07abd2ad_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Mirrors playback broadcasts into the UI. STATE_CHANGED applies only to player type 2, and
	 * only when the playlist's current index is the shown track and the broadcast item matches the
	 * playlist's current item. Any other state change resets the bar, shows play and stops
	 * blinking.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.STATE");
				int playerType = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("winston.churchill.quotes.dubapps.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem()))
				{
					// A STATE string that names no PlaybackState makes valueOf throw
					// IllegalArgumentException, and a missing one makes it throw
					// NullPointerException.
					PlaybackState state = PlaybackState.valueOf(playbackState);

					boolean isPlaying = state == PlaybackState.Playing;
					updatePlayPauseButtons(isPlaying);

					CacheState cacheState;
					if (state == PlaybackState.Playing)
					{
						updateSeekBar();
						stopBlink();
						cacheState = resolveCacheState(getCurrentUrl(), CacheState.PLAYING);
					}
					else if (state == PlaybackState.Paused)
					{
						// Paused - show Play
						startBlink();
						cacheState = CacheState.PAUSED;
					}
					else if (state == PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlink();
						cacheState = resolveCacheState(getCurrentUrl(), CacheState.STOPPED);
					}
					else if (state == PlaybackState.Preparing)
					{
						// Preparing - buffering - stream or playing from cache
						stopBlink();
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote())
							{
								if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))
								{
									// Not in-cache
									setStatusMessage(getString(R.string.buffering));
									return;
								}
							}
						}
						// Preparing sets no cache status: a remote uncached track shows buffering,
						// and every other case keeps the current text. Unrecognised states also
						// return early.
						return;
					}
					else
					{
						return;
					}
					setStatusText(cacheState);

					// Update menu
					PlaybackState newState = PlaybackState.valueOf(playbackState);
					// Only a transition to Playing refreshes the go-to item.
					if (newState == PlaybackState.Playing)
					{
						updateGotoItemVisibility();
					}
				}
				else
				{
					// Update UI
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update activity UI with playback position for currently playing track
				String fromFile = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.FILE");
				if (isCurrentFile(fromFile))
				{
					// Positions for the shown URL move the bar and the time and are saved to the
					// cache, so restoreSeekProgress and updateSeekBar can show them later.
					int seekPosition = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatTime(seekPosition));
					}
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(fromFile, seekPosition);
					}
				}
			}
			else if ("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Ignored
			}
			else if ("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action))
			{
				// A track change away from the shown index shows the new index. A missing extra
				// yields -1, and showTrack changes nothing unless the playlist has an item at the
				// given index.
				int trackIndex = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast_1609688847_eb07abd2ad_Episode.this.trackIndex)
				{
					showTrack(trackIndex);
				}
			}
			else if ("winston.churchill.quotes.dubapps.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
				{
					// The error status is shown only while the playback service is bound.
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}
}
