/*
 * Drives the audio player through the launched activity and through intents sent to the player
 * service, then checks the service's state and the views it updates. The fields initialise in
 * declaration order, so the host exists before the service and the activity are taken from it.
 * Each helper performs one action and then calls host.run(), so the work that action starts has
 * run before the test asserts anything. The tests cover row taps, the transport controls, sharing,
 * what happens when a track completes under each repeat mode, player errors, and a play request
 * that must load its playlist before it can start.
 */
package com.ixdaren.taylorswiftsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Jobs 2, 3 and 6 through the activity, then the player's rules: completion by repeat mode,
 * errors, and the start that waits for its playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private final AppHost host = new AppHost();

	/**
	 * The tests act through the activity but read playback state from this instance, so it must be
	 * the instance the activity drives.
	 */
	private final AudioService service = host.service(AudioService.class);

	private final Audio598643 activity = host.launch();

	private String text(int id)
	{
		// The cast throws if the id names a view that is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		host.run();
	}

	private void play(int position)
	{
		// Calls the activity's item handler directly instead of going through the RecyclerView,
		// which reaches the same play path with less setup.
		activity.onItemClick(position);
		host.run();
	}

	private void menu(int id)
	{
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		host.run();
	}

	@Test
	public void tappingARowPlaysItsTrack()
	{
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Adapter position 1 is the second row, so the checks that follow expect track2.mp3, the
		// title "Second Tone" and a total of 0:05.
		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.run();

		assertTrue(service.isPlaying());
		assertEquals("track2.mp3", service.getCurrentItem().uri);
		assertEquals("Second Tone", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		// After 2000 ms of simulated time the elapsed label must read 0:02, which shows that
		// progress keeps updating during playback and not only when playback starts.
		host.idleFor(2000);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void controlsPauseResumeSkipSeekAndStop()
	{
		play(0);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("track1.mp3", service.getCurrentItem().uri);
		// While paused, a tap on another row plays that row; a tap on the paused row resumes it.
		click(R.id.pause);
		// Row 2 differs from the paused row, so the tap starts row 2 instead of resuming the old
		// track.
		play(2);
		assertEquals("Remote Tone", text(R.id.track_title));
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		host.idleFor(2000);
		click(R.id.pause);
		play(2);
		assertTrue(service.isPlaying());
		// Here the tap is on the paused row, so playback resumes: the position keeps the 2000 ms
		// played before the pause instead of restarting at zero.
		assertTrue(service.getPosition() >= 2000);
		play(0);

		click(R.id.next);
		assertEquals("Second Tone", service.getTitle());
		click(R.id.prev);
		assertEquals("First Tone", service.getTitle());

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// With fromUser true the listener treats the change as a user seek to 4000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		host.idle();
		assertEquals(4000, service.getPosition());
		assertEquals("0:04", text(R.id.time_current));
		// The rest of the track plays out and the next one starts.
		host.idleFor(1000);
		host.idle();
		assertTrue(service.isPlaying());
		assertEquals("Second Tone", text(R.id.track_title));

		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		// A stopped player reports position -1, and the title label is cleared.
		assertEquals(-1, service.getPosition());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shareNamesThePlayingTrack()
	{
		play(2);
		menu(R.id.share);

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		// The shared text is "Listening to", the title, and the track's full stream URL; row 2 is
		// the remote track.
		assertEquals("Listening to Remote Tone http://localhost:8765/remote/track3.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aFinishedTrackMovesOnByRepeatMode()
	{
		// Under single repeat, a finished track plays again, so after TRACK_MILLIS the same uri is
		// still current and still playing.
		menu(R.id.repeat_mode_single);
		play(1);
		host.idleFor(AppHost.TRACK_MILLIS);
		assertEquals("track2.mp3", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());

		menu(R.id.repeat_mode_all);
		// Row 3 is the last row; under repeat-all its completion wraps to the first track.
		play(3);
		host.idleFor(AppHost.TRACK_MILLIS);
		assertEquals("track1.mp3", service.getCurrentItem().uri);

		// With repeat off, completing the last row stops playback, and the index stays on that
		// row.
		menu(R.id.repeat_mode_off);
		play(3);
		host.idleFor(AppHost.TRACK_MILLIS);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(3, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void playerErrorsStopAndReportTheTrack() throws Exception
	{
		// The MediaInfo has a duration of TRACK_MILLIS and no preparation delay; the error is
		// scheduled 1000 ms into playback, which is why the test idles exactly that long.
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
		failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/remote/track3.mp3"), failing);
		play(2);
		host.idleFor(1000);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals("Unable to play Remote Tone", text(R.id.track_title));

		// Here setDataSource itself throws, so the player fails as soon as the row is played,
		// without any idle time.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/live"), new IOException());
		play(3);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals("Unable to play Live Stream", text(R.id.track_title));
	}

	@Test
	public void aPlayForAnAbsentPlaylistLoadsItFirst() throws Exception
	{
		// The saved list holds the tracks in reverse order, so track index 1 refers to track1.mp3.
		Playlist saved = new Playlist.Builder("saved", "saved").addTracks(new String[]{"track2.mp3", "track1.mp3"}, new String[]{"B", "A"}, null, null).build();
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("saved.json", Context.MODE_PRIVATE)))
		{
			new Playlist.PlaylistFile(saved).write(out);
		}
		Intent load = Audio598643_PlaylistManager.createLoadIntent(host.app, "saved.json");
		Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
		play.putExtra("com.ixdaren.taylorswiftsongs.extra.TRACK_INDEX", 1);
		play.putExtra("com.ixdaren.taylorswiftsongs.extra.PLAYLIST_ID", "saved");
		// Because the player has no playlist with the id "saved", it must fire this load intent,
		// take the list that loads, and only then play index 1.
		play.putExtra("com.ixdaren.taylorswiftsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));

		host.app.startService(play);
		host.run();

		assertEquals("saved", service.getPlaylist().id);
		assertEquals("track1.mp3", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}
}
