/*
 * Drives the activity through a row's "track info" context-menu action under Robolectric and
 * checks the dialog it ends with. Each test launches the activity through the host, picks the item
 * with askInfo, and then reads the info dialog's views through text. Metadata for asset and remote
 * tracks is registered with the shadow media retriever before asking. For the live row, a local
 * StreamServer supplies the status figures. Held or failing tasks cover cancellation and lookups
 * that return nothing, and the final test calls the status-page parser directly.
 */
package com.ixdaren.taylorswiftsongs;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixdaren.taylorswiftsongs.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Job 7: a row's context menu "track info", from the activity as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Served by StreamServer's /remote/ context from its folder, on the port the live test starts
	 * it on.
	 */
	private static final String REMOTE = "http://localhost:8765/remote/track3.mp3";

	private static final String LIVE = "http://localhost:8765/live";

	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh host.
	 */
	private final AppHost host = new AppHost();

	private Audio598643 activity;

	/** Picks "track info" for a row; answers the progress dialog. */
	private Dialog askInfo(int position)
	{
		// The item's id is the row position; the group id selects the track-info action.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		return ShadowDialog.getLatestDialog();
	}

	private Dialog infoDialog() throws InterruptedException
	{
		// Waits until the latest dialog has a title view, which means the info dialog has taken
		// the progress dialog's place.
		host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = dialog.findViewById(id);
		// A view that is not visible reads as null, so assertNull checks that a line is hidden,
		// not that it is empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetAndRemoteTracksShowTheirMetadata() throws Exception
	{
		activity = host.launch();
		AssetFileDescriptor asset = activity.getAssets().openFd("audio/track1.mp3");
		long offset = asset.getStartOffset();
		asset.close();
		// Every file descriptor becomes "asset@" plus its start offset, so the key built from the
		// asset's real offset matches whatever descriptor reaches the retriever.
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		DataSource assetSource = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_TITLE, "Tone One");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_ARTIST, "The Testers");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_ALBUM, "Tones");
		// The remote track's metadata is keyed by its URL with an empty header map.
		DataSource remoteSource = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remoteSource, METADATA_KEY_YEAR, "2024");

		assertTrue(askInfo(0).isShowing());
		Dialog dialog = infoDialog();
		assertEquals("Tone One", text(dialog, R.id.title_text));
		assertEquals("The Testers", text(dialog, R.id.artist_text));
		assertEquals("Tones", text(dialog, R.id.album_text));
		assertNull(text(dialog, R.id.year_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.year_line).getVisibility());
		assertNull(text(dialog, R.id.shoutcast_text));
		assertEquals("A short tone made for the app.", text(dialog, R.id.description_text));
		// By now dialog 3, the progress dialog, has been removed.
		assertNull(shadowOf(activity).getDialogById(3));
		dialog.dismiss();
		// Robolectric prepares a managed dialog only when it creates it, a device on every
		// showDialog: forget it so that it is prepared again.
		activity.removeDialog(Audio598643.DIALOG_AUDIO_TRACK_INFO);

		// No title in the file: the playlist's title stands in.
		askInfo(2);
		dialog = infoDialog();
		assertEquals("Remote Tone", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.album_text));
		assertEquals("2024", text(dialog, R.id.year_text));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.year_heading).getVisibility());
		assertEquals("A tone fetched from the stream server.", text(dialog, R.id.description_text));
	}

	@Test
	public void liveStreamShowsTheStatusOfItsServer() throws Exception
	{
		// One listener is connected and has received bytes before the lookup, so the status page
		// reads "1,1,1,32,1,128,Silence": one current, one peak, max 32, one unique and 128 kbps.
		StreamServer server = StreamServer.start(8765);
		HttpURLConnection listener = (HttpURLConnection) new URL(LIVE).openConnection();
		try
		{
			InputStream stream = listener.getInputStream();
			assertTrue(stream.read(new byte[1000]) > 0);
			activity = host.launch();

			askInfo(3);
			Dialog dialog = infoDialog();
			// The expected text joins its lines with the platform separator, so the assertions
			// hold on any host.
			String nl = System.getProperty("line.separator");
			assertEquals("Live Stream" + nl + nl + "Stub Stream Server", text(dialog, R.id.title_text));
			assertEquals("Stream is online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1" + nl
					+ "Max listeners: 32" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
			assertNull(text(dialog, R.id.artist_text));
			assertEquals("The stream server's live channel.", text(dialog, R.id.description_text));
		}
		finally
		{
			listener.disconnect();
			// Stopped in finally so that the port is free even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void liveStreamThatGaveNothingIsNotAskedAgain() throws Exception
	{
		// No server runs: the lookup gives nothing.
		activity = host.launch();
		askInfo(3);
		Dialog dialog = infoDialog();
		assertEquals("Live Stream", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		// The failed live URL is remembered in lastBadHtml.
		assertEquals(LIVE, activity.lastBadHtml);
		dialog.dismiss();

		// A second ask starts no task; after idling, the same dialog object is showing again.
		askInfo(3);
		assertNull(activity.pendingTask);
		host.idle();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void missingAssetOnlyClosesTheProgressDialog()
	{
		activity = host.launch();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		((PlaylistAdapter) recycler.getAdapter()).playlist.folder = "nowhere";

		askInfo(0);
		host.idle();
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(activity).getDialogById(3));
		// Dialog 3 was the last one shown, so no info dialog followed it.
		assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
		assertNull(activity.pendingTask);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask()
	{
		// The task is held back, so that the cancel comes first.
		List<Runnable> held = new ArrayList<>();
		// Submitted tasks are collected instead of run, so the progress dialog can be cancelled
		// before the work starts.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		activity = host.launch();

		Dialog progress = askInfo(2);
		PlaylistFetchTask task = activity.pendingTask;
		progress.cancel();
		host.idle();
		assertTrue(task.isCancelled());
		assertNull(activity.pendingTask);
		assertNull(activity.pendingItem);

		assertNull(shadowOf(activity).getDialogById(3));
		// Running the held work after the cancel brings no new dialog: the last one shown is still
		// dialog 3.
		held.forEach(Runnable::run);
		host.idle();
		assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
	}

	@Test
	public void statusPageIsReadByItsFieldsAndAnythingElseIsEmpty()
	{
		// The fields are read in order as current, online, peak, max, unique and bitrate: 3, 1, 7,
		// 50, 5, 96. The title may contain commas, and the second argument becomes the server
		// name.
		TrackInfo info = NowPlayingLookupTask.parseStatusPage(
				"<html><body>3,1,7,50,5,96,Song, with a comma</body></html>", "Radio");
		assertEquals("Radio", info.getServerName());
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(7, info.peakListeners);
		assertEquals(50, info.maxListeners);
		assertEquals(5, info.uniqueListeners);
		assertEquals(96, info.bitrate);
		// A null server name yields "".
		assertEquals("", NowPlayingLookupTask.parseStatusPage("0,0,0,0,0,0,", null).getServerName());

		// Pages that do not parse, either with no figures or with a non-numeric field such as
		// "seven", return the shared empty instance itself, which assertSame checks.
		assertSame(TrackInfo.empty(), NowPlayingLookupTask.parseStatusPage("<html><body>404 Not Found</body></html>", "Radio"));
		assertSame(TrackInfo.empty(), NowPlayingLookupTask.parseStatusPage("3,1,seven,50,5,96,Song", "Radio"));
	}
}
