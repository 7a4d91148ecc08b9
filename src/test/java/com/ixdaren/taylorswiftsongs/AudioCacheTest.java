/*
 * Drive the offline cache through the launched activity's row context menu, whose entries are
 * looked up by group: 11 downloads and plays, 12 downloads, 13 cancels and 19 deletes. The remote
 * track is served on port 8765, either by StreamServer or by an HttpServer set up inside a test,
 * and AppHost runs the intents that the menu and the cache service start. The static map registry
 * is cleared before and after each test. Results are checked on the running AudioCacheService, on
 * the files on disk, and on the map file read back through AudioCacheLoader.
 */
package com.ixdaren.taylorswiftsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixdaren.taylorswiftsongs.CacheItem.ItemStatus;
import com.ixdaren.taylorswiftsongs.stubs.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Job 10, the offline cache: download, download and play, cancel and delete from a row's context
 * menu of the activity as the launcher starts it, then the cache's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * The remote row's URI; every test that downloads it must have a server listening on port
	 * 8765.
	 */
	private static final String REMOTE = "http://localhost:8765/remote/track3.mp3";

	/**
	 * The map file the service keeps current; OLD_CACHE is an older file name whose entries are
	 * merged into it on launch.
	 */
	private static final String CACHE = "audio_cache.dat";

	private static final String OLD_CACHE = "Audio598643_cache.dat";

	private final AppHost host = new AppHost();

	private Audio598643 activity;

	/**
	 * Set by launch and used by entry to build that row's context menu.
	 */
	private int remoteRow;

	/**
	 * Runs both before and after each test.
	 */
	@Before
	@After
	public void clearRegistry()
	{
		// The registry is static, so maps of earlier tests would stand in for this test's files.
		AudioCacheService.putCacheMap(CACHE, null);
		AudioCacheService.putCacheMap(OLD_CACHE, null);
		// The cache directory is on external storage, which a device has mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * AppHost keeps one instance per service class, so every call in a test reaches the same
	 * service.
	 */
	private AudioCacheService cache()
	{
		return host.service(AudioCacheService.class);
	}

	/**
	 * Finds the row by URI rather than by a fixed position; if no row matches, remoteRow stays 0.
	 */
	private void launch()
	{
		activity = host.launch();
		Playlist playlist = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
		for (int i = 0; i < playlist.size(); i++)
		{
			if (REMOTE.equals(playlist.getItemUri(i))) remoteRow = i;
		}
	}

	/** The remote row's context-menu entry of a group, or null when the menu does not offer it. */
	private MenuItem entry(int group)
	{
		// Builds a new menu on each call, so its entries reflect the cache state at that moment,
		// and returns the first entry of the group.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateItemContextMenu(menu, remoteRow);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	private void pick(int group)
	{
		MenuItem item = entry(group);
		assertNotNull("menu group " + group, item);
		activity.onContextItemSelected(item);
	}

	private File cachedFile()
	{
		// The path the service reports for the URI, whether or not a file exists there.
		return new File(cache().getFilePath(REMOTE));
	}

	private static File cacheDirectoryFile()
	{
		// The expected location: the app's files directory on external storage, in audio_cache,
		// under the track's own file name.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixdaren.taylorswiftsongs/files/audio_cache/track3.mp3");
	}

	/** Reads a map file back as AudioCacheService would find it. */
	private AudioCacheMap loadBack(String fileName)
	{
		// Dropping the registry entry first makes the loader read the file instead of keeping the
		// map already in memory.
		AudioCacheService.putCacheMap(fileName, null);
		// dispatch runs the loader's onHandleIntent directly, so the registry holds its result on
		// the next line.
		host.dispatch(new Intent(host.app, AudioCacheLoader.class).putExtra("com.example.taylorswiftsongs.extra.FILENAME", fileName));
		return AudioCacheService.getCacheMap(fileName);
	}

	/** Launches the activity and downloads the remote track from the stub server with the row's Download. */
	private void downloadRemoteTrack() throws IOException
	{
		StreamServer server = StreamServer.start(8765);
		try
		{
			launch();
			// Delete is not offered while the track is not cached.
			assertNull(entry(19));
			pick(12);
			// The server is stopped only after run returns, so the whole download has finished
			// against it.
			host.run();
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void downloadCachesTheTrackAndSavesTheMap() throws Exception
	{
		downloadRemoteTrack();

		assertTrue(cache().isCached(REMOTE));
		assertEquals(ItemStatus.DOWNLOADED, cache().getItem(REMOTE).status);
		assertEquals(cacheDirectoryFile(), cachedFile());
		// The cached bytes equal the file the stub server serves.
		assertArrayEquals(Files.readAllBytes(new File(StreamServer.DEFAULT_FOLDER, "track3.mp3").toPath()), Files.readAllBytes(cachedFile().toPath()));
		AudioCacheMap saved = loadBack(CACHE);
		assertTrue(saved.isCached(REMOTE));
		assertEquals(ItemStatus.DOWNLOADED, saved.getStatus(REMOTE));
		// The map keeps only the file name, not the full path.
		assertEquals("track3.mp3", saved.getItem(REMOTE).fileName);
		// Asking again for the track on disk answers at once and leaves no download notification up.
		assertTrue(cache().downloadIfAbsent(REMOTE));
		assertTrue(shadowOf(cache()).isForegroundStopped());
	}

	@Test
	public void aLoadWaitsForTheSaveOfItsFileAndThenMakesItCurrent()
	{
		AudioCacheService service = cache();
		service.saveCache(CACHE);
		service.onStartCommand(new Intent("com.example.taylorswiftsongs.AudioCache.action.LOAD_CACHE").putExtra("com.example.taylorswiftsongs.extra.FILENAME", CACHE), 0, 1);
		// Only the saver is started; the loader follows its reply.
		Intent save = shadowOf(host.app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertNull(shadowOf(host.app).getNextStartedService());
		// Running the saver by hand lets run pick up the loader that the saver's reply starts.
		host.dispatch(save);
		host.run();

		assertEquals(CACHE, service.currentFileName);
		// The service uses the registry's own map instance, not a copy.
		assertSame(AudioCacheService.getCacheMap(CACHE), service.cacheMap);
	}

	@Test
	public void downloadAndPlayPlaysTheTrackWhenDownloaded() throws Exception
	{
		StreamServer server = StreamServer.start(8765);
		try
		{
			launch();
			AudioService player = host.service(AudioService.class);
			assertFalse(player.isPlaying());
			pick(11);
			host.run();
			// Lets time pass on the main looper so that playback can start.
			host.idleFor(100);

			assertTrue(cache().isCached(REMOTE));
			// Only the autoplay PendingIntent asks the player to play.
			assertTrue(player.isPlaying());
			assertEquals(REMOTE, player.getCurrentItem().uri);
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void cancelStopsARunningDownloadAndDropsThePartialFile() throws Exception
	{
		// Sends one chunk, waits until the cancel is in, then 64 MB more, which only a downloader
		// that stops reading cuts short.
		CountDownLatch cancelled = new CountDownLatch(1), served = new CountDownLatch(1);
		AtomicBoolean cut = new AtomicBoolean();
		// Bound to loopback port 8765, so REMOTE reaches this handler.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
		server.createContext("/remote/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Announces 8192 + 64 MiB = 67,117,056 bytes; the loop below writes 1024 blocks of
			// 65,536, which is 64 MiB.
			exchange.sendResponseHeaders(200, 8192 + (64 << 20));
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(new byte[8192]);
				out.flush();
				// Holds back the rest for up to 10 s, until the cancel has been delivered.
				cancelled.await(10, TimeUnit.SECONDS);
				for (int i = 0; i < 1024; i++) out.write(new byte[65536]);
			}
			catch (IOException e)
			{
				// A failed write means the client closed the connection, which is the cut the test
				// expects.
				cut.set(true);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
			finally
			{
				served.countDown();
			}
		});
		server.start();
		try
		{
			launch();
			pick(12);
			// One downloader instance gets both intents, as on a device: the download runs on its
			// worker while the cancel arrives through onStartCommand.
			Intent download = shadowOf(host.app).getNextStartedService();
			// Built by hand instead of through host.run, because dispatch would run the whole
			// download before the cancel could arrive.
			FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
			downloader.onStartCommand(download, 0, 1);
			// Waits for bytes on disk, so the cancel reaches a download that is still running.
			host.waitFor(() -> cache().getItem(REMOTE).status == ItemStatus.DOWNLOADING && cachedFile().length() > 0);
			pick(13);
			// The cancel intent that the menu pick started goes to the same instance with the next
			// start id.
			downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
			// Releases the handler to send the remaining 64 MiB.
			cancelled.countDown();
			host.waitFor(() -> cache().getItem(REMOTE).status == ItemStatus.CANCELLED);
			// Both the handler's end and its failed write must have been seen.
			assertTrue(served.await(10, TimeUnit.SECONDS) && cut.get());
		}
		finally
		{
			server.stop(0);
		}

		// The partial file is gone, and Download is offered again.
		assertFalse(cachedFile().exists());
		assertFalse(cache().isCached(REMOTE));
		assertNotNull(entry(12));
	}

	@Test
	public void deleteRemovesTheFileAndTheFlag() throws Exception
	{
		downloadRemoteTrack();
		File file = cachedFile();
		assertTrue(file.exists());
		// Download is not offered while the track is cached.
		assertNull(entry(12));

		pick(19);
		// Deletion ends in the background, so the test idles until the flag clears.
		host.waitFor(() -> !cache().isCached(REMOTE));

		assertFalse(file.exists());
		// The item stays in the map, back at READY, rather than being removed.
		assertEquals(ItemStatus.READY, cache().getItem(REMOTE).status);
		assertNotNull(entry(12));
	}

	@Test
	public void aMissingFileOrAnHtmlAnswerIsRefusedWithAnError() throws Exception
	{
		String missing = "http://localhost:8765/remote/nosuch.mp3";
		StreamServer remote = StreamServer.start(8765);
		// Port 0 lets the system pick a free port, read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// A status of 200 with an HTML body, so only the content type marks it as wrong.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html>Moved</html>".getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		String page = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		StringBuilder error = new StringBuilder();
		IntentFilter filter = new IntentFilter("com.example.taylorswiftsongs.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Collects the FILE extra of every error broadcast for the check at the end.
				error.append(intent.getStringExtra("com.example.taylorswiftsongs.extra.FILE"));
			}
		}, filter);
		try
		{
			// Both calls are accepted at once; their failures only show once the downloads run.
			assertTrue(cache().download(missing, false, false, null));
			assertTrue(cache().download(page, false, false, null));
			host.run();
		}
		finally
		{
			server.stop(0);
			remote.stop();
		}

		for (String uri : new String[] { missing, page })
		{
			assertEquals(ItemStatus.ERROR, cache().getItem(uri).status);
			assertFalse(cache().isCached(uri));
			// A failed download leaves no file behind.
			assertFalse(new File(cache().getFilePath(uri)).exists());
		}
		// The error texts name the 404 of the missing file and the text/html type of the page.
		assertTrue(error.toString(), error.toString().contains("404") && error.toString().contains("text/html"));
	}

	@Test
	public void aFileMissingOnDiskLosesItsFlagAndDownloadsAgain() throws Exception
	{
		StreamServer server = StreamServer.start(8765);
		try
		{
			launch();
			pick(12);
			host.run();
			// Removes the file behind the cache's back, so the map still says it is cached.
			assertTrue(cachedFile().delete());

			// A new activity's connection runs the sync against the files.
			activity = host.launch();
			// The sync runs in the background, so the test idles until it drops the flag.
			host.waitFor(() -> !cache().isCached(REMOTE));
			assertNotNull(entry(12));
			// With the flag gone, this starts a fresh download.
			cache().downloadIfAbsent(REMOTE);
			host.run();
		}
		finally
		{
			server.stop();
		}

		assertTrue(cache().isCached(REMOTE));
		assertTrue(cachedFile().exists());
	}

	@Test
	public void theOldCacheFileIsMergedAndDeleted() throws Exception
	{
		AudioCacheMap old = new AudioCacheMap(null);
		old.setCached("http://localhost:8765/remote/old.mp3", true);
		old.setPath("http://localhost:8765/remote/old.mp3", "/x/old.mp3");
		// An old-name map file holding one cached entry.
		AudioCacheSaver.writeMap(host.app, OLD_CACHE, old);

		launch();
		// The merge runs in the background; the old file's deletion marks that it is done.
		host.waitFor(() -> !host.app.getFileStreamPath(OLD_CACHE).exists());

		assertTrue(cache().isCached("http://localhost:8765/remote/old.mp3"));
		// The old name is recorded as not found, and its map leaves the registry.
		assertTrue(AudioCacheService.isMarkedNotFound(host.app, OLD_CACHE));
		assertNull(AudioCacheService.getCacheMap(OLD_CACHE));
		assertTrue(AudioCacheService.getCacheMap(CACHE).isCached("http://localhost:8765/remote/old.mp3"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception
	{
		StreamServer server = StreamServer.start(8765);
		try
		{
			launch();
			pick(12);
			// The activity opens another cache file before the download, tagged with the first, ends.
			cache().saveCache(CACHE);
			cache().closeCacheFile(CACHE);
			// From here on the service's current map is the one for other.dat.
			cache().setCurrentFile("other.dat", false);
			host.run();
		}
		finally
		{
			server.stop();
		}

		// The current map has no entry for the track, yet the file was still downloaded to disk.
		assertFalse(cache().hasItem(REMOTE));
		assertTrue(cacheDirectoryFile().exists());
		// The download is recorded in the map file it was tagged with when it started.
		AudioCacheMap recorded = loadBack(CACHE);
		assertTrue(recorded.isCached(REMOTE));
		assertEquals(ItemStatus.DOWNLOADED, recorded.getStatus(REMOTE));
	}
}
