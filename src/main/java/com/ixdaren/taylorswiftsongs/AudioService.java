package com.ixdaren.taylorswiftsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Started with the PLAY, PAUSE, STOP, PREV and
 * NEXT actions and bound by the activity, which follows it through local broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Stopped, Playing, Paused
	}

	private static final String ACTION_PLAY = "com.ixdaren.taylorswiftsongs.audio.action.PLAY";

	private static final String ACTION_PAUSE = "com.ixdaren.taylorswiftsongs.audio.action.PAUSE";

	private static final String ACTION_STOP = "com.ixdaren.taylorswiftsongs.audio.action.STOP";

	private static final String ACTION_PREV = "com.ixdaren.taylorswiftsongs.audio.action.PREV";

	private static final String ACTION_NEXT = "com.ixdaren.taylorswiftsongs.audio.action.NEXT";

	private static final String EXTRA = "com.ixdaren.taylorswiftsongs.extra.";

	private static final String BROADCAST = "com.ixdaren.taylorswiftsongs.broadcast.";

	/**
	 * The running service, so playlists the manager loads on its worker thread reach it.
	 */
	private static AudioService instance;

	/**
	 * Track to play once the pending playlist arrives.
	 */
	public int startIndex;

	private boolean startPending;

	private String pendingPlaylistId;

	private Playlist playlist;

	private AudioItem currentItem;

	private MediaPlayer player;

	private PlaybackState state = PlaybackState.Stopped;

	private PlayerType playerType = PlayerType.STREAM;

	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	private boolean streaming;

	/**
	 * Called by the playlist manager on its worker thread once a saved playlist is loaded.
	 */
	public static void playlistLoaded(Playlist loaded)
	{
		handOver(loaded);
	}

	/**
	 * Called by the playlist manager on its worker thread once a playlist is expanded.
	 */
	public static void playlistExpanded(Playlist expanded)
	{
		handOver(expanded);
	}

	private static void handOver(final Playlist loaded)
	{
		// The player is only touched on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null)
				{
					instance.takePlaylist(loaded);
				}
			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action))
		{
			playerType = PlayerType.values()[intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal())];
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

			// A play from outside the activity names its playlist; when it isn't here, the
			// manager loads it and takePlaylist starts the track.
			if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				startIndex = index;
				pendingPlaylistId = playlistId;
				setStartPending(true);
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					setStartPending(false);
				}
			}
			else
			{
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			if (state == PlaybackState.Playing)
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREV.equals(action))
		{
			if (playlist != null)
			{
				playlist.previous();
				playCurrent();
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
			{
				playCurrent();
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (mp == player)
		{
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
		{
			playCurrent();
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Handled, so no completion follows.
		return true;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
		{
			playlist.playbackState = state;
		}
	}

	public void setStartPending(boolean pending)
	{
		startPending = pending;
	}

	/**
	 * The item the player holds, which stays after a stop.
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getTitle()
	{
		return (currentItem != null) ? currentItem.title : "";
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isPreparing()
	{
		return state == PlaybackState.Preparing;
	}

	/**
	 * True while a remote or live item plays from the network rather than from the cache.
	 */
	public boolean isStreaming()
	{
		return streaming && state != PlaybackState.Stopped;
	}

	public boolean hasTrack()
	{
		return currentItem != null && state != PlaybackState.Stopped;
	}

	/**
	 * Milliseconds, or -1 until the player is prepared.
	 */
	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	public int getPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position)
	{
		if (isPrepared())
		{
			player.seekTo(position);

			Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		repeatMode = mode;
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : repeatMode;
	}

	public Playlist.PlaylistOrder getShuffleMode()
	{
		return (playlist != null) ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
	}

	private boolean isPrepared()
	{
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	private void takePlaylist(Playlist loaded)
	{
		if (startPending && loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId))
		{
			setPlaylist(loaded);
			setStartPending(false);
			play(startIndex);
		}
		else if (playlist == null)
		{
			setPlaylist(loaded);
		}
	}

	/**
	 * Plays the item at index. While paused, -1 or an index that holds the paused item resumes;
	 * otherwise -1 plays the current item, or the first one when there is none.
	 */
	private void play(int index)
	{
		if (playlist == null)
		{
			return;
		}

		if (state == PlaybackState.Paused && (index == -1 || ObjectUtils.equal(playlist.getItem(index), currentItem)))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}

		if (playlist.isValidIndex(index))
		{
			playlist.setCurrentIndex(index);
		}
		else if (playlist.getCurrentIndex() == -1)
		{
			playlist.setCurrentIndex(0);
		}
		playCurrent();
	}

	private void playCurrent()
	{
		releasePlayer();

		AudioItem item = playlist.getCurrentItem();
		if (item == null)
		{
			setState(PlaybackState.Stopped);
			return;
		}

		currentItem = item;
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));

		Intent textIntent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title);
		broadcast(textIntent);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try
		{
			if (item.isAsset())
			{
				String folder = playlist.folder;
				String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				streaming = false;
			}
			else
			{
				// A downloaded copy of a remote file plays instead of the network.
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
				streaming = item.media.isLive() || cacheMap == null || !cacheMap.isCached(item.uri);
				player.setDataSource(streaming ? item.uri : cacheMap.getFilePath(item.uri));
			}
		}
		catch (IOException e)
		{
			fail();
			return;
		}

		setState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	/**
	 * Stops, then reports the error, so the stop does not blank the message in the activity.
	 */
	private void fail()
	{
		String title = getTitle();
		stop();

		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.player_error_playing, title));
		broadcast(intent);
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.playbackState = newState;
		}

		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal());
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
