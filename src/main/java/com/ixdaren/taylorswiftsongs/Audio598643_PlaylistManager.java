/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. Every phase change goes through setStatus, which
 * also stores the status in shared preferences, so the static isLoading, isExpanding and isSaving
 * queries can read it from other components. The last loaded or expanded playlist is kept in a
 * static field, and EXPAND and SAVE work on that playlist, so a LOAD or a setLoadedPlaylist call
 * must come first. CANCEL is handled in onStartCommand on the main thread, where it sets volatile
 * flags that the worker checks after each step.
 */
package com.ixdaren.taylorswiftsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio598643_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because they are written on the worker thread and read or changed
	 * by onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile boolean cancelled;
	private volatile Playlist.Builder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This field is static, so it outlives any single service instance for as long as the process
	 * lives.
	 */
	private static Playlist loadedPlaylist;

	public Audio598643_PlaylistManager() {
		super("Audio598643_PlaylistManager");
	}
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * loaded.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		final Intent intent = new Intent("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.action.LOAD", null, context, Audio598643_PlaylistManager.class);
		intent.putExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	/**
	 * Returns null for a stale, missing, unreadable, failed or cancelled file. Status is set only
	 * for stale, missing and read-error cases; a failed or cancelled load keeps the status the
	 * caller set. The file is kept in a field so that a cancel can mark it while it loads.
	 */
	private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		if ((playlistFile = new Playlist.PlaylistFile()) != null) {
			try {
				// The clock is read before loading, so the file's age is measured from when the
				// load began.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, playlistFileName);
				if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
					// A negative difference (a timestamp in the future) is also treated as stale.
					// Example: with a max age of one day, a file written 25 hours ago is stale.
					final long difference = now - playlistFile.timestamp;
					// a maximum age of 0 or less disables the staleness check
					if (maxAgeMillisecs > 0 && (difference < 0 || difference > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told about the new playlist before onHandleIntent
					// broadcasts it.
					AudioService.playlistLoaded(playlist);
				}
			} catch (final FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Returns whatever setStatus last committed, so it reflects the latest phase even after the
	 * service has stopped; with nothing stored, the result is UNKNOWN.
	 */
	static PlaylistStatus readStoredStatus(final ContextWrapper contextWrapper) {
		final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager", Context.MODE_PRIVATE);
		return preferences != null && preferences.contains("STATUS")
			? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
			: PlaylistStatus.UNKNOWN;
	}
	public static String getActionPrefix() {
		return "com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.";
	}
	/**
	 * Supplies the playlist that a later EXPAND or SAVE intent works on.
	 */
	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Audio598643_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	/**
	 * Saves only when there is a playlist and a non-empty file name; every other outcome,
	 * including a write error, ends in ERROR_SAVING and an error broadcast. The inner catch marks
	 * the file FAILED and rethrows, so the outer catch reaches that error path.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistToSaveFileName) {
		if (playlist != null && playlistToSaveFileName != null && !"".equals(playlistToSaveFileName)) {
			setStatus(PlaylistStatus.SAVING);
			if ((playlistFile = new Playlist.PlaylistFile(playlist)) == null)
				return;
			try {
				playlistFile.state = Playlist.PlaylistFile.FileState.RUNNING;
				DataOutputStream outputStream = null;
				try {
					outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistToSaveFileName, Context.MODE_PRIVATE)));
					playlistFile.write(outputStream);
					playlistFile.state = Playlist.PlaylistFile.FileState.FINISHED;
				} catch (final IOException ioe) {
					playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
					throw ioe;
				} finally {
					// Flush runs before close, and close sits in its own finally so the stream
					// closes even if flushing throws; such an exception also reaches the outer
					// catch.
					if (outputStream != null) {
						try {
							outputStream.flush();
						} finally {
							outputStream.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntentToSend = new Intent();
				broadcastIntentToSend.setAction("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntentToSend.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntentToSend.putExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.FILENAME", playlistToSaveFileName);
				broadcastManager.sendBroadcast(broadcastIntentToSend);
				// Returning here skips the error reporting that follows the try.
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistToSaveFileName, null);
	}
	/**
	 * commit writes synchronously, so a readStoredStatus call right after this already sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * The broadcast carries the current status, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(final String playlistFileName, final String playlistId) {
		final Intent broadcastIntentToSend = new Intent();
		broadcastIntentToSend.setAction("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.broadcast.ERROR");
		broadcastIntentToSend.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntentToSend.putExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null)
			broadcastIntentToSend.putExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.FILENAME", playlistFileName);
		if (playlistId != null)
			broadcastIntentToSend.putExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntentToSend);
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * A save in progress is left to finish, while an unfinished load is marked CANCELLED and an
	 * unfinished expansion is cancelled.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING
			&& playlistFile != null && (
				playlistFile.state == Playlist.PlaylistFile.FileState.NEW
				|| playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING))
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if (playlistExpander != null && (
			playlistExpander.state == Playlist.Builder.BuilderState.NEW
			|| playlistExpander.state == Playlist.Builder.BuilderState.RUNNING))
			playlistExpander.cancel();
		super.onDestroy();
	}
	@Override protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if ("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistToLoadFileName = intent.getStringExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.FILENAME");
			// One day applies only when the extra is absent.
			final long playlistMaxAgeMillisecs = intent.getLongExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (playlistToLoadFileName == null || "".equals(playlistToLoadFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistToLoadFileName, null);
			} else {
				// After loading, a cancel from the shared flag, the file or the expander takes
				// precedence over any result.
				final Playlist playlistToLoad = loadPlaylist(playlistToLoadFileName, playlistMaxAgeMillisecs);
				if (cancelled
					|| ((playlistFile != null) && playlistFile.isCancelled())
					|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistToLoadFileName, null);
				} else {
					// The static playlist is replaced only on success; any other result leaves the
					// previous one and is reported as NOT_LOADED with whatever status loadPlaylist
					// left.
					if (playlistToLoad != null) {
						final Intent broadcastIntentToSend = new Intent();
						broadcastIntentToSend.setAction("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntentToSend.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlistToLoad;
						broadcastIntentToSend.putExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.FILENAME", playlistToLoadFileName);
						broadcastIntentToSend.putExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.PLAYLIST_ID", playlistToLoad.id);
						broadcastManager.sendBroadcast(broadcastIntentToSend);
					} else {
						final Intent broadcastIntentToSend = new Intent();
						broadcastIntentToSend.setAction("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntentToSend.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntentToSend.putExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.STATUS", status.name());
						broadcastIntentToSend.putExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.FILENAME", playlistToLoadFileName);
						broadcastManager.sendBroadcast(broadcastIntentToSend);
					}
				}
			}
		} else if ("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy, so a setLoadedPlaylist call during expansion cannot change which
			// playlist is used.
			final Playlist loadedPlaylistToExpand = loadedPlaylist;
			if (loadedPlaylistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				final String loadedPlaylistToExpandId = loadedPlaylistToExpand.id;
				final int filesResId = intent.getIntExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String playlistToExpandFileName = intent.getStringExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.FILENAME");
				// A null file name passes this check, and savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean playlistExpanderSaveTrigger = !("".equals(playlistToExpandFileName))
					&& intent.getBooleanExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistToExpandId);
				} else {
					if (loadedPlaylistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.Builder(loadedPlaylistToExpand.id, loadedPlaylistToExpand.name);
							if (playlistExpander != null) {
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the loaded playlist's id, name,
								// metadata, flags, settings and extras, and takes its tracks from
								// the four string-array resources named in the extras.
								playlistExpander.metadata	= loadedPlaylistToExpand.metadata;
								playlistExpander.flags		= loadedPlaylistToExpand.flags;
								playlistExpander.settings	= loadedPlaylistToExpand.settings;
								playlistExpander.extras		= loadedPlaylistToExpand.extras;
								expandedPlaylist = playlistExpander
									.addTracks(fileNames, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
				}
				// Checked even after building finished, since a cancel may have arrived during
				// addTracks or build.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistToExpandId);
				} else {
					// The expanded playlist replaces the loaded one before any save, so a later
					// SAVE writes the expanded version.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(expandedPlaylist);
						final Intent broadcastIntentToSend = new Intent();
						broadcastIntentToSend.setAction("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntentToSend.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						broadcastIntentToSend.putExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntentToSend);
						if (playlistExpanderSaveTrigger)
							savePlaylist(expandedPlaylist, playlistToExpandFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistToExpandId);
					}
				}
			}
		} else if ("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again and reports its own outcome; with no loaded playlist
			// it ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra("com.examplestudio.taylorswiftsongs.PlaylistManager.extra.FILENAME"));
		} else if ("com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.action.CANCEL".equals(action))
			return;
	}
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// cancelling is handled here because the worker thread may be busy with another intent
		if (intent == null || !"com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			return super.onStartCommand(intent, flags, startId);
		// The flag and states are set before stopSelf, so the running intent sees the cancel at
		// its next check; the CANCEL intent is still passed on to the queue, where onHandleIntent
		// does nothing with it.
		cancelled = true;
		if (playlistFile != null)
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if (playlistExpander != null)
			playlistExpander.cancel();
		stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}
}
