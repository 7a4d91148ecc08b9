/*
 * Tests that launch Audio598643 through a fresh AppHost and then click its controls or feed menu
 * items to it by hand. AppHost creates the bound AudioService, runs every service intent the
 * activity starts and idles the main looper, so each assertion sees the state after all that work.
 * Checks cover the views, the toasts, the SharedPreferences the modes are stored in, the service's
 * playlist and modes, and the playlist file in app storage.
 */
package com.ixdaren.taylorswiftsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;

/**
 * Jobs 1, 3 (the list's own index), 4, 5 and 9, run from the activity as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest
{
	/**
	 * JUnit builds a new instance per test, so each test gets its own host, whose constructor
	 * clears the static singletons and cache maps that would otherwise leak in from earlier tests.
	 */
	private final AppHost host = new AppHost();

	/**
	 * Only works for a row that has a bound view holder; for any other row
	 * findViewHolderForAdapterPosition gives null and this throws.
	 */
	private static String rowTitle(RecyclerView recycler, int position)
	{
		return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_title)).getText().toString();
	}

	@Test
	public void opensWithTheTrackListAndIdleControls()
	{
		Audio598643 activity = host.launch();

		assertEquals("Songs", activity.getSupportActionBar().getTitle().toString());
		assertNotNull(activity.findViewById(R.id.music_controls));
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Four rows come from the app's own track arrays when no playlist file is saved.
		assertEquals(4, recycler.getAdapter().getItemCount());
		assertEquals("First Tone", rowTitle(recycler, 0));
		assertEquals("Live Stream", ((PlaylistAdapter) recycler.getAdapter()).playlist.getItem(3).title);
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertFalse(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		// Both indicators carry a colour filter from the start, whatever their state.
		assertNotNull(((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertNotNull(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
	}

	@Test
	public void prevAndNextMoveTheListWhenThePlayerHoldsAnotherList()
	{
		Playlist.Builder other = new Playlist.Builder("another", "another");
		// The service already holds a one-track list whose id is "another" before the activity
		// starts.
		host.service(AudioService.class).setPlaylist(other.addTracks(new String[]{"x.mp3"}, null, null, null).build());
		Audio598643 activity = host.launch();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

		// The first next lands on index 0; two more reach 2, and prev brings it back to 1.
		activity.findViewById(R.id.next).performClick();
		assertEquals(0, adapter.playlist.getCurrentIndex());
		activity.findViewById(R.id.next).performClick();
		activity.findViewById(R.id.next).performClick();
		activity.findViewById(R.id.prev).performClick();
		assertEquals(1, adapter.playlist.getCurrentIndex());
		// The buttons only move the activity's list; the player keeps the list it held.
		assertEquals("another", host.service(AudioService.class).getPlaylist().id);
	}

	@Test
	public void shuffleAndRepeatSwitchStoreAndReachThePlayer()
	{
		Audio598643 activity = host.launch();
		AudioService service = host.service(AudioService.class);
		ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
		View repeat = activity.findViewById(R.id.indicator_repeat);
		// The preferences file that the activity stores both modes in, read back directly.
		android.content.SharedPreferences prefs = activity.getSharedPreferences("com.ixdaren.taylorswiftsongs.AudioActivity", Context.MODE_PRIVATE);

		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getShuffleMode());
		// The list on screen and the player share one shuffle order, so both show tracks in the
		// same order.
		assertEquals(service.getPlaylist().shuffleOrder, ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.shuffleOrder);
		// The menu item sets the mode directly, and the next click on the indicator turns shuffle
		// on again from there.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		shuffle.performClick();
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		shuffle.performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

		// Each click on the repeat indicator moves one step through ONE_TRACK, ALL_TRACKS and OFF,
		// and stores and applies the new mode.
		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < 3; i++)
		{
			repeat.performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
			assertEquals(modes[i], service.getRepeatMode());
		}
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void loadsTheSavedPlaylistSavesItBackAndRefreshesFromTheArrays() throws Exception
	{
		// Under this id the two-track file is what the activity loads in place of its four default
		// tracks, as the count of 2 below shows.
		Playlist.Builder builder = new Playlist.Builder("Audio598643/playlist_1039016_802633_598643", null);
		Playlist saved = builder.addTracks(new String[]{"track2.mp3", "track1.mp3"}, new String[]{"B", "A"}, null, null).build();
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio598643_playlist.json", Context.MODE_PRIVATE)))
		{
			new Playlist.PlaylistFile(saved).write(out);
		}
		// Loading saves the list back, so the file's timestamp must be no earlier than this
		// moment.
		long before = System.currentTimeMillis();

		Audio598643 activity = host.launch();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		assertEquals(2, recycler.getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio598643_PlaylistManager.readStoredStatus(activity));
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(activity, "Audio598643_playlist.json");
		assertTrue(file.timestamp >= before);
		// The refresh item is offered only when a saved list was loaded.
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));

		// Refresh rebuilds the list from the app's arrays, so all four default tracks return, and
		// the file is rewritten with them.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.run();
		assertEquals(4, recycler.getAdapter().getItemCount());
		Playlist.PlaylistFile expanded = new Playlist.PlaylistFile();
		expanded.load(activity, "Audio598643_playlist.json");
		assertEquals(4, new Playlist(expanded, activity).size());
	}

	@Test
	public void aRowsContextMenuSharesItsTrack()
	{
		Audio598643 activity = host.launch();
		// Group 4 is the share action; with item id 1 it shares the second row, "Second Tone".
		RoboMenuItem share = new RoboMenuItem(1);
		share.setGroupId(4);
		activity.onContextItemSelected(share);

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("Listening to Second Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withoutASavedPlaylistTheRefreshItemIsGone()
	{
		Audio598643 activity = host.launch();
		// A first launch has no saved file, so the menu has no refresh item.
		assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
	}
}
