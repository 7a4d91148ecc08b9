/*
 * Checks how Playlist moves through its tracks under each repeat mode and order, and how the
 * playlist manager service handles its LOAD, EXPAND and CANCEL actions. Before each test a local
 * broadcast receiver starts collecting the manager's replies, and lastReply reads the newest one.
 * Playlists are saved as list.json in app-private storage. Some files are written from a
 * PlaylistFile's JSON with the timestamp replaced, so the staleness check can be tested.
 */
package com.ixdaren.taylorswiftsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist's order and repeat rules, and the playlist manager's load, expand, cancel and error
 * paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Action and broadcast names start with PREFIX, and extra keys start with EXTRA. Both must
	 * match the manager's strings character for character, or no intent is routed and no reply is
	 * received.
	 */
	private static final String PREFIX = "com.examplestudio.taylorswiftsongs.Audio598643.PlaylistManager.";

	private static final String EXTRA = "com.examplestudio.taylorswiftsongs.PlaylistManager.extra.";

	private final AppHost host = new AppHost();

	private final List<Intent> replies = new ArrayList<>();

	@Before
	public void listen()
	{
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"})
		{
			filter.addAction(PREFIX + "broadcast." + action);
		}
		// An intent's categories must all appear in the filter, so adding the default category
		// lets replies that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				replies.add(intent);
			}
		}, filter);
	}

	/**
	 * Every entry uses the same file and passes null titles, descriptions and types, so only the
	 * size, the repeat mode and the order affect the tests.
	 */
	private static Playlist playlist(int size, Playlist.RepeatMode repeat, Playlist.PlaylistOrder order)
	{
		Playlist.Builder builder = new Playlist.Builder("list", "list");
		builder.repeatMode = repeat;
		builder.order = order;
		String[] files = new String[size];
		Arrays.fill(files, "t.mp3");
		return builder.addTracks(files, null, null, null).build();
	}

	private Intent load(String fileName, long maxAge)
	{
		Intent intent = new Intent(PREFIX + "action.LOAD", null, host.app, Audio598643_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", fileName);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	private Intent lastReply()
	{
		// Idles first so pending broadcasts are delivered; a second call with nothing new returns
		// the same reply again.
		host.idle();
		return replies.get(replies.size() - 1);
	}

	private void writeFile(String text) throws Exception
	{
		try (FileOutputStream out = host.app.openFileOutput("list.json", Context.MODE_PRIVATE))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void advanceAndPreviousFollowRepeatModeAndOrder()
	{
		Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.PlaylistOrder.SEQUENTIAL);
		off.setCurrentIndex(2);
		// With repeat off, completing the last track returns false and leaves the index at 2.
		assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, off.getCurrentIndex());
		off.setCurrentIndex(0);
		// With repeat off, moving back from index 0 also fails, but a manual advance still moves
		// forward to 1.
		assertFalse(off.previous());
		assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, off.getCurrentIndex());

		Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.PlaylistOrder.SEQUENTIAL);
		one.setCurrentIndex(1);
		// ONE_TRACK repeats the current index only when the track completed; a MANUAL advance
		// still moves from 1 to 2.
		assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, one.getCurrentIndex());

		Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistOrder.SEQUENTIAL);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: forward from 2 to 0, then back from 0 to 2.
		assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());

		Playlist shuffled = playlist(5, Playlist.RepeatMode.OFF, Playlist.PlaylistOrder.SHUFFLE);
		// In shuffle order, navigation follows shuffleOrder rather than indices: from its first
		// entry, four advances reach positions 1 to 4, a fifth fails with repeat off, and previous
		// returns to position 3.
		shuffled.setCurrentIndex(shuffled.shuffleOrder.get(0));
		for (int position = 1; position < 5; position++)
		{
			assertTrue(shuffled.advance(Playlist.AdvanceReason.MANUAL));
			assertEquals(shuffled.shuffleOrder.get(position).intValue(), shuffled.getCurrentIndex());
		}
		assertFalse(shuffled.advance(Playlist.AdvanceReason.MANUAL));
		assertTrue(shuffled.previous());
		assertEquals(shuffled.shuffleOrder.get(3).intValue(), shuffled.getCurrentIndex());
	}

	@Test
	public void anExpandHandsTheBuiltPlaylistToThePlayer()
	{
		AudioService player = host.service(AudioService.class);
		// EXPAND fills the loaded playlist from the four resource arrays and hands the result to
		// the player, which then holds four tracks.
		Audio598643_PlaylistManager.setLoadedPlaylist(new Playlist.Builder("list", "list").build());
		Intent expand = new Intent(PREFIX + "action.EXPAND", null, host.app, Audio598643_PlaylistManager.class);
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio598643_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio598643_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio598643_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio598643_track_types);
		host.dispatch(expand);
		host.idle();

		assertEquals(4, player.getPlaylist().size());
	}

	@Test
	public void aStaleFileIsNotLoadedUnlessTheMaxAgeIsZero() throws Exception
	{
		Playlist saved = playlist(2, Playlist.RepeatMode.OFF, Playlist.PlaylistOrder.SEQUENTIAL);
		// The timestamp is set two days back, so a one-day maximum age gives STALE, while a
		// maximum age of 0 skips the age check and loads both tracks.
		writeFile(new Playlist.PlaylistFile(saved).json.put("timestamp", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS).toString());

		host.dispatch(load("list.json", DateUtils.DAY_IN_MILLIS));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastReply().getAction());
		assertEquals("STALE", lastReply().getStringExtra(EXTRA + "STATUS"));

		host.dispatch(load("list.json", 0L));
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", lastReply().getAction());
		assertEquals(2, Audio598643_PlaylistManager.getLoadedPlaylist().size());
	}

	@Test
	public void unreadableMissingOrUnnamedFilesAreNotLoaded() throws Exception
	{
		// Text that does not parse gives PLAYLIST_NOT_LOADED, a missing file gives the NOT_FOUND
		// status, and an empty name gives an ERROR broadcast with ERROR_LOADING.
		writeFile("not a playlist");
		host.dispatch(load("list.json", 0L));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastReply().getAction());

		host.dispatch(load("missing.json", 0L));
		assertEquals("NOT_FOUND", lastReply().getStringExtra(EXTRA + "STATUS"));

		host.dispatch(load("", 0L));
		assertEquals(PREFIX + "broadcast.ERROR", lastReply().getAction());
		assertEquals("ERROR_LOADING", lastReply().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aCancelStopsTheLoad() throws Exception
	{
		writeFile(new Playlist.PlaylistFile(playlist(1, Playlist.RepeatMode.OFF, Playlist.PlaylistOrder.SEQUENTIAL)).json
				.put("timestamp", System.currentTimeMillis()).toString());
		// The service is built directly so that CANCEL reaches onStartCommand on this same
		// instance before onHandleIntent runs the load, which then reports CANCELLED_LOADING.
		Audio598643_PlaylistManager manager = Robolectric.buildService(Audio598643_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(load("list.json", 0L));

		assertEquals(PREFIX + "broadcast.ERROR", lastReply().getAction());
		assertEquals("CANCELLED_LOADING", lastReply().getStringExtra(EXTRA + "STATUS"));
	}
}
