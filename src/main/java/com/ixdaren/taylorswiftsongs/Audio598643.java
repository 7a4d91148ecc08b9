/*
 * Shows a playlist of bundled tracks with play, pause, skip, shuffle and repeat controls, and
 * drives a bound audio service and a bound cache service from them. The playlist is either loaded
 * from a saved file or rebuilt from resource arrays by a playlist manager service, or it is built
 * on the spot in onCreate. The services report back through local broadcasts that three inner
 * receivers turn into control and title updates. A background sync task brings each row's cache
 * status in line with the files on storage and with the player's current track, and it restarts
 * whenever the player state changes or the cache service connects. Services are bound and
 * receivers registered in onStart and released in onStop, so cached view fields are looked up
 * again after each start. Repeat and shuffle choices persist in shared preferences and are copied
 * into both this screen's playlist and the service's playlist.
 */
package com.ixdaren.taylorswiftsongs;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Lists the tracks of a playlist and controls their playback through
 * {@link AudioService}.
 */
public class Audio598643 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the audio service's local broadcasts registered in onStart: state changes, position
	 * ticks, now-playing text and error text. Each branch updates only views, the sync task and
	 * the adapter; none of them changes what the service plays.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Dropped before the action is read when there is no service, no local playlist, or
			// the service plays a list that does not match this one, so another screen's playback
			// never moves these controls away from the idle state set by updateControls.
			if (!isPlaybackActive()) return;

			if ("com.ixdaren.taylorswiftsongs.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.ixdaren.taylorswiftsongs.extra.STATE");

				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant and NullPointerException when the extra is absent, so every
				// STATE_CHANGED broadcast must carry the STATE extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing: show the incoming title, switch to the pause button, cancel any
					// pause blink and zero the bar and the time while the next track loads.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopProgressUpdates();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped: zero the progress, show the play button and blank the title, unless
					// it already reads the no-track text, which is left in place.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopProgressUpdates();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Playing: updateControls sets the bar's max and position and schedules
					// progressUpdater; stopProgressUpdates then cancels the pause blink and makes
					// the time visible again after a resume.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopProgressUpdates();
						break;

					// Paused: show the play button and start blinking the current time;
					// progressUpdater stops rescheduling itself on its own because isPlaying() is
					// false.
					case Paused:
						updatePlayPauseButtons(false);
						startProgressBlink();
						break;

					default:
						break;
				}

				// Rows draw their own play state, so the whole list is rebound after every state
				// change, and the cache sync then fixes the row statuses behind it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				// The rows' cache states follow the player too.
				startCacheSync();
			}
			else if ("com.ixdaren.taylorswiftsongs.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The value is used both as seek bar progress and as TimeFormat input, so it
					// is in the same units as getDuration(), which updateControls sets as the
					// bar's max; a missing extra reads as 0.
					int seekPosition = intent.getIntExtra("com.ixdaren.taylorswiftsongs.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.ixdaren.taylorswiftsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ixdaren.taylorswiftsongs.extra.NOW_PLAYING_TEXT");
				// Empty or missing text falls back to the no-track label. While the service is
				// stopped and a real title is showing, the incoming text is blanked instead; if
				// the label already reads no-track, the incoming text replaces it.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.ixdaren.taylorswiftsongs.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ixdaren.taylorswiftsongs.broadcast.ERROR".equals(action))
			{
				// Only a non-null message replaces the title; the buttons and the bar keep their
				// state.
				String errorMessage = intent.getStringExtra("com.ixdaren.taylorswiftsongs.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/*
	 * Brings the cache states of the playlist items in line with the files on
	 * storage and with the state of the player.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute; the background thread reads the activity's
		 * playlist and both services through it.
		 */
		Audio598643 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;

			// Until both the playlist and the cache service exist nothing is checked, false is
			// returned and the adapter is not rebound.
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				String storageState = Environment.getExternalStorageState();
				// Read-only media counts as ready because the task only tests whether cached files
				// exist.
				boolean storageReady = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				// Queued downloads are only started while connected; the other corrections are
				// made offline too.
				boolean allowDownloads = ConnectivityCheck.isConnected();
				AudioItem currentItem = null;

				int count;
				if (activity.audioService != null)
				{
					// currentItemPlaying is false when the service plays another list, and that
					// alone keeps every row out of the current-track branches below.
					boolean currentItemPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					if (currentItemPlaying)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.emptyItem();
					}

					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String itemUri = item.uri;

						boolean isCurrentTrack = false;
						// Both uris pass through AudioItem.normalizeUri and are compared ignoring
						// case; a row or current item with a null uri never counts as the current
						// track.
						if (currentItem != null && item.uri != null && currentItem.uri != null)
						{
							isCurrentTrack = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
						}

						if (activity.audioCacheService.hasItem(itemUri))
						{
							CacheItem cacheInfo = activity.audioCacheService.getItem(itemUri);

							// A kept entry whose file is gone loses its keep flag. With storage
							// unmounted or no file name, fileExists stays false, so those entries
							// also lose the flag.
							if (cacheInfo.keep)
							{
								boolean fileExists = false;

								if (storageReady && activity.audioCacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0)
								{
									fileExists = new File(activity.audioCacheService.getFilePath(cacheInfo.fileName)).exists();
								}

								if (!fileExists)
								{
									activity.audioCacheService.setItemFlag(itemUri, false);
									updated = true;
								}
							}
							else if (cacheInfo.status == CacheItem.ItemStatus.DOWNLOADED)
							{
								// Here keep is false, so both outcomes change the entry: an
								// existing file gains the keep flag, a missing one drops the entry
								// back to NONE, and updated is set either way.
								boolean fileExists = false;

								if (storageReady && activity.audioCacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0)
								{
									fileExists = new File(activity.audioCacheService.getFilePath(cacheInfo.fileName)).exists();
								}

								if (fileExists)
								{
									activity.audioCacheService.setItemFlag(itemUri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.ItemStatus.NONE);
								}
								updated = true;
							}

							// The status is read from the entry fetched at the top of this row.
							CacheItem.ItemStatus itemStatus = cacheInfo.status;

							// A queued item is handed to downloadIfAbsent only when it is playable
							// and not a live stream; live streams stay queued.
							if (allowDownloads && itemStatus == CacheItem.ItemStatus.QUEUED)
							{
								if (item.isPlayable() && !item.media.isLive())
								{
									activity.audioCacheService.downloadIfAbsent(item.uri);
								}
							}
							else if (itemStatus == CacheItem.ItemStatus.PLAYING || itemStatus == CacheItem.ItemStatus.STREAMING)
							{
								// A row still marked PLAYING or STREAMING after the player moved
								// to another track, or after another list took over, is reset to
								// STOPPED.
								if (!currentItemPlaying || !isCurrentTrack)
								{
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.ItemStatus.STOPPED);
									updated = true;
								}
							}
						}

						// The current row's status is written from the service on every pass, even
						// when hasItem was false above; a player that is neither playing nor
						// paused leaves the row as it is.
						if (currentItemPlaying && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.ItemStatus.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.ItemStatus.PLAYING);
								}
								updated = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(itemUri, CacheItem.ItemStatus.PAUSED);
								updated = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only kept and downloaded entries are checked;
					// continue skips rows that needed no change, so updated is set only after a
					// real change.
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String itemUri = item.uri;

						if (activity.audioCacheService.hasItem(itemUri))
						{
							CacheItem cacheInfo = activity.audioCacheService.getItem(itemUri);

							// A kept entry whose file still exists is already right and the row is
							// skipped before updated is touched.
							if (cacheInfo.keep)
							{
								boolean fileExists = false;

								if (storageReady && activity.audioCacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0)
								{
									fileExists = new File(activity.audioCacheService.getFilePath(cacheInfo.fileName)).exists();
								}

								if (!fileExists)
								{
									activity.audioCacheService.setItemFlag(itemUri, false);
								}
								else
								{
									continue;
								}
							}
							else if (cacheInfo.status == CacheItem.ItemStatus.DOWNLOADED)
							{
								boolean fileExists = false;

								if (storageReady && activity.audioCacheService != null && cacheInfo.fileName != null && cacheInfo.fileName.length() > 0)
								{
									fileExists = new File(activity.audioCacheService.getFilePath(cacheInfo.fileName)).exists();
								}

								if (fileExists)
								{
									activity.audioCacheService.setItemFlag(itemUri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.ItemStatus.NONE);
								}
							}
							else
							{
								// Entries in any other status, PLAYING and STREAMING included, are
								// left alone because nothing here tells which track is current.
								continue;
							}

							updated = true;
						}
					}
				}
			}

			// Autoboxed to Boolean; onPostExecute unboxes it, so the result is never null.
			return updated;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean updated = (Boolean) result;

			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED both take the manager's
	 * static loaded playlist as this screen's list, apply the stored repeat and shuffle choices to
	 * it and hand it to the service; NOT_LOADED falls back to rebuilding the list from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: the service should take the new list only
				// when it holds no list or plays the one this screen showed until now.
				boolean playlistActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// Repeat and shuffle come from preferences rather than from the loaded file, so
				// the user's last choice wins over what was saved with the list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistOrder = getShuffleMode();

				Playlist loadedPlaylist = Audio598643_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;

					// syncServicePlaylist may already give the list to the service with its
					// current track selected; when playlistActive is true, setPlaylist below hands
					// it over unconditionally.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateIndicators();

					// Writes the list straight back so the saved file carries the current repeat
					// and shuffle settings.
					savePlaylist();

					if (playlistActive)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();

					// A service already paused on this list sends no new STATE_CHANGED, so the
					// blink is started here.
					if (audioService != null && isPlaybackActive())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							startProgressBlink();
						}
					}
				}
			}
			else if ("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so the tracks are rebuilt from resources; the
				// answer arrives later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as for LOADED, without the explicit save, since the expand request
				// itself asks the manager to save after expanding.
				boolean playlistActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistOrder = getShuffleMode();

				Playlist loadedPlaylist = Audio598643_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateIndicators();

					if (playlistActive)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Reached even when the loaded playlist is null, so the refresh animation always
				// ends once expansion reports back.
				stopRefreshAnimation();
			}
			else if ("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A missing status is ignored; a name that is not a PlaylistStatus constant makes
				// valueOf throw.
				String statusName = intent.getStringExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.STATUS");
				if (statusName == null)
				{
					return;
				}

				switch (PlaylistStatus.valueOf(statusName))
				{
					// Only an expansion error ends the refresh animation; load and save errors
					// leave the screen as it is.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
						break;
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's results; neither branch changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixdaren.taylorswiftsongs.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ixdaren.taylorswiftsongs.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Ringtone types 1, 2 and 4 go to SetRingtoneService as RINGTONE_TYPE and to
	 * getRingtoneTypeName. The menu groups and request codes 1, 2 and 3 map onto them, so the
	 * alarm uses code 3 but type 4.
	 */
	final static int AUDIO_NOTIFICATION_RINGTONE = 1;

	final static int AUDIO_NOTIFICATION_NOTIFICATION = 2;

	final static int AUDIO_NOTIFICATION_ALARM = 4;

	/**
	 * Ids for the managed dialogs: 2 is the info dialog, 3 the progress dialog shown while the
	 * info is fetched.
	 */
	final static int DIALOG_AUDIO_TRACK_INFO = 2;

	final static int DIALOG_AUDIO_GET_TRACK_INFO = 3;

	/**
	 * Delay between progress bar updates while playing.
	 */
	private static final int ONE_SECOND_MILLIS = 1000;

	private static boolean enabled = true;

	private static AndromoActivity.AppHelper appHelper = new AndromoActivity.AppHelper();

	private int toolbarColor;

	/**
	 * Last text put into the title view, kept even while the view is missing. It is saved across
	 * recreation, and several branches compare it with the no-track string to decide whether to
	 * overwrite the title.
	 */
	private String statusText;

	/**
	 * Set by serviceConnection and cleared in onDestroy; null until the first bind connects, so
	 * most controls check it first.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheServiceBound;

	/**
	 * Null until cacheConnection connects; actions that need it fall back to starting
	 * AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The latest sync; startCacheSync cancels the one before it and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;

	// Information fields shown in the track info dialog.
	private View trackInfoView;

	/**
	 * Scroll offset of the info dialog's scroll view; saved with the instance and applied by
	 * fillTrackInfoView after layout.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while the progress dialog shows. It is parcelled across
	 * recreation and cleared when a lookup ends, fails or is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	PlaylistFetchTask pendingTask;

	/**
	 * Uri of the last live stream whose lookup returned no info; isNewHtml uses it to skip a
	 * repeat lookup. Volatile, so a write from the lookup callback is seen by other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * True when a saved playlist file exists; then onStop saves the list and onRestart reloads or
	 * rebuilds it.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, the first track starts once both the playlist and the service exist; it is cleared
	 * after one attempt.
	 */
	private boolean autoPlayFirst;

	/**
	 * Set while a configuration change retains the instance and cleared again in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item whose action view shows progress; null before the menu is built or when
	 * the menu has no refresh entry.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
	 * it then.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Keeps the refresh entry in the menu; when false onCreateOptionsMenu removes it.
	 */
	private boolean refreshNeeded;

	/**
	 * True while the info dialog is open; saved with the instance and used in onCreate to choose
	 * the maximum age passed to requestPlaylistLoad.
	 */
	boolean showingTrackInfo;

	/**
	 * The list this screen shows. The playlist manager can replace it, and onServiceConnected
	 * swaps in the service's own instance when the two match, so both then share index and state.
	 */
	private Playlist playlist;

	private AudioCacheListener cacheInfo;

	/**
	 * Views below are looked up lazily by the setters and cleared in onStop, so they are found
	 * again in the layout of the next start.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Position of this class's name in activity_000_classes, found in onCreate; -1 when absent.
	 * The share text falls back to the activity name at this position.
	 */
	int classIndex = -1;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission; -1 when
	 * nothing waits. They carry the request through the settings screen and the permission dialog.
	 */
	private int pendingRequestCode = -1;

	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is kept so a new message replaces the text of the one showing instead of queueing
	 * another.
	 */
	private Toast toast = null;

	private int themeColor = -536870913;

	private int indicatorColor = -536870913;

	/**
	 * True once onServiceConnected has run; onStop unbinds only then.
	 */
	private boolean serviceBound = false;

	// Set while the service is being bound.
	private boolean serviceBinding = false;

	/**
	 * Switches for the ringtone, notification, alarm and share entries of the menus; all start
	 * enabled.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Visibility the blink applies on its next run; flipped after each run.
	 */
	private boolean progressVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it; lookups use
	 * it to swap dialogs from their callbacks.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; played once the service and the
	 * playlist are ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the audio service, then either gives it this list or adopts the matching list it
	 * already plays, and starts a pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder hands over the service through serviceReference; the steps below check
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateControls();

			if (audioService != null && isPlaybackActive())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					startProgressBlink();
				}
			}

			// A service with no list or an empty one takes this list. A service already holding a
			// matching list wins, and the adapter switches to the service's instance so both share
			// index and state. A service playing a different list is left untouched.
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartPending(false);
				}
				else if (playlist.matches(currentPlaylist))
				{
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setStartPending(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// A track index from the launch intent takes precedence over autoPlayFirst; either
				// runs at most once.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/*
	 * Service connection for the audio caching service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// Open the cache file, saving and closing a different one that is open.
			String fileName = "audio_cache.dat";

			if (fileName.length() > 0)
			{
				// With a cache map open under another file name, that file is saved and closed
				// before switching; with no current name the new file is set with true, otherwise
				// with false.
				if (audioCacheService.cacheMap != null)
				{
					if (!fileName.equals(audioCacheService.currentFileName))
					{
						if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0)
						{
							audioCacheService.setCurrentFile(fileName, true);
						}
						else
						{
							audioCacheService.saveCache(audioCacheService.currentFileName);
							audioCacheService.closeCacheFile(audioCacheService.currentFileName);
							audioCacheService.setCurrentFile(fileName, false);
						}
					}
				}
				else
				{
					audioCacheService.setCurrentFile(fileName, false);
				}
			}

			// Merge the cache info of the old cache file.
			// Entries from the older per-activity cache file are merged in by AudioCacheLoader
			// with MERGE_AND_DELETE set. Skipped once that file is marked not found or is itself
			// the current file.
			String oldFileName = "Audio598643_cache.dat";
			if (oldFileName.length() > 0
					&& !AudioCacheService.isMarkedNotFound(audioCacheService, oldFileName)
					&& !oldFileName.equals(audioCacheService.currentFileName))
			{
				Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);

				loadIntent.putExtra("com.example.taylorswiftsongs.extra.FILENAME", oldFileName);
				loadIntent.putExtra("com.example.taylorswiftsongs.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(loadIntent);
			}

			// The cache map is available now, so the row statuses are brought in line with it.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheInfo = null;
		}
	};

	/*
	 * Blinks the current time while playback is paused.
	 */
	private DelayedRunner progressHider = new DelayedRunner(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips the time view between visible and invisible. startProgressBlink posts
			// the runnable through the runner's handler and delay; stopProgressUpdates removes it
			// and makes the time visible.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});

	/*
	 * Updates the progress bar periodically
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// getPosition returns -1 when the position is unknown; the bar then gets -1,
					// which SeekBar clamps to 0, and the time reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Update again in a second while playing.
					if (audioService.isPlaying())
					{
						// Reschedules itself only while playing, so it stops on pause or stop;
						// updateControls posts it again when playback resumes.
						seekBar.postDelayed(progressUpdater, ONE_SECOND_MILLIS);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. Example: title T with album B and year Y gives T (B, Y); with artist
	 * A added it gives T (A, B, Y). A remote item gets its uri appended after a space; an item
	 * without a title uses its uri alone, and a null item yields an empty name. The text is then
	 * placed into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingAudio = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean artistNonNull = (artist != null && artist.length() > 0);
				boolean albumNonNull = (album != null && album.length() > 0);
				boolean yearNonNull = (year != null && year.length() > 0);

				if (artistNonNull || albumNonNull || yearNonNull)
				{
					title += " (";
					if (artistNonNull)
					{
						title += artist;
						if (albumNonNull)
						{
							title += ", " + album;
						}
						if (yearNonNull)
						{
							title += ", " + year;
						}
					}
					else if (albumNonNull)
					{
						title += album;
						if (yearNonNull)
						{
							title += ", " + year;
						}
					}
					else if (yearNonNull)
					{
						title += year;
					}
					title += ")";
				}

				if (item.isRemote())
				{
					nowPlayingAudio = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					nowPlayingAudio = title;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlayingAudio = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingAudio);
	}

	/**
	 * Records the request, then starts setting the sound at once when write storage permission is
	 * held, or asks for it; a request's answer comes back in onRequestPermissionsResult with the
	 * same code. When the system asks for a rationale, a confirm dialog runs first, and cancelling
	 * it clears the pending pair.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(
						message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio598643.this,
												new String[]
												{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[]
						{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestCode);
			}
		}
		else
		{
			// Permission already held: map request codes 1, 2 and 3 to the ringtone, notification
			// and alarm types, start at once and clear the pending pair.
			switch (requestCode)
			{
				case 1:
					startSetRingtone(trackIndex, AUDIO_NOTIFICATION_RINGTONE);
					break;

				case 2:
					startSetRingtone(trackIndex, AUDIO_NOTIFICATION_NOTIFICATION);
					break;

				case 3:
					startSetRingtone(trackIndex, AUDIO_NOTIFICATION_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Changing system sounds on Android 6 and later needs the write settings grant, which only the
	 * system settings screen gives. OK opens that screen with request code 50, and
	 * onActivityResult resumes with the storage step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri opens this app's own entry on the settings
								// screen.
								intent.setData(Uri.parse("package:com.ixdaren.taylorswiftsongs"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; maxAgeMillis is passed as
	 * MAX_AGE_MILLISECS, for example DateUtils.DAY_IN_MILLIS for 24 hours.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent loadIntent = new Intent(
				"com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.action.LOAD",
				null,
				this,
				Audio598643_PlaylistManager.class);

		// Load, expand and save all use this one file name, so they act on the same saved list.
		loadIntent.putExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.FILENAME", "Audio598643_playlist.json");
		loadIntent.putExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * False for a null uri and for the uri that last gave no info, so a stream known to report
	 * nothing is not looked up again.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Called when a live stream lookup finishes. It clears the pending lookup, then on the
	 * handler's thread swaps the progress dialog for the info dialog. With stream stats the title
	 * gains the server name after a blank line, and a block of listener counts and bitrate is
	 * built; without them only the item's title is shown. Artist, album and year are always blank
	 * for streams.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackInfo trackInfo)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_AUDIO_GET_TRACK_INFO);

					// Compared by identity with the shared empty instance, matching the check in
					// the lookup listener.
					if (trackInfo != null && trackInfo != TrackInfo.empty())
					{
						String lineSeparator = System.getProperty("line.separator");

						if (trackInfo.getServerName().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getServerName();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(
								R.string.metadata_current_listeners,
								trackInfo.currentListeners,
								trackInfo.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_AUDIO_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Clears the dialog fields and scroll offset so that nothing of an earlier item is shown.
	 */
	static void resetTrackInfoState(Audio598643 activity)
	{
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Turns fields that a lookup left null into empty text, once all of them are assigned.
	 */
	static void prepareTrackInfoFields(Audio598643 activity)
	{
		activity.trackInfoTitle = activity.trackInfoTitle != null ? activity.trackInfoTitle : "";
		activity.trackInfoArtist = activity.trackInfoArtist != null ? activity.trackInfoArtist : "";
		activity.trackInfoAlbum = activity.trackInfoAlbum != null ? activity.trackInfoAlbum : "";
		activity.trackInfoYear = activity.trackInfoYear != null ? activity.trackInfoYear : "";
		activity.trackInfoShoutcast = activity.trackInfoShoutcast != null ? activity.trackInfoShoutcast : "";
		activity.trackInfoDescription = activity.trackInfoDescription != null ? activity.trackInfoDescription : "";
	}

	/**
	 * Writes the fields into the info dialog's views, once they exist, as onPrepareDialog does.
	 */
	static void updateTrackInfoDisplay(Audio598643 activity)
	{
		if (activity.trackInfoView != null)
		{
			activity.fillTrackInfoView();
		}
	}

	/**
	 * Shuffle on tints the button with the theme color; shuffle off resets the icon and tints it
	 * with the indicator color.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder order)
	{
		ImageButton shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			switch (order)
			{
				case SHUFFLE:
					shuffleView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the order to this list and to the service's list, stores it under PLAYLIST_MODE and
	 * shows message when it is non-empty. On shuffle, the service copies this list's shuffle order
	 * when the sizes agree so both play the same sequence; otherwise it shuffles on its own.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder order, String message)
	{
		if (playlist != null)
		{
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE)
			{
				boolean synced = false;

				if (playlist != null)
				{
					if (playlist.shuffleOrder != null)
					{
						// Example: this list has 12 items and a 12-entry shuffle order, and the
						// service holds the same 12, so the order is copied. If the service held
						// 10 items, it would shuffle its own instead. An empty service list always
						// takes the copy.
						if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
								playlist.shuffleOrder.size() == servicePlaylist.items.size())
						{
							synced = true;
							// Keep the service's shuffle order in step with the list.
							servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						}
					}
				}

				if (!synced)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(order);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", order.name());
				// commit writes to disk before returning, so the stored order is final once this
				// method ends.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the theme color;
	 * OFF shows the repeat icon in the indicator color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			switch (mode)
			{
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatView.setColorFilter(color);
					repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on this list, updates the icon, stores it under REPEAT_MODE
	 * and shows message when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Reuses one toast so quick taps replace its text instead of stacking several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by which (BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE); Back or a tap outside calls cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesListener);
		builder.setNegativeButton(android.R.string.cancel, yesListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the text even when the view cannot be found yet, so it can be saved and applied
	 * later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Shows exactly one of the two buttons: pause only when playing was asked for and the service
	 * plays this list, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = (playing && isPlaybackActive());

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/*
	 * Hands the playlist to the service, keeping the service's current track
	 * selected when the playlist has changed.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null)
			{
				Playlist.clearLoadedPlaylist();

				Playlist activePlaylist = playlist;
				// same stays true when the service already holds this screen's playlist object, or
				// one equal in every listed field; then no track is reselected and only the
				// playback state is copied.
				boolean same = true;
				if (activePlaylist != currentPlaylist)
				{
					if (activePlaylist != null)
					{
						same = ObjectUtils.equal(currentPlaylist.source, activePlaylist.source)
								&& ObjectUtils.equal(currentPlaylist.id, activePlaylist.id)
								&& ObjectUtils.equal(currentPlaylist.owner, activePlaylist.owner)
								&& ObjectUtils.equal(currentPlaylist.folder, activePlaylist.folder)
								&& ObjectUtils.equal(currentPlaylist.order, activePlaylist.order)
								&& ObjectUtils.equal(currentPlaylist.name, activePlaylist.name)
								&& ObjectUtils.equal(currentPlaylist.repeatMode, activePlaylist.repeatMode)
								&& ObjectUtils.equal(currentPlaylist.advanceMode, activePlaylist.advanceMode)
								&& ObjectUtils.equal(currentPlaylist.items, activePlaylist.items)
								&& ObjectUtils.equal(currentPlaylist.shuffleOrder, activePlaylist.shuffleOrder);
					}
					else
					{
						same = false;
					}
				}

				if (!same)
				{
					// A service list for other content is neither replaced nor changed; the method
					// returns without calling setPlaylist.
					if (!currentPlaylist.matches(newPlaylist))
					{
						return;
					}

					// If the old current index still points at the service's current item, that
					// index is reused in the new list. Otherwise the item is searched by equals,
					// then by uri ignoring case: with uri U at index 3 before and at index 5 in
					// the new list, index becomes 5. With no match it stays -1 and isValidIndex
					// rejects it.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null)
						{
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++)
								{
									if (currentItem.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									}
								}
							}

							if (index == -1)
							{
								String matchUri = currentItem.uri;
								if (newPlaylist.items != null && matchUri != null)
								{
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++)
									{
										if (matchUri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
										{
											index = i;
											break;
										}
									}
								}
							}
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the player's state over so the rows draw the right status.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service held no list, which then just takes the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Starts setting a track as ringtone, notification or alarm sound.
	 *
	 * @param position Index of the track containing the sound to use.
	 * @param type     Type of ringtone (one of the AUDIO_NOTIFICATION types).
	 */
	private void startSetRingtone(int position, int type)
	{
		// Requires mounted, writable external storage; read-only media fails this check.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					// A live stream has no file to copy, so it cannot become a sound.
					if (item.media.isLive())
					{
						String typeName = getRingtoneTypeName(type);
						String resourceFormat = getString(R.string.unable_to_set_live_stream, typeName);

						Toast.makeText(this, resourceFormat, Toast.LENGTH_LONG).show();
						return;
					}

					// Devices without a phone radio cannot take a ringtone; notification and alarm
					// sounds still go ahead.
					if (!isPhoneAvailable() && type == AUDIO_NOTIFICATION_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixdaren.taylorswiftsongs.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixdaren.taylorswiftsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixdaren.taylorswiftsongs.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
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
		}
		else
		{
			String typeName = getRingtoneTypeName(type);
			String resourceFormat = getString(R.string.unable_to_set_no_external_storage, typeName);

			Toast.makeText(this, resourceFormat, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Selects the row in this list, gives the list to the service and starts its play action with
	 * TRACK_INDEX. The item is read through the adapter's list, so nothing plays until both the
	 * adapter and the service exist. An unbound service is bound with the same intent; a bound one
	 * lets the controls refresh at once.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setStartPending(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixdaren.taylorswiftsongs.extra.TRACK_INDEX", position);

			startService(intent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	/**
	 * Returns the lowercased prefix joined to _event, which is audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a type constant to its display name; any other value, such as request code 3, throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resourceId;
		switch (type)
		{
			case AUDIO_NOTIFICATION_ALARM:
				resourceId = R.string.alarm_sound;
				break;

			case AUDIO_NOTIFICATION_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;

			case AUDIO_NOTIFICATION_RINGTONE:
				resourceId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	/**
	 * Puts a playlist with no tracks but this screen's id, order, repeat mode and owner into the
	 * manager's static slot, then asks the manager to fill it from the four resource arrays and
	 * save it to the playlist file. The answer arrives as PLAYLIST_EXPANDED or as ERROR with
	 * ERROR_EXPANDING, and both stop the animation started here.
	 */
	private void expandPlaylist()
	{
		Intent refreshIntent = new Intent(
				"com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio598643_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);

		// Same id string as the one built in onCreate, so both builds name the same list.
		builder.id = "Audio598643/playlist_" + "1039016" + "_" + "802633" + "_"
				+ "598643";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();

		Audio598643_PlaylistManager.setLoadedPlaylist(builder.build());

		refreshIntent.putExtra(
				"com.examplestudio.taylorswiftsongs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio598643_track_files);

		refreshIntent.putExtra(
				"com.examplestudio.taylorswiftsongs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio598643_track_titles);

		refreshIntent.putExtra(
				"com.examplestudio.taylorswiftsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio598643_track_descriptions);

		refreshIntent.putExtra(
				"com.examplestudio.taylorswiftsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio598643_track_types);

		refreshIntent.putExtra(
				"com.examplestudio.taylorswiftsongs.PlaylistManager.extra.FILENAME",
				"Audio598643_playlist.json");

		refreshIntent.putExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(refreshIntent);
		startRefreshAnimation();
	}

	/*
	 * Reset list adapter playlist when managed playlist changes.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences reads this activity's own file, separate from the named file of getPrefs;
		// savePlaybackState writes listIndex into it.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play fires only while the service is preparing, or paused on a different list. A
		// pending track index is consumed either way; autoPlayFirst is consumed when the method
		// reaches its end.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !playlistMatches))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayFirst)
				{
					return;
				}

				boolean playlistMatches = playlist.matches(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !playlistMatches))
				{
					playTrackAt(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Named file holding the repeat and shuffle choices.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.ixdaren.taylorswiftsongs.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null)
		{
			// getString returns the OFF default when nothing is stored, so the playlist and
			// service fallbacks below are reached only when prefs is null; a stored name that is
			// not a RepeatMode constant makes valueOf throw.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			mode = null;
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same pattern as getRepeatMode: SEQUENTIAL is the stored default, the fallbacks apply only
	 * without preferences, and an unknown stored name throws.
	 */
	private Playlist.PlaylistOrder getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistOrder order;
		if (prefs != null)
		{
			order = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}
		else
		{
			order = null;
		}

		if (order == null)
		{
			if (playlist != null)
			{
				return playlist.order;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			order = Playlist.PlaylistOrder.SEQUENTIAL;
		}

		return order;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A toolbarColor of -1 keeps the controls' background; a textColor of -1 makes applyTheme take
	 * the color from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controlsView = findViewById(R.id.music_controls);
			if (controlsView != null)
			{
				controlsView.setBackgroundColor(this.toolbarColor);
			}
		}

		applyTheme(textColor);
	}

	/**
	 * themeColor tints play, pause, prev, next and the three text views; indicatorColor is derived
	 * from the toolbar theme and themeColor and tints shuffle and repeat. With textColor -1 and no
	 * toolbar theme, themeColor keeps its previous value.
	 */
	private void applyTheme(int textColor)
	{
		if (textColor == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.wrapContext(this, themeId));
			}
		}
		else
		{
			themeColor = textColor;
		}

		indicatorColor = themeColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			indicatorColor = ThemeUtils.getIndicatorColor(ThemeUtils.wrapContext(this, themeId), themeColor);
		}

		ImageView footerView = findViewById(R.id.play);
		if (footerView != null)
		{
			footerView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		footerView = findViewById(R.id.pause);
		if (footerView != null)
		{
			footerView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(themeColor);
		}

		titleView = findViewById(R.id.time_current);
		if (titleView != null)
		{
			titleView.setTextColor(themeColor);
		}

		footerView = findViewById(R.id.prev);
		if (footerView != null)
		{
			footerView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		footerView = findViewById(R.id.next);
		if (footerView != null)
		{
			footerView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		footerView = findViewById(R.id.indicator_shuffle);
		if (footerView != null)
		{
			footerView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		footerView = findViewById(R.id.indicator_repeat);
		if (footerView != null)
		{
			footerView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		titleView = findViewById(R.id.time_total);
		if (titleView != null)
		{
			titleView.setTextColor(themeColor);
		}
	}

	/**
	 * True only when the service's list matches this screen's list, so playback started from
	 * another screen does not count.
	 */
	private boolean isPlaybackActive()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/*
	 * Saves the list position and the current track.
	 */
	private void savePlaybackState()
	{
		// Nothing is saved without a layout manager.
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no row fully visible the position is -1, and 0 is stored instead.
			if (index == -1) index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						// name() needs a non-null playbackState here.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Below API 23 no runtime grant exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/*
	 * Returns true if a phone is present.
	 */
	private boolean isPhoneAvailable()
	{
		// Without a telephony service the phone counts as present; only PHONE_TYPE_NONE marks it
		// absent.
		boolean present = true;

		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			present = false;
		}

		return present;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen.
		if (requestCode == 50)
		{
			// Granted on the settings screen: continue with the storage step for the saved
			// request; refused: drop the pending pair.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before the menu exists refreshMenuItem is null, so the request is kept in
	 * startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		boolean startWhenReady = true;

		if (refreshMenuItem != null)
		{
			refreshMenuItem.expandActionView();
			startWhenReady = false;
		}

		this.startProgressWhenReady = startWhenReady;
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Also clears the kept request so a later menu build does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.collapseActionView();
		}

		startProgressWhenReady = false;
	}

	/**
	 * Updates the UI controls to reflect the state of the player.
	 */
	private void updateControls()
	{
		// Looked up again on every call because onStop clears seekBar.
		if ((seekBar = findViewById(R.id.seekbar)) != null)
		{
			if (audioService != null && isPlaybackActive())
			{
				seekBar.setEnabled(true);

				// Without a track the bar stays at 0 and the title and times are left unchanged.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when none is showing or it reads no-track, so
					// now-playing and error text stay.
					if (trackTitleView == null ||
					    statusText == null ||
					    statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTitle());
					}

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1 ? TimeFormat
							.format(duration) : "0:00"));

					// Each call made while playing posts another progressUpdater run.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, ONE_SECOND_MILLIS);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on every call. Only user drags seek, and only while this
				// list is playing; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
					                              int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlaybackActive())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Disabled until the service plays this playlist.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopProgressUpdates();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The list travels through the manager's static loaded-playlist slot, not in the intent;
	 * results arrive at PlaylistManagerReceiver.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
				"com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.action.SAVE",
				null,
				this,
				Audio598643_PlaylistManager.class);

		saveIntent.putExtra("com.examplestudio.taylorswiftsongs.PlaylistManager" + ".extra.FILENAME", "Audio598643_playlist.json");

		Audio598643_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * scheduled prevents a second post while one is pending; stopProgressUpdates clears it.
	 */
	private void startProgressBlink()
	{
		if (progressHider != null)
		{
			if (!progressHider.scheduled)
			{
				progressHider.handler.postDelayed(progressHider.runnable, progressHider.delayMillis);
				progressHider.scheduled = true;
			}
		}
	}

	/**
	 * Acts only after currentTimeView has been looked up; it then removes the pending blink and
	 * leaves the time visible.
	 */
	private void stopProgressUpdates()
	{
		if (progressHider != null && currentTimeView != null)
		{
			progressHider.handler.removeCallbacks(progressHider.runnable);
			progressHider.scheduled = false;

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids carry the action and item ids carry the row, and onContextItemSelected reads both
	 * back. Group 6 shows info, 1 the ringtone (only with a phone), 2 the notification sound, 3
	 * the alarm sound, 4 share; cache and player entries are added after them.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneAvailable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (item != null)
			{
				addCacheMenuItems(menu, position, item);
			}
		}
	}

	/**
	 * Groups 11-19: download entries by the item's cache state, player entries by the player's
	 * state on this row.
	 */
	private void addCacheMenuItems(ContextMenu menu, int position, AudioItem item)
	{
		// Without the cache service, CacheItem.empty() is checked in place of the item's real
		// entry.
		CacheItem cacheInfo = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
		// True when the service plays this list and this row is its current track.
		boolean onTrack = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
		boolean playing = onTrack && audioService.isPlaying();
		boolean paused = onTrack && audioService.isPaused();

		if (item.isPlayable() && !item.media.isLive() && !cacheInfo.keep)
		{
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (cacheInfo.status == CacheItem.ItemStatus.QUEUED || cacheInfo.status == CacheItem.ItemStatus.DOWNLOADING)
		{
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		}
		// A paused current row offers Resume; any other playable row that is not playing offers
		// Play.
		if (paused)
		{
			menu.add(15, position, 0, R.string.audio_context_menu_resume);
		}
		else if (item.isPlayable() && !playing)
		{
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		if (playing)
		{
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if (playing || paused)
		{
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		// Off the player's track, rewinding resets the stored position only.
		menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		// Delete appears only for a kept file.
		if (cacheInfo.keep)
		{
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	/**
	 * Replaces a sync still queued or running, so only the newest state is applied.
	 */
	private void startCacheSync()
	{
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		// execute runs tasks one at a time on AsyncTask's serial executor, so a new sync waits
		// until the cancelled one returns.
		cacheTask.execute();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio598643_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return appHelper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play always hands this list to the service and starts at the list's current
				// index, even when the service was playing another list.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixdaren.taylorswiftsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixdaren.taylorswiftsongs.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// While this list plays, prev and next go to the service; otherwise they only move
				// this list's current index and redraw, so the next Play starts there.
				if (isPlaybackActive())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaybackActive())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two orders; the toast says which one is now on.
				if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (getRepeatMode())
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
	 * Dispatches on the group id set by the menu builders; the item id is the row position. An
	 * item id of -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Shows the progress dialog; onPrepareDialog then starts the lookup for pendingItem.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null)
				{
					pendingItem = selected;
					showDialog(DIALOG_AUDIO_GET_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
			// Groups 1 to 3 need the write settings grant first and storage permission second;
			// each step keeps the request code and row in the pending fields.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				return true;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				return true;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				return true;

			case 4:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null)
						{
							String nowPlayingText = buildNowPlayingText(selected);
							// Taken only when the formatted listening_to text itself comes out
							// empty.
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, ClassNames.getActivityName(this, classIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				return true;

			case 11:
				// Download the track and play it when done.
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isPlayable() && !selected.media.isLive())
					{
						// Two distinct request codes keep the play and load PendingIntents apart,
						// since PendingIntents with equal intents and request codes are shared.
						int requestCode = RequestCodeGenerator.next();
						String title = selected.title;

						Intent playIntent = new Intent("com.ixdaren.taylorswiftsongs.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixdaren.taylorswiftsongs.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.ixdaren.taylorswiftsongs.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.ixdaren.taylorswiftsongs.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.ixdaren.taylorswiftsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio598643_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.ixdaren.taylorswiftsongs.extra.TITLE", title);
						}

						// The play intent also carries a PendingIntent that sends the manager's
						// load intent for the playlist file.
						Intent loadIntent = Audio598643_PlaylistManager.createLoadIntent(this, "Audio598643_playlist.json");
						playIntent.putExtra("com.ixdaren.taylorswiftsongs.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						// With flags 0 getService normally returns an intent; a null result is
						// treated as a failure to reach the service.
						if (pendingPlay == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound service is called directly; otherwise the DOWNLOAD action starts
						// the service with the same uri and autoplay data.
						if (audioCacheService != null)
						{
							audioCacheService.download(selected.uri, false, true, pendingPlay);
						}
						else
						{
							Intent downloadIntent = new Intent("com.example.taylorswiftsongs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.example.taylorswiftsongs.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.example.taylorswiftsongs.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.example.taylorswiftsongs.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			case 12:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isPlayable() && !selected.media.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadIfAbsent(selected.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.example.taylorswiftsongs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.example.taylorswiftsongs.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.example.taylorswiftsongs.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;

			case 13:
				// Cancel a queued or running download.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
					{
						String uri = selected.uri;
						if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0)
						{
							CacheItem.ItemStatus status = audioCacheService.cacheMap.getStatus(uri);
							// The status is checked again in the live map, since the download may
							// have ended after the menu was built.
							if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING)
							{
								Intent cancelIntent = new Intent("com.example.taylorswiftsongs.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.example.taylorswiftsongs.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.example.taylorswiftsongs.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.example.taylorswiftsongs.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
								audioCacheService.startService(cancelIntent);
							}
						}
					}
				}
				return true;

			case 14:
			case 15:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only on the row the service is playing from this list; other rows
			// do nothing.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
				{
					audioService.startIndex = 0;
					audioService.setStartPending(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
				{
					audioService.startIndex = 0;
					audioService.setStartPending(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;

			case 18:
				// Rewind the track to its start.
				if (audioService != null && playlist != null)
				{
					boolean handled = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
					{
						audioService.startIndex = 0;
						audioService.setStartPending(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}
						handled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						handled = true;
					}

					// Redraws so the row shows its reset progress.
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case 19:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(selected.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.example.taylorswiftsongs.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.example.taylorswiftsongs.extra.FROM_URI", selected.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Wires the controls and the list, finds this class's index, restores the dialog and refresh
	 * state, then gets the playlist: loaded from the saved file through the manager when one
	 * exists, built at once from resources otherwise. While the manager is already loading, it
	 * waits for its broadcast instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean showingParent = false;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio598643_activity_title);

		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own id.
			viewStub.setInflatedId(View.NO_ID);

			View view = viewStub.inflate();
			if (view == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// An entry E matches when the package name, a dot and E together equal this class's full
		// name.
		if (classIndex == -1)
		{
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String activityName = getClass().getName();

			String packageName = getPackageName() + ".";

			int cnameCount = classNames.length;
			for (int index = 0; index < cnameCount; index++)
			{
				if (activityName.equals(packageName + classNames[index]))
				{
					classIndex = index;
					break;
				}
			}
		}

		if (savedInstanceState != null)
		{
			// Each key read here must match the key written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// showingParent is true when a lookup or the info dialog was open before recreation.
			showingParent = (pendingItem != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// onCreate turns auto-play of the first track off, so only autoPlayTrack can start
		// playback by itself.
		autoPlayFirst = false;

		// While the manager is not loading, a saved file is loaded with a one-day limit, or with 0
		// when a dialog is being restored; without a saved file the list is built here from the
		// four resource arrays.
		if (!Audio598643_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.hasSavedPlaylist(this);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Accept a saved playlist up to a day old, unless restoring a dialog.
				requestPlaylistLoad((!showingTrackInfo && !showingParent) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.Builder builder = new Playlist.Builder(this);

				builder.id = "Audio598643/playlist_" + "1039016" + "_" + "802633"
						+ "_" + "598643";
				builder.advanceMode = Playlist.Builder.AdvanceMode.CONTINUOUS;

				Resources resources = getResources();
				builder.addTracks(
						resources.getStringArray(R.array.Audio598643_track_files),
						resources.getStringArray(R.array.Audio598643_track_titles),
						resources.getStringArray(R.array.Audio598643_track_descriptions),
						resources.getStringArray(R.array.Audio598643_track_types));

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.order = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.owner = getClass().getName();

				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// A load is already running: derive the refresh flags from the saved file only on a
			// fresh start, since a restored bundle already holds them.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.hasSavedPlaylist(this);
			}
			if (Audio598643_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		applyTheme(-1);
	}

	/**
	 * The managed dialog API calls this once per id; removeDialog makes the next showDialog call
	 * it again, so each lookup gets a fresh progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_AUDIO_TRACK_INFO:
				{
					// The inflated view is kept so onPrepareDialog, fillTrackInfoView and
					// onSaveInstanceState can reach its fields and scroll view.
					trackInfoView =
					    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.track_info_dialog_title);
					builder.setView(trackInfoView);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					});

					return builder.create();
				}

			case DIALOG_AUDIO_GET_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									// Cancelling the progress dialog cancels the lookup and drops
									// the dialog so it is built fresh next time.
									if (pendingTask != null)
									{
										pendingTask.cancel(true);
										pendingTask = null;
										pendingItem = null;

										removeDialog(DIALOG_AUDIO_GET_TRACK_INFO);
									}
								}
							});

					return progressDialog;
				}

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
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

		// The refresh entry stays only when a saved list exists; an animation asked for earlier
		// starts now that the item exists.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancel the background task if destroyed while running.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		// Drops the service reference; the binding itself already ended in onStop.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles a click on the audio list options menu.
	 *
	 * @param item Selected item in the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int menuItemId = item.getItemId();

		switch (menuItemId)
		{
			// Refresh saves the scroll position and rebuilds the list from resources.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Repeat entries need a playlist. Shuffle entries apply without one, and since they
			// leave handled false, the superclass also sees the click.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
				if (menuItemId == R.id.shuffle_mode_on)
				{
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				}
				else
				{
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(intent);
				}
				handled = true;
				break;

			// Shows the no-current-track message whatever is playing.
			case R.id.goto_current_track:
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
					break;
				}
			case R.id.share:
				{
					// Shares the service's title, plus the uri of a remote item, when the service
					// has a track; otherwise this list's current item; otherwise the activity
					// name.
					String nowPlayingText = "";

					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getTitle();
						if (title != null &&
						    title.length() > 0 &&
						    !title.equals(getString(R.string.no_track)))
						{
							nowPlayingText = getString(R.string.listening_to, title);
						}

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote())
						{
							String uri = currentItem.uri;
							if (nowPlayingText.length() > 0)
							{
								nowPlayingText += " ";
							}
							nowPlayingText += uri;
						}
					}
					else
					{
						if (playlist != null && playlist.getCurrentIndex() != -1)
						{
							nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
						}
					}

					if (nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.listening_to, ClassNames.getActivityName(this, classIndex));
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					startActivity(shareIntent);
					handled = true;
					break;
				}
		}

		return (handled) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll position and current track every time the screen leaves the foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Runs before each show. For the progress dialog it starts the lookup that fits the item: live
	 * streams query the stream unless the uri last gave nothing, bundled assets read their own
	 * tags, other items are fetched by uri. Each path ends by replacing the progress dialog with
	 * the info dialog, or by removing it on failure.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_AUDIO_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					fillTrackInfoView();
				}
				break;

			case DIALOG_AUDIO_GET_TRACK_INFO:
				// Copied into a final local so the listeners keep the item after pendingItem is
				// cleared.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// A live stream goes to the now-playing lookup; a uri known to give nothing
					// shows the info dialog straight away with empty stats.
					if (item.media.isLive())
					{
						String html = item.uri;
						if (isNewHtml(html))
						{
							pendingItem = item;

							NowPlayingLookupTask.Listener listener = new NowPlayingLookupTask.Listener()
							{
								@Override
								public void onLookupFinished(TrackInfo trackInfo)
								{
									// Remember streams that gave no information.
									if (trackInfo == null || trackInfo == TrackInfo.empty())
									{
										lastBadHtml = item.uri;
									}
									showTrackInfoDialog(item, trackInfo);
								}
							};

							NowPlayingLookupTask lookupTask = new NowPlayingLookupTask(listener);
							pendingTask = lookupTask;
							lookupTask.execute(new String[]{html});
						}
						else
						{
							showTrackInfoDialog(item, TrackInfo.empty());
						}
					}
					else
					{
						pendingItem = item;

						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year)
							{
								pendingTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_AUDIO_GET_TRACK_INFO);

											trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(DIALOG_AUDIO_TRACK_INFO);
										}
									});
								}
							}
						};

						// Assets are read from the app package through a file descriptor; other
						// items are fetched by their uri.
						if (item.isAsset())
						{
							TrackInfoLoadTask loadTask = new TrackInfoLoadTask(listener);
							pendingTask = loadTask;

							try
							{
								String uri = item.uri;
								String playlistFolder = playlist.folder;
								// Example: folder music and uri a.mp3 open the asset music/a.mp3;
								// a null or empty folder opens a.mp3.
								String path = (playlistFolder != null && !"".equals(playlistFolder)) ? playlistFolder + "/" + uri : uri;

								// openFd throws IOException when the asset is missing or stored
								// compressed; the catch then clears the lookup and removes the
								// progress dialog.
								loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								e.printStackTrace();

								pendingTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_AUDIO_GET_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
							pendingTask = fetchTask;
							fetchTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// No pending item, for instance after recreation without a saved item: the
					// dialog is removed on a later pass of the handler rather than while it is
					// being prepared.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_AUDIO_GET_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Writes the track info fields into trackInfoView, hiding each section whose text is empty, and
	 * restores the description's scroll offset after layout.
	 */
	private void fillTrackInfoView()
	{
		String titleText;
		TextView titleView = trackInfoView.findViewById(R.id.title_text);
		if (titleView != null)
		{
			// An empty title shows the track_has_no_title text instead of hiding the section.
			if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
			{
				titleText = getString(R.string.track_has_no_title);
			}
			else
			{
				titleText = trackInfoTitle;
			}
			titleView.setText(titleText);
		}

		View trackInfoHeading =
				trackInfoView.findViewById(R.id.artist_heading);
		View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
		TextView trackInfoText =
				trackInfoView.findViewById(R.id.artist_text);
		// Artist, album, year, stream stats and description each hide heading, divider line and
		// text together when empty, and show all three otherwise.
		if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
		{
			if (trackInfoHeading != null)
			{
				trackInfoHeading.setVisibility(View.GONE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.GONE);
			}
			if (trackInfoText != null)
			{
				trackInfoText.setVisibility(View.GONE);
			}
		}
		else
		{
			if (trackInfoHeading != null)
			{
				trackInfoHeading.setVisibility(View.VISIBLE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.VISIBLE);
			}
			if (trackInfoText != null)
			{
				trackInfoText.setText(trackInfoArtist);
				trackInfoText.setVisibility(View.VISIBLE);
			}
		}

		trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
		trackInfoLine = trackInfoView.findViewById(R.id.album_line);
		trackInfoText = trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
		{
			if (trackInfoHeading != null)
			{
				trackInfoHeading.setVisibility(View.GONE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.GONE);
			}
			if (trackInfoText != null)
			{
				trackInfoText.setVisibility(View.GONE);
			}
		}
		else
		{
			if (trackInfoHeading != null)
			{
				trackInfoHeading.setVisibility(View.VISIBLE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.VISIBLE);
			}
			if (trackInfoText != null)
			{
				trackInfoText.setText(trackInfoAlbum);
				trackInfoText.setVisibility(View.VISIBLE);
			}
		}

		trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
		trackInfoLine = trackInfoView.findViewById(R.id.year_line);
		trackInfoText = trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear == null || trackInfoYear.length() <= 0)
		{
			if (trackInfoHeading != null)
			{
				trackInfoHeading.setVisibility(View.GONE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.GONE);
			}
			if (trackInfoText != null)
			{
				trackInfoText.setVisibility(View.GONE);
			}
		}
		else
		{
			if (trackInfoHeading != null)
			{
				trackInfoHeading.setVisibility(View.VISIBLE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.VISIBLE);
			}
			if (trackInfoText != null)
			{
				trackInfoText.setText(trackInfoYear);
				trackInfoText.setVisibility(View.VISIBLE);
			}
		}

		trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
		trackInfoText = trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
		{
			if (trackInfoHeading != null)
			{
				trackInfoHeading.setVisibility(View.GONE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.GONE);
			}
			if (trackInfoText != null)
			{
				trackInfoText.setVisibility(View.GONE);
			}
		}
		else
		{
			if (trackInfoHeading != null)
			{
				trackInfoHeading.setVisibility(View.VISIBLE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.VISIBLE);
			}
			if (trackInfoText != null)
			{
				trackInfoText.setText(trackInfoShoutcast);
				trackInfoText.setVisibility(View.VISIBLE);
			}
		}

		trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
		trackInfoLine = trackInfoView.findViewById(R.id.description_line);
		trackInfoText = trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
		{
			if (trackInfoHeading != null)
			{
				trackInfoHeading.setVisibility(View.GONE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.GONE);
			}
			if (trackInfoText != null)
			{
				trackInfoText.setVisibility(View.GONE);
			}
		}
		else
		{
			if (trackInfoHeading != null)
			{
				trackInfoHeading.setVisibility(View.VISIBLE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.VISIBLE);
			}

			if (trackInfoText != null)
			{
				trackInfoText.setText(trackInfoDescription);
				trackInfoText.setVisibility(View.VISIBLE);

				final ScrollView scrollView =
						trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					// Restore the scroll position after layout.
					scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			}
		}
	}

	/**
	 * Checks the shuffle and repeat menu items that match the preferences.
	 *
	 * @param menu Menu containing the shuffle and repeat menu items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Playlist.PlaylistOrder playlistOrder;

		MenuItem mode;
		MenuItem subItem;
		SubMenu subMenu;

		mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null)
		{
			subMenu = mode.getSubMenu();
			if (subMenu != null)
			{
				playlistOrder = getShuffleMode();
				subItem = subMenu.findItem(playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null)
		{
			subMenu = mode.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is checked unless the mode is ONE_TRACK or ALL_TRACKS.
				int modeId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;

						default:
							break;
				}

				subItem = subMenu.findItem(modeId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 start the chosen sound for the row saved in pendingTrackIndex when storage is
	 * granted; a denial or an empty result does nothing. The pending pair is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, AUDIO_NOTIFICATION_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, AUDIO_NOTIFICATION_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, AUDIO_NOTIFICATION_ALARM);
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
	protected void onRestart()
	{
		super.onRestart();

		// Only lists that came from a saved file are refreshed on return; a list built from
		// resources in onCreate is kept as it is.
		if (playlistExpandable)
		{
			AdManager.onRestart();

			PlaylistStatus playlistStatus = Audio598643_PlaylistManager.readStoredStatus(this);
			// EXPANDED status rebuilds the list from resources; SAVED reloads the file with the
			// one-day limit.
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags the retained configuration; onPause clears it again.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves every dialog field and flag that onCreate reads back. The scroll offset is taken from
	 * the live view only while the info dialog shows; otherwise its key is not written and
	 * onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		View scrollView;

		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Reads the offset from the dialog's scroll view so the description reopens at the same
		// place.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bind while the first has not yet connected.
		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;

				Intent bindingIntent = new Intent(
						"com.ixdaren.taylorswiftsongs.audio.action.START",
						null,
						this,
						AudioService.class);

				bindingIntent
						.putExtra("com.ixdaren.taylorswiftsongs.extra.PLAYER_TYPE", 0);
				bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Set on binding, not on connection, so onStop also releases a bind still pending. The
		// service is started as well, so a download outlives the unbind in onStop.
		if (!cacheServiceBound)
		{
			Intent cacheIntent = new Intent("com.example.taylorswiftsongs.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the receiver to refresh UI values when the track and
		// position change
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter;

			intentFilter = new IntentFilter("com.ixdaren.taylorswiftsongs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixdaren.taylorswiftsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixdaren.taylorswiftsongs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixdaren.taylorswiftsongs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixdaren.taylorswiftsongs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register the receiver for ringtone results
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter;

			intentFilter = new IntentFilter("com.ixdaren.taylorswiftsongs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixdaren.taylorswiftsongs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register the receiver to refresh UI values when the playlist changes
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter;

			intentFilter = new IntentFilter("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// With the service not yet connected this sets the idle state; onServiceConnected calls it
		// again once the service arrives.
		updateControls();
	}

	/**
	 * Saves the list unless a save is already running, cancels the sync, unbinds both services and
	 * unregisters the three receivers; onStart redoes all of it on the next start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio598643_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			// serviceBinding is cleared too, so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Make sure old references to views are not retained.
		trackTitleView = null;

		seekBar = null;

		// Collapses the refresh view and forgets any pending animation request; the menu is
		// rebuilt when the screen returns.
		stopRefreshAnimation();
	}
}
