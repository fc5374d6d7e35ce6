/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stop, download, cancel, delete and share it. onStart resolves the playlist and shown track,
 * binds AudioService for playback and AudioCacheService for cache state, and registers three local
 * broadcast receivers; onStop saves the cache, unbinds both and unregisters the receivers.
 * Broadcasts are mostly matched to the shown episode by its uri, and then redraw the play/pause
 * buttons, seek bar, time texts, status line and menu items. showTrack sets trackIndex and
 * refreshes the whole screen, and every later lookup goes through trackIndex. Player type 2 marks
 * playback started from this screen.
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

public class Podcast_1586211835_e2ddd23202_Episode extends AndromoActivity {
	/**
	 * -1 means the theme index has not been looked up yet. onCreate fills it from AppHelper, and
	 * showTrack uses it only to build the analytics category name.
	 */
	int themeIndex = -1;
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown. showTrack sets it
	 * only after playlist.getItem returns an item, and onCreate restores it from the saved bundle.
	 * getCurrentFile, the menus, the receivers and the seek bar logic all compare against it.
	 */
	private int trackIndex = -1;
	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton, pauseButton;
	/**
	 * When false, onCreateOptionsMenu removes the share item. When true, it pins the item to the
	 * action bar with a share icon.
	 */
	private boolean shareEnabled = false;
	private View buttonsView;
	private SeekBar seekBar;
	/**
	 * Cached by onCreateOptionsMenu and null until the options menu exists, so each user checks
	 * for null first.
	 */
	private MenuItem gotoCurrentTrack, downloadItem, cancelDownloadItem,
			deleteItem;
	/**
	 * Starts as STREAM and is replaced by the user's preference in updatePlayMode on every
	 * onStart. The play button and context item 15 use it.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceConnected becomes true only after onServiceConnected obtains a live service, and
	 * serviceBindRequested as soon as bindService is called. onStart binds only when both are
	 * false, and onStop unbinds when either is true. A bind still pending at stop is therefore
	 * cancelled too.
	 */
	private boolean serviceConnected, serviceBindRequested;
	/**
	 * Same pairing as for the audio service: cacheBindRequested marks the request and
	 * cacheServiceBound the connection. onStop clears both after unbinding.
	 */
	private boolean cacheServiceBound, cacheBindRequested;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created with the activity on its main thread. It only runs the delayed status restore after
	 * a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private int themeColor = -536870913;
	/**
	 * Vibrant toolbar colour from onToolbarSwatchReady. It becomes the background of the music
	 * controls and the episode header.
	 */
	private int toolbarColor;

	/**
	 * Static flag that gates the download, cancel and delete options items and the two download
	 * context items. With it false, those items stay hidden.
	 */
	private static boolean downloadsEnabled;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Shared by all instances of this screen. Used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Tap handler for the play button, and for the buttons container while nothing plays. It
	 * starts the shown track in the preferred play mode and logs a play event.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			playTrack(playMode);
			Analytics
					.trackEvent(
							"Podcast Episode",
							"Play",
							"Podcast_1586211835_e2ddd23202");
		}
	}

	/**
	 * Tap handler for the pause button, and for the buttons container while playing. pausePlayback
	 * acts only when the service is playing this very track.
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View v) {
			pausePlayback();
		}
	}

	/**
	 * Each receiver is created and registered in onStart, and unregistered and set to null in
	 * onStop. A null field therefore means "not registered", and the next onStart registers a
	 * fresh one.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Reacts to AudioService broadcasts: state changes, position ticks, track changes and errors.
	 * State and position updates apply only when they concern the episode on screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String state;

			if ("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				state = intent.getStringExtra("winston.churchill.quotes.dubapps.extra.STATE");
				int playerType = intent.getIntExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent
						.getParcelableExtra("winston.churchill.quotes.dubapps.extra.CURRENT_ITEM");
				// A state change counts for this screen only when it comes from player type 2, and
				// the playlist's current index is the shown track, and the service's item is the
				// playlist's current item. Any other state change shows the idle controls: seek
				// bar at zero, play button visible, no blinking. Viewing another episode while one
				// plays therefore keeps this screen idle.
				if (playerType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem
								.isSameItem(playlist.getCurrentItem())) {
					// Enum.valueOf throws when the state extra is missing or is not a
					// PlaybackState constant name. The sender must always include a valid name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState
							.valueOf(state);

					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

					// Playing reloads the seek bar from the service, which also schedules
					// progressUpdater, and stops the blinking. The status shows the cache state,
					// or PLAYING when the cache reports NONE (see resolveCacheStatus).
					if (playbackState == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						stopTimeBlink();
						setCacheStatusText(resolveCacheStatus(
								getCurrentFile(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startTimeBlink();
						setCacheStatusText(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopTimeBlink();
						setCacheStatusText(resolveCacheStatus(
								getCurrentFile(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopTimeBlink();

						AudioItem item;

						if (playlist != null) {
							item = playlist.getItem(trackIndex);
							if (item != null) {
								if (item.isDownloadable()) {
									if ((audioCacheService == null)
											|| (!audioCacheService.isDownloaded(item.uri))) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}

					}

					// The "go to current track" item is refreshed only once playback has actually
					// begun.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoCurrentTrackItem();
					}

				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
				}
			} else if ("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				String currentFile = intent
						.getStringExtra("winston.churchill.quotes.dubapps.extra.FILE");
				if (isCurrentFile(currentFile)) {
					int seekPosition = intent.getIntExtra(
							"winston.churchill.quotes.dubapps.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(FormatUtils.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(
								currentFile, seekPosition);
					}
				}
			} else if ("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Now playing text is not shown on this screen
			} else if ("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
				// This local trackIndex shadows the field; the outer field is named explicitly in
				// the comparison. When the service moves on to another track, the screen follows
				// by showing it, which sets the field.
				int trackIndex = intent.getIntExtra(
						"winston.churchill.quotes.dubapps.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast_1586211835_e2ddd23202_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("winston.churchill.quotes.dubapps.broadcast.ERROR".equals(action)) {
				// Playback errors are shown only while the audio service is bound.
				if (audioService != null) {
					setCacheStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to FileDownloader progress, cancel and error broadcasts for the shown episode's uri.
	 * It updates the status line, the download progress bar and the menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("winston.churchill.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)
						&& fromUri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra(
							"winston.churchill.quotes.dubapps.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra(
							"winston.churchill.quotes.dubapps.extra.TOTAL_BYTES", 0);
					// With a known total, the status reads "x of y" and the bar is scaled through
					// FormatUtils.toProgressUnits, so long byte counts fit the bar's int range.
					// With max 0 (unknown length), only the bytes received so far are shown and
					// the bar is left untouched.
					if (max > 0) {
						String progressString = FormatUtils.formatProgress(
								context, progress, max, context
								.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(progressString);

						int progressKb = FormatUtils.toProgressUnits(progress);
						int maxKbytes = FormatUtils.toProgressUnits(max);
						setDownloadProgress(progressKb, maxKbytes);
					} else {
						String progressString = FormatUtils.formatSize(
								context, progress,
								context.getString(R.string.downloading_x_bytesize));
						setStatusText(progressString);
					}
					// Refreshing here lets the cancel item appear once the cache reports
					// DOWNLOADING.
					updateMenuItems();
				}

			} else if ("winston.churchill.quotes.dubapps.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(Podcast_1586211835_e2ddd23202_Episode.this.getCurrentFile())) {
						setCacheStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("winston.churchill.quotes.dubapps.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(Podcast_1586211835_e2ddd23202_Episode.this.getCurrentFile())) {
						String errorMessage = intent
								.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");
						// A non-empty message from the downloader is shown verbatim inside the
						// error_message string. Otherwise the generic ERROR label is used.
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(
									R.string.error_message, errorMessage));
						} else {
							setCacheStatusText(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to AudioCacheService broadcasts about loading cache files and about download, delete,
	 * cancel, error and status changes. Most branches act only for the shown episode's uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@SuppressWarnings("null")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only the two cache files this screen loads count: the shared one and this podcast's
			// own. Downloaded states may change once either is loaded, so the menu is recomputed.
			if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("winston.churchill.quotes.dubapps.extra.FILENAME");
				if (filename != null
						&& (filename
								.equals("audio_cache.dat") 
							|| filename.equals("Podcast_1586211835_e2ddd23202_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)
						&& fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "winston.churchill.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String fromUri = intent
						.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)
						&& fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setCacheStatusText(CacheItem.CacheState.DOWNLOADED);
					updateCachedItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
				}
			} else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)
						&& fromUri.equals(getCurrentFile())) {
					setStatusText(context.getString(R.string.status_deleted));

					// "Deleted" stays on screen for 4500 ms, then the normal status returns. It is
					// PLAYING or PAUSED from the service if it is bound, otherwise the cache
					// state. The runnable reads the service fields when it runs, because either
					// service may have been unbound in between.
					if (handler != null) {
						// Restore the status text after a delay
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setCacheStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setCacheStatusText(CacheItem.CacheState.PAUSED);
									} else {
										//Show cache status again
										if (audioCacheService != null) {
											setCacheStatusText(audioCacheService
													.getStatus(getCurrentFile()));
										}
									}
								} else {
									//Show cache status again
									if (audioCacheService != null) {
										setCacheStatusText(audioCacheService
												.getStatus(getCurrentFile()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// The toast is shown at once, independent of the delayed status restore.
					Toast.makeText(
							Podcast_1586211835_e2ddd23202_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						setCacheStatusText(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("winston.churchill.quotes.dubapps.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent
								.getStringExtra("winston.churchill.quotes.dubapps.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(
									R.string.error_message, errorMessage));
						} else {
							setCacheStatusText(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("winston.churchill.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				// This action carries the file under the FILE extra, not FROM_URI like the others.
				String source = intent
						.getStringExtra("winston.churchill.quotes.dubapps.extra.FILE");

				if (source != null && source.length() > 0) {
					// Only update the current item
					if (source.equals(getCurrentFile())) {
						String status = intent
								.getStringExtra("winston.churchill.quotes.dubapps.extra.STATUS");
						if (status != null) {
							// valueOf throws if STATUS is not a CacheState constant name, so the
							// sender must send an exact enum name.
							CacheItem.CacheState cacheState = CacheItem.CacheState
									.valueOf(status);

							setCacheStatusText(cacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Order matters here. The playlist and shown track are resolved before binding, so the
	 * connection callbacks see them. Receivers are registered after binding. setupSeekBar runs
	 * last and does nothing until audioService is set, so the real seek bar setup happens in
	 * onServiceConnected.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The playlist comes from the shared manager. A trackIndex kept from an earlier start, for
		// example after onStop, wins over the launching intent's TRACK_INDEX.
		if (playlist == null) {
			playlist = Podcast_1586211835_e2ddd23202_PlaylistManager
					.getSharedPlaylist();
		}
		if (playlist != null) {
			int intentTrackIndex;
			if (trackIndex != -1) {
				intentTrackIndex = trackIndex;
				showTrack(intentTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					intentTrackIndex = intent.getIntExtra(
							"TRACK_INDEX", -1);
					if (intentTrackIndex != -1) {
						showTrack(intentTrackIndex);
					}
				}
			}
		}

		// Re-read on every start, so a play-mode change made in the preferences screen takes
		// effect on return.
		updatePlayMode();

		// The audio service is only bound here, with the START action and player type 2.
		// startPlayback later calls startService, so playback can outlive this binding.
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("winston.churchill.quotes.dubapps.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE",
					2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it. If the binding already exists, the shared cache file is selected again and this
		// podcast's file is merged, as the connection callback does.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			// Already bound: reload the cache files
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast_1586211835_e2ddd23202_cache.dat");
			}
		}

		// All listed actions are delivered through the LocalBroadcastManager obtained in onCreate,
		// so onCreate must run before onStart.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();

			filter.addAction("winston.churchill.quotes.dubapps.broadcast.STATE_CHANGED");
			filter.addAction("winston.churchill.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("winston.churchill.quotes.dubapps.broadcast.POSITION_CHANGED");
			filter.addAction("winston.churchill.quotes.dubapps.broadcast.TRACK_CHANGED");
			filter.addAction("winston.churchill.quotes.dubapps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();

			// DOWNLOADED is part of this filter, while FileDownloaderReceiver acts only on
			// PROGRESS, CANCELLED and ERROR.
			filter.addAction("winston.churchill.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("winston.churchill.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
			filter.addAction("winston.churchill.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("winston.churchill.quotes.dubapps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();

			filter.addAction("winston.churchill.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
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
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		setupSeekBar();
	}

	/**
	 * Re-launch with a new intent. getIntent now returns the new intent, a newer shared playlist
	 * replaces the old one, and a TRACK_INDEX other than -1 is shown. A missing or -1 index keeps
	 * the current episode.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Set our current intent to this one, in case anyone calls getIntent in the future.
			setIntent(intent);

			//Our playlist may have changed. Check our global playlist instance to see
			//if there's something new.
			Playlist newPlaylist = Podcast_1586211835_e2ddd23202_PlaylistManager.getSharedPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra(
					"TRACK_INDEX", -1);

			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * The cache is saved before unbinding, because audioCacheService is set to null right after.
	 * statusText and seekBar are dropped so the next start looks them up again. Their loss also
	 * stops progressUpdater, which returns early when seekBar is null.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		if (serviceConnected || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}

	/**
	 * Runs when AudioService is bound. It adopts or hands over the playlist and updates the seek
	 * bar, the menu and the pause blinking.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// If the binder no longer yields a service, the callback returns early and
			// serviceConnected stays false.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceConnected = true;

			setupSeekBar();

			// Playlist handover. An empty service playlist gets ours. An equal playlist is
			// replaced on our side by the service's instance, so current index and state match
			// what is playing. A different playlist is replaced only if the service is not
			// preparing, playing or paused, so other playback is never cut off. A missing service
			// playlist gets ours.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					if (servicePlaylist.size() == 0) {
						audioService
								.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if ((servicePlaylist.state != AudioService.PlaybackState.Preparing)
							&& (servicePlaylist.state != AudioService.PlaybackState.Playing)
							&& (servicePlaylist.state != AudioService.PlaybackState.Paused)) {
						audioService
								.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService
							.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The options menu is rebuilt because the visibility of "go to current track"
				// depends on the service.
				supportInvalidateOptionsMenu();

				// When the screen is reopened on a paused episode, its time starts blinking at
				// once, as the Paused broadcast would do.
				if (audioService != null) {
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								if (currentItem.isSameItem(audioService.getCurrentItem())) {
									startTimeBlink();
								}
							}
						}
					}
				}
			} else {
				// Without a playlist of our own, the service's playlist is adopted only if it is
				// non-empty and of player type 2, and it was started by this activity class. The
				// class name must equal its activityClassName or contain its activityId. Its
				// current track is then shown.
				Playlist servicePlaylist = audioService
						.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String className = Podcast_1586211835_e2ddd23202_Episode.this.getClass().getName();
						if (className.equals(servicePlaylist.activityClassName)
								|| className.contains(servicePlaylist.activityId)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the live-connection flag is cleared. serviceBindRequested stays set, so onStop
			// still unbinds.
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Runs when AudioCacheService is bound. It loads the cache files and then shows the cache
	 * status and saved position of the shown episode.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference
					.get();
			// The bound flag is set even if the binder yields no service, so onStop still unbinds.
			cacheServiceBound = true;

			if (audioCacheService != null) {
				// The shared cache file becomes the current one, and this podcast's file is merged
				// into it.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Podcast_1586211835_e2ddd23202_cache.dat");
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						updateCacheStatus(currentItem.uri);

						// A saved position is restored only when the service is not playing this
						// very track. Otherwise the service's live position drives the seek bar.
						if ((audioService == null)
								|| (!playlist.isSamePlaylist(audioService.getPlaylist())
										|| (audioService.trackIndex != trackIndex))) {
							// This track is not the one being played: restore its saved position
							updateSeekProgress(currentItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void setContentView() {
		// Layout resource for this screen.
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Builds the controls, restores trackIndex, loads the ad banner and applies the theme colour.
	 * Services and receivers are bound later, in onStart.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586211835_e2ddd23202_activity_title);

		// The stub is replaced by the episode controls layout. If inflation yields no view, the
		// stub is hidden instead.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.episode_controls);

			// With View.NO_ID the inflated root keeps the id from its own layout.
			// onToolbarSwatchReady relies on that id to find the music controls.
			musicControlsStub.setInflatedId(View.NO_ID);

			View contentView = musicControlsStub.inflate();
			if (contentView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Play, pause and the buttons container each get a tap handler, and long-pressing any of
		// them opens the context menu built in onCreateContextMenu.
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

		if (themeIndex == -1) {
			themeIndex = AppHelper.getThemeIndex(this,
					"winston.churchill.quotes.dubapps.Podcast_1586211835_e2ddd23202");
		}

		if (savedInstanceState != null) {
			// getInt returns 0, not -1, when "Track" is absent. In a new instance playlist is
			// usually still null at this point, so onStart shows the restored index because
			// trackIndex is no longer -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}

		// With a playlist but no track yet, the launching intent decides. The shared playlist is
		// read again first, and showTrack ignores an index without an item.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int intentTrackIndex = intent.getIntExtra(
						"TRACK_INDEX", -1);
				playlist = Podcast_1586211835_e2ddd23202_PlaylistManager
						.getSharedPlaylist();
				showTrack(intentTrackIndex);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		// The hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 takes the colour from the toolbar theme until onToolbarSwatchReady passes a palette
		// colour.
		applyThemeColor(-1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved so that onCreate can show the same episode after the activity is recreated.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The four items are kept so the receivers can toggle them later without waiting for the
		// menu to be rebuilt.
		gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.share:
			// Shared text is "listening to" followed by the title, then "(artist, album, short
			// date)" with the parts present, then the uri. For example, title "Ep 1", artist "Ann"
			// and album "Show" give "Ep 1 (Ann, Show) " followed by the uri. Without a playlist
			// the activity title is shared, and with a playlist but no item at trackIndex the text
			// is empty.
			String shareString = getTitle().toString();
			if (playlist != null) {
				String itemText = "";
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					String title = currentItem.title;
					String artist = currentItem.artist;
					String album = currentItem.album;
					String dateString = currentItem.date;

					boolean haveArtist = (artist != null && artist.length() > 0);
					boolean haveAlbum = (album != null && album.length() > 0);
					boolean haveDate = (dateString != null && dateString
							.length() > 0);
					// A date that DateParser cannot read is left out of the parentheses, while the
					// brackets stay.
					if (haveArtist || haveAlbum || haveDate) {
						title += " (";
						if (haveArtist) {
							title += artist;
							if (haveAlbum) {
								title += ", " + album;
							}
							if (haveDate) {
								Date date = DateParser
										.parse(dateString);
								if (date != null) {
									title += ", "
											+ DateUtils.formatDateTime(this,
													date.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (haveAlbum) {
							title += album;
							if (haveDate) {
								Date date = DateParser
										.parse(dateString);
								if (date != null) {
									title += ", "
											+ DateUtils.formatDateTime(this,
													date.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (haveDate) {
							Date date = DateParser
									.parse(dateString);
							if (date != null) {
								title += DateUtils.formatDateTime(this,
										date.getTime(), DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}
					title += " ";
					title += currentItem.uri;
					itemText = title;
				}
				shareString = itemText;
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, shareString));
			startActivity(intent);
			return true;
		case R.id.rewind:
			// Rewind works only while the service plays this playlist. It resets the service and
			// the stored progress of the playlist's current item to 0, but resets the visible seek
			// bar only when that item is the shown one.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(
								currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.stop:
			// Stopping is sent as a STOP intent through startService rather than as a direct call
			// on the bound service.
			if (isPlaylistPlaying()) {
				Intent stopIntent = new Intent("winston.churchill.quotes.dubapps.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case R.id.preferences:
			Intent startPreferencesActivity = new Intent(this,
					PodcastPreferences.class);
			startActivity(startPreferencesActivity);
			return true;
		// Shows the track the playlist marks as current. An index of -1 gives a "no current track"
		// toast.
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
					return true;
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
					return true;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return true;
			}
		// With a bound cache service, the download starts directly without autoplay. Otherwise a
		// DOWNLOAD intent starts the service with the uri and AUTOPLAY false.
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.downloadAutoplay(
						getCurrentFile(), false);
			} else {
				Intent downloadIntent = new Intent(
						"winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(),
						AudioCacheService.class);
				downloadIntent.putExtra(
						"winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentFile());
				downloadIntent
						.putExtra("winston.churchill.quotes.dubapps.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case R.id.cancel_download:
			// Cancelling needs the bound cache service; without it the tap does nothing.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent deleteIntent = new Intent("winston.churchill.quotes.dubapps.AudioCache.action.DELETE",
						null, getApplicationContext(),
						AudioCacheService.class);
				deleteIntent.putExtra("winston.churchill.quotes.dubapps.extra.FROM_URI",
						getCurrentFile());
				startService(deleteIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" shows only when the service plays this playlist, its current index
		// is valid, and that index differs from the shown episode.
		if (gotoCurrentTrack != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean playlistPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrack.setVisible(playlistPlaying
						&& (currentTrackIndex != -1)
						&& (currentTrackIndex != trackIndex));
			} else {
				gotoCurrentTrack.setVisible(false);
			}
		}
		// Download requires a downloadable, uncached item whose status is not queued, downloading,
		// downloaded or playing. Cancel requires queued or downloading. Delete requires a
		// downloadable, cached item. With downloads off, no bound cache service or no playlist,
		// all three are hidden.
		if (downloadsEnabled && (audioCacheService != null)
				&& (playlist != null)) {
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean canDownload = (currentItem != null) && currentItem.isDownloadable()
					&& (!audioCacheService.isDownloaded(currentFile));

			if (downloadItem != null) {
				downloadItem.setVisible(canDownload
						&& canDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload
						&& isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((currentItem != null) && currentItem.isDownloadable()
						&& audioCacheService.isDownloaded(currentFile));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The status check behind the download items. QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
	 * block a new download, and without a bound cache service the answer is false.
	 */
	private boolean canDownload(String file) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState cacheStatus = audioCacheService.getStatus(file);
		return cacheStatus != CacheItem.CacheState.QUEUED
				&& cacheStatus != CacheItem.CacheState.DOWNLOADING
				&& cacheStatus != CacheItem.CacheState.DOWNLOADED
				&& cacheStatus != CacheItem.CacheState.PLAYING;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		// Ids 11 to 19 are plain ints that must match the cases in onContextItemSelected.
		// addMenuItem skips ids already present, because this runs for the play button, the pause
		// button and the buttons container.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && (playlist != null)) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean canDownload = (currentItem != null) && currentItem.isDownloadable()
					&& (!audioCacheService.isDownloaded(getCurrentFile()));

			// A downloadable, uncached episode can offer download and play, download, cancel,
			// stream, pause and stop. The download pair also needs downloads enabled and a status
			// that allows it.
			if (canDownload) {
				if (downloadsEnabled
						&& canDownload(getCurrentFile())) {
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu,
							13,
							R.string.audio_context_menu_cancel_download);
				}
				if (canStream(getCurrentFile())) {
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService
								.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) { //Audio Service not ready

				if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
			} else {
				if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}

				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService
								.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered whenever the seek bar is past zero, and delete whenever the file
			// is cached. This holds for all three branches above.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isDownloaded(getCurrentFile())) {
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Case 11 after starting a download, case 14 and case 15 leave the switch by break and log a
	 * play event at the end. Every other case returns at once, as does case 11 when there is no
	 * playlist or item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 11: {
			// Download and play
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					// A fresh request code keeps this PendingIntent from being matched with an
					// earlier one, which could otherwise be reused with old extras. It is then
					// passed to the cache service to start playback once the download finishes.
					int requestCode = IdGenerator.nextId();
					PendingIntent autoplayIntent = Podcast_1586211835_e2ddd23202
							.createPlayPendingIntent(this, playlist, trackIndex,
									currentItem.title, requestCode);
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFile(), false,
								true, autoplayIntent);
						break;
					}
					Intent downloadIntent = new Intent(
							"winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra(
							"winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra(
							"winston.churchill.quotes.dubapps.extra.AUTOPLAY", true);
					downloadIntent.putExtra(
							"winston.churchill.quotes.dubapps.extra.AUTOPLAY_INTENT", autoplayIntent);
					startService(downloadIntent);
					break;
				}
			}
			return true;
		}
		case 12: {
			// Download
			if (audioCacheService != null) {
				audioCacheService.downloadAutoplay(getCurrentFile(), false);
				return true;
			}
			Intent downloadIntent = new Intent(
					"winston.churchill.quotes.dubapps.AudioCache.action.DOWNLOAD", null,
					getApplicationContext(), AudioCacheService.class);
			downloadIntent.putExtra(
					"winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentFile());
			downloadIntent.putExtra(
					"winston.churchill.quotes.dubapps.extra.AUTOPLAY", false);
			startService(downloadIntent);
			return true;
		}
		case 13:
			// Cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case 14:
			// Stream
			playTrack(PlayMode.STREAM);
			break;
		case 15:
			// Play
			playTrack(playMode);
			break;
		case 16:
			// Pause
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		case 17:
			// Stop
			if (isPlaylistPlaying()) {
				Intent stopIntent = new Intent("winston.churchill.quotes.dubapps.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
				return true;
			}
			return true;
		case 18:
			// Rewind
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					return true;
				}
			}
			return true;
		case 19: {
			// Delete
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
				return true;
			}
			Intent deleteIntent = new Intent(
					"winston.churchill.quotes.dubapps.AudioCache.action.DELETE", null,
					getApplicationContext(), AudioCacheService.class);
			deleteIntent.putExtra(
					"winston.churchill.quotes.dubapps.extra.FROM_URI", getCurrentFile());
			startService(deleteIntent);
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}
		Analytics.trackEvent("Podcast Episode", "Play",
				"Podcast_1586211835_e2ddd23202");
		return true;
	}

	/**
	 * An id already in the menu is not added again. Items go into group 0 with order 0, so they
	 * keep their insertion order.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int textId) {
		MenuItem foundItem = menu.findItem(itemId);
		if (foundItem == null) {
			menu.add(0, itemId, 0, textId);
		}
	}

	private void updatePlayMode() {
		playMode = PodcastPreferences
				.getDefaultPlayMode(this);
	}

	/**
	 * A null or empty path never counts as current, so when no track is shown, no broadcast
	 * matches the screen.
	 */
	private boolean isCurrentFile(String path) {
		return (path != null) && (path.length() > 0)
				&& (path.equals(getCurrentFile()));
	}

	/**
	 * uri of the episode at trackIndex, or an empty string when there is no playlist or no item
	 * there.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);

			if (currentItem != null) {
				return currentItem.uri;
			}
		}
		return "";
	}

	/**
	 * Views are looked up lazily on first use, so these setters also work after onStop has dropped
	 * some references.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private void updateCacheStatus(String source) {
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getStatus(source);
			setCacheStatusText(cacheState);
		}
	}

	/**
	 * With a bound audio service, the status is stored together with the current playback
	 * position. Otherwise only the status is stored. Nothing happens without a source, the cache
	 * service or a playlist.
	 */
	private void updateCachedItemStatus(String source,
			CacheItem.CacheState cacheState) {
		if (source != null && audioCacheService != null && playlist != null) {
			int position;
			if (audioService != null) {
				position = audioService.getPosition();
			} else {
				position = -1;
			}
			if (position != -1) {
				audioCacheService.setProgressAndStatus(source, position,
						cacheState);
				return;
			}
			audioCacheService.setStatus(source, cacheState);
		}
	}

	/**
	 * Prefers the cache's own state and falls back to relatedState only when the cache reports
	 * NONE or is not bound. For example, a streamed episode unknown to the cache shows PLAYING,
	 * while a cached one shows DOWNLOADED even during playback.
	 */
	private CacheItem.CacheState resolveCacheStatus(String source,
			CacheItem.CacheState relatedState) {
		CacheItem.CacheState cacheState = null;

		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(source);
		} else {
			cacheState = CacheItem.CacheState.NONE;
		}

		if (cacheState == CacheItem.CacheState.NONE) {
			return relatedState;
		}

		return cacheState;
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its label from
	 * CacheState.getLabel.
	 */
	private void setCacheStatusText(CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if ((cacheState == CacheItem.CacheState.STOPPED)
					|| (cacheState == CacheItem.CacheState.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Only items whose visibility actually changes are touched, and the menu is invalidated once
	 * if any changed. That call re-runs onPrepareOptionsMenu, which sets all three items again by
	 * its own rules; here cancel follows DOWNLOADING only, there also QUEUED.
	 */
	private void updateMenuItems() {
		boolean menuUpdated = false;

		if ((audioCacheService != null) && (playlist != null)) {
			String currentFile = getCurrentFile();

			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean canDownload = (currentItem != null) && currentItem.isDownloadable()
					&& !audioCacheService.isDownloaded(currentFile);

			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean newVisible = canDownload && canDownload(currentFile);
				if (wasVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					menuUpdated = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean newVisible = canDownload
						&& isDownloading(currentFile);
				if (wasVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					menuUpdated = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean newVisible = (currentItem != null) && currentItem.isDownloadable()
						&& audioCacheService.isDownloaded(currentFile);
				if (wasVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					menuUpdated = true;
				}
			}
		} else {
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuUpdated = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuUpdated = true;
			}

			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuUpdated = true;
			}
		}

		if (menuUpdated) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Streaming is offered unless the episode is already streaming, downloading, downloaded,
	 * playing or paused. Without a bound cache service it is never offered.
	 */
	private boolean canStream(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheStatus = audioCacheService.getStatus(file);
		return cacheStatus != CacheItem.CacheState.STREAMING
				&& cacheStatus != CacheItem.CacheState.DOWNLOADING
				&& cacheStatus != CacheItem.CacheState.DOWNLOADED
				&& cacheStatus != CacheItem.CacheState.PLAYING
				&& cacheStatus != CacheItem.CacheState.PAUSED;
	}

	private boolean isDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheStatus = audioCacheService.getStatus(file);
		return cacheStatus == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheStatus = audioCacheService.getStatus(file);
		return cacheStatus == CacheItem.CacheState.QUEUED
				|| cacheStatus == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * The single point that changes the shown episode. An index without an item is ignored and
	 * trackIndex keeps its value. The text fields are filled first, then the cache status, saved
	 * position and duration, and finally the menus. syncWithService runs last, so a bound
	 * service's live state overrides the cache label.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String date = "";

				// A parsable date is shown relative to now, with minute resolution and
				// abbreviated. An unparsable one is shown as given, and an empty one hides the
				// date view.
				if (item.date != null && item.date.length() > 0) {
					Date parsedDate = DateParser
							.parse(item.date);
					Date currentDate = new Date();
					if (parsedDate != null) {
						date = DateUtils.getRelativeTimeSpanString(
								parsedDate.getTime(), currentDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}

				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(title);
				}

				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				String trackString = null;
				// Shown 1-based, so index 2 in a playlist of 10 reads as "3 of 10" through the
				// x_of_y string.
				if (trackIndex != -1 && (playlist != null)) {
					trackString = getString(R.string.x_of_y, trackIndex + 1,
							playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackString);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateView != null) {
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				} else if (dateView != null) {
					dateView.setVisibility(View.GONE);
				}
				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				// A missing description shows the no_description text instead of an empty view.
				if (description == null) {
					description = getString(R.string.no_description);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(description);
				}

				// The artist heading, divider line and text are shown or hidden together,
				// depending on whether artist is non-empty.
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);

				String artist = "";
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.uri);
				// A download in progress keeps its bar. Any other state hides the bar left over
				// from a previous episode.
				if (!isDownloading(item.uri)) {
					hideDownloadProgress();
				}

				updateSeekProgress(item.uri);

				// duration is in seconds and the bar in milliseconds, so 90 seconds gives a
				// maximum of 90000. A zero duration leaves the total time and the maximum
				// untouched.
				if (item.duration > 0) {
					String durationText = FormatUtils
							.formatSeconds(item.duration);
					setTotalTimeText(durationText);

					SeekBar bar = getSeekBar();
					if (bar != null) {
						bar.setMax(item.duration * 1000);
					}
				}

				updateGotoCurrentTrackItem();
				updateMenuItems();
				syncWithService();

				Analytics.trackEvent("Podcast (" + AppHelper.getAppName(this, themeIndex) + ")",
						"Show Track", title);
			}
		}
	}

	/**
	 * Only a positive saved position is applied. Zero or a negative value leaves the bar and time
	 * text as they are.
	 */
	private void updateSeekProgress(String source) {
		if (audioCacheService != null) {
			int seekPos = audioCacheService.getProgress(source);
			if (seekPos > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPos);
					String time = FormatUtils.formatTime(seekPos);
					setCurrentTimeText(time);
				}
			}
		}
	}

	/**
	 * Lazily finds the seek bar. onStop clears the field, so the next call looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Mirrors the goto rule of onPrepareOptionsMenu, but also requires a shown track, and compares
	 * against isCurrentTrack. The menu is invalidated only when visibility changes.
	 */
	private void updateGotoCurrentTrackItem() {
		if (gotoCurrentTrack != null) {
			boolean wasVisible = gotoCurrentTrack.isVisible();
			boolean shouldBeVisible = (audioService != null)
					&& (trackIndex != -1) && isPlaylistPlaying()
					&& (!isCurrentTrack());

			if (wasVisible != shouldBeVisible) {
				gotoCurrentTrack.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * True when the bound service holds this playlist, whatever track it is on and whether or not
	 * it is playing.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Like isPlaylistPlaying, but the service's track must also be the shown one.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null)
				&& (playlist != null)
				&& (playlist.isSamePlaylist(audioService
						.getPlaylist()))
				&& (audioService.trackIndex == trackIndex);
	}

	/**
	 * Compares with the playlist's own current index, not with the service.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * The view is looked up again on each call. Nothing happens without a bound audio service. If
	 * the service is prepared on this very track, the bar follows its duration and position;
	 * otherwise it shows the position saved in the cache, or zero.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isSamePlaylist = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentFile = isSamePlaylist
					&& (audioService.trackIndex == trackIndex);

			if (audioService.isPrepared() && isCurrentFile) {
				seekBar.setMax(audioService.getDuration());

				int currentPos = audioService.getPosition();
				String currentText;
				if (currentPos > 0) {
					seekBar.setProgress(currentPos);
					currentText = FormatUtils.formatTime(currentPos);
				} else {
					seekBar.setProgress(0);
					currentText = "0:00";
				}
				setCurrentTimeText(currentText);

				int duration = audioService.getDuration();
				String totalText;
				if (duration > 0) {
					totalText = FormatUtils.formatTime(duration);
				} else {
					totalText = "0:00";
				}
				setTotalTimeText(totalText);

				if (audioService.isPlaying()) {
					// Starts the one-second update chain. progressUpdater re-posts itself only
					// while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && currentItem != null
						&& playlist != null) {
					int seekPos = audioCacheService.getProgress(currentItem.uri);
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						String time = FormatUtils.formatTime(seekPos);
						setCurrentTimeText(time);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces any previous one each time. User drags seek the service only
			// when it plays this track, but they always update the time text and the saved
			// progress, so a later play starts from the dragged position.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && (audioService != null)) {
						boolean isSamePlaylist = playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentFile = isSamePlaylist
								&& (audioService.trackIndex == trackIndex);

						if (isCurrentFile) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(FormatUtils.formatTime(progress));

						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(),
									progress);
						}
					}
				}
			});

			boolean isPlaying = audioService.isPlaying();
			// The pause button shows only when the service is playing and is on this track.
			updatePlayPauseButtons(isPlaying && isCurrentFile);

		}
	}

	/**
	 * The bar hides itself once progress reaches max. For example, 512 of 1024 units is visible,
	 * 1024 of 1024 is gone.
	 */
	private void setDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE
					: View.GONE);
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
	 * Clears the bar and time text to 0:00 but keeps the bar's maximum.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Switches between the play and pause buttons, and points the container's tap at the matching
	 * action.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		ImageButton play = getPlayButton();
		ImageButton pause = getPauseButton();
		View buttons = getButtonsView();

		if (buttons != null) {
			buttons.setOnClickListener(isPlaying ? pauseClickListener
					: playClickListener);
		}

		if (play != null) {
			play.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pause != null) {
			pause.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private ImageButton getPlayButton() {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		return playButton;
	}

	private ImageButton getPauseButton() {
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		return pauseButton;
	}

	private View getButtonsView() {
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		return buttonsView;
	}

	/**
	 * startService keeps playback running after this screen unbinds. Binding is requested only
	 * when no connection exists; an existing one just refreshes the seek bar.
	 */
	private void startPlayback(Intent svcIntent) {
		startService(svcIntent);
		if (!serviceConnected) {
			serviceBindRequested = true;
			bindService(svcIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Does nothing unless trackIndex is valid. The bound service first receives this playlist,
	 * player type 2 and the active flag. Local items play at once. Downloadable, non-stream items
	 * play from the cache if downloaded, or else stream or download with autoplay depending on
	 * playMode. Other items start nothing here.
	 */
	private void playTrack(PlayMode playMode) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService
						.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isLocal()) {
					Intent playIntent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE",
							2);
					// Playback starts at the seek bar's position, so a dragged or restored
					// position is resumed. The same value is stored as the item's progress.
					int seekTo = getSeekProgress();
					playIntent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(
								item.uri, seekTo);
					}
					setCacheStatusText(CacheItem.CacheState.PLAYING);
					startPlayback(playIntent);
				} else if (!item.isStream() && item.isDownloadable()) {
					if (audioCacheService != null) {
						if (audioCacheService.isDownloaded(item.uri)) {
							Intent svcIntent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							svcIntent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
							svcIntent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE",
									2);
							int seekTo = getSeekProgress();
							svcIntent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(
									item.uri, seekTo);
							CacheItem.CacheState status;
							// A cached file shows STREAMING only if the service is already
							// streaming this very file; otherwise it shows PLAYING.
							if ((audioService != null) &&
									isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService
											.isStreaming()) {
								status = CacheItem.CacheState.STREAMING;
							} else {
								status = CacheItem.CacheState.PLAYING;
							}
							setCacheStatusText(status);
							startPlayback(svcIntent);
						} else {
							if (playMode == PlayMode.STREAM) {
								Intent playIntent = new Intent("winston.churchill.quotes.dubapps.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								playIntent.putExtra("winston.churchill.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("winston.churchill.quotes.dubapps.extra.PLAYER_TYPE",
										2);
								int seekTo = getSeekProgress();
								playIntent.putExtra("winston.churchill.quotes.dubapps.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress(
										item.uri, seekTo);
								CacheItem.CacheState status;
								// In stream mode the label is PLAYING when the service is already
								// playing this file from a local file, and STREAMING otherwise.
								if ((audioService != null) &&
										isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService
												.isPlayingFromFile()) {
									status = CacheItem.CacheState.PLAYING;
								} else {
									status = CacheItem.CacheState.STREAMING;
								}
								setCacheStatusText(status);
								startPlayback(playIntent);
							} else if (canDownload(item.uri)) {
								String source = item.uri;
								if (source != null && source.length() > 0) {
									if (StorageUtils
											.isExternalStorageAvailable()) {
										audioCacheService
												.setProgress(
														item.uri,
														getSeekProgress());
										boolean downloading = audioCacheService
												.downloadAutoplay(
														source, true);
										if (!downloading) {
											Toast.makeText(
													this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(
												this,
												R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Current seek bar position, or 0 when the bar is not found.
	 */
	private int getSeekProgress() {
		int seekTo = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}

	/**
	 * Pauses only when the service plays this very track. The cache status is set to PAUSED before
	 * the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null)) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())
					&& (audioService.trackIndex == trackIndex)) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFile(),
							CacheItem.CacheState.PAUSED);
				}

				Intent pauseIntent = new Intent("winston.churchill.quotes.dubapps.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Pulls the service's current state instead of waiting for a STATE_CHANGED broadcast, so a
	 * newly shown episode reflects playback at once. The buttons first follow the service alone;
	 * in the Playing case setupSeekBar then corrects them for the shown track.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			CacheItem.CacheState cacheState = null;
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopTimeBlink();
				cacheState = resolveCacheStatus(getCurrentFile(),
						CacheItem.CacheState.PLAYING);
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startTimeBlink();
				cacheState = CacheItem.CacheState.PAUSED;
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopTimeBlink();
				cacheState = resolveCacheStatus(getCurrentFile(),
						CacheItem.CacheState.STOPPED);
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopTimeBlink();

				AudioItem item;

				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isDownloadable()) {
							if ((audioCacheService == null)
									|| (!audioCacheService.isDownloaded(item.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
			}

			// The Preparing branch writes the status line itself and leaves cacheState null, so
			// the buffering text is not overwritten here.
			if (cacheState != null) {
				setCacheStatusText(cacheState);
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The chain ends when the seek bar reference is gone after onStop, or the service is
			// unbound or neither playing nor paused. A paused service gets one last update and no
			// re-post.
			if ((seekBar == null) || (audioService == null)
					|| ((!audioService.isPlaying()) && (!audioService
							.isPaused()))) {
				return;
			}

			boolean isPlaylistPlaying = (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentFile = isPlaylistPlaying
					&& (audioService.trackIndex == trackIndex);

			// Only the shown track's position is drawn. While another track plays, the chain keeps
			// running without touching the bar.
			if (isCurrentFile) {
				int currentPos = audioService.getPosition();
				if (currentPos > 0) {
					seekBar.setProgress(currentPos);
					setCurrentTimeText(FormatUtils.formatTime(currentPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// Toggles the current time display on and off while blinking
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each call shows or hides the time text and flips timeBlinkVisible. Nothing blinks
			// until setCurrentTimeText has cached the view.
			if (currentTimeText != null) {
				currentTimeText
						.setVisibility(timeBlinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Visibility the next blink step applies. It flips on every step.
	 */
	private boolean timeBlinkVisible;

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Stopping also makes the time text visible again, since blinking may have left it invisible.
	 * It requires the view to be cached.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeText != null) {
			timeBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586211835_e2ddd23202_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isParentReachable() {
		// The check uses the shared parentChecker with the "material" key.
		return parentChecker.isReachable(Podcast_1586211835_e2ddd23202_Episode.this,
				"material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the banner into the same layout as onCreate.
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int contrastColor) {
		// -1 means the palette gave no vibrant colour, so the backgrounds stay as they are.
		// contrastColor is still applied below, and -1 there falls back to the toolbar theme.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			//Colorize music controls
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(contrastColor);
	}

	@Override
	public void onBackPressed() {
		// finish is called before the default back handling.
		finish();
		super.onBackPressed();
	}

	// -1 takes the color from the toolbar theme
	private void applyThemeColor(int themeColor) {
		// If the toolbar theme attribute is absent (resource id 0), this.themeColor keeps its
		// previous value. All views below are tinted from the field, not from the parameter.
		if (themeColor == -1) {
			int toolbarThemeResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResourceId != 0) {
				themeColor = ThemeUtils
						.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this, toolbarThemeResourceId));
				this.themeColor = themeColor;
			}
		} else {
			this.themeColor = themeColor;
		}

		ImageView playButton = (ImageView) findViewById(
				R.id.play);
		if (playButton != null) {
			// SRC_IN replaces the icon's colours with the theme colour and keeps its shape.
			playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(
				R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.themeColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.themeColor);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.themeColor);
		}
		TextView track = (TextView) findViewById(R.id.track_text);
		if (track != null) {
			track.setTextColor(this.themeColor);
		}
		TextView date = (TextView) findViewById(R.id.date_text);
		if (date != null) {
			date.setTextColor(this.themeColor);
		}
	}
}
