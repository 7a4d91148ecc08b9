package com.ixdaren.taylorswiftsongs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in on this machine for the two servers the track list points at: the remote audio host
 * (GET /remote/<name>, the file of that name in a folder, 404 when it holds none) and the live
 * stream's server (GET /live, an endless MP3 stream, and GET /7.html, its status page). The live
 * audio is generated silence: MPEG-1 Layer III frames, mono, 44.1 kHz, 128 kbps, the frames that
 * stubs/remote/track3.mp3 is made of. The status figures are counted from the /live connections.
 * Listens on the loopback address only.
 *
 * Start: java stubs/com/ixdaren/taylorswiftsongs/stubs/StreamServer.java [port [folder]]
 */
public final class StreamServer
{
	public static final int DEFAULT_PORT = 8765;

	/**
	 * The folder that /remote serves, relative to the project's root.
	 */
	public static final String DEFAULT_FOLDER = "stubs/remote";

	public static final String SERVER_NAME = "Stub Stream Server";

	public static final String SONG_TITLE = "Silence";

	public static final int MAX_LISTENERS = 32;

	/**
	 * In kbps; what the frames below carry.
	 */
	public static final int BITRATE = 128;

	// One frame: MPEG-1 Layer III, 128 kbps, 44.1 kHz, mono, no padding, so 144 * 128000 / 44100
	// bytes for 1152 samples (about 26 ms). Zeros after the header decode as silence.
	private static final byte[] FRAME = new byte[417];

	private static final long FRAME_MILLIS = 26;

	static
	{
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x90;
		FRAME[3] = (byte) 0xC4;
	}

	private final HttpServer server;

	private final File folder;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private int openStreams;

	private int peakStreams;

	private final Set<String> clients = new HashSet<String>();

	private StreamServer(int port, File folder) throws IOException
	{
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/remote/", this::serveFile);
		server.createContext("/live", this::serveLive);
		server.createContext("/7.html", this::serveStatus);
		// Live streams hold their thread until the client leaves.
		server.setExecutor(executor);
	}

	public static StreamServer start(int port) throws IOException
	{
		return start(port, new File(DEFAULT_FOLDER));
	}

	public static StreamServer start(int port, File folder) throws IOException
	{
		StreamServer streamServer = new StreamServer(port, folder);
		streamServer.server.start();
		return streamServer;
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	private void serveFile(HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI().getPath().substring("/remote/".length());
		File file = new File(folder, name);
		if (name.contains("/") || !file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody())
		{
			Files.copy(file.toPath(), out);
		}
	}

	private void serveLive(HttpExchange exchange) throws IOException
	{
		synchronized (this)
		{
			openStreams++;
			peakStreams = Math.max(peakStreams, openStreams);
			clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try (OutputStream out = exchange.getResponseBody())
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-name", SERVER_NAME);
			exchange.sendResponseHeaders(200, 0);
			// Sent at the stream's own pace until the client closes the connection.
			while (true)
			{
				out.write(FRAME);
				out.flush();
				Thread.sleep(FRAME_MILLIS);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the listener left, or the server stops
		}
		finally
		{
			synchronized (this)
			{
				openStreams--;
			}
		}
	}

	private void serveStatus(HttpExchange exchange) throws IOException
	{
		String body;
		synchronized (this)
		{
			// CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
			body = "<html><body>" + openStreams + ",1," + peakStreams + "," + MAX_LISTENERS + ","
					+ clients.size() + "," + BITRATE + "," + SONG_TITLE + "</body></html>";
		}
		byte[] page = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.getResponseHeaders().set("icy-name", SERVER_NAME);
		exchange.sendResponseHeaders(200, page.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(page);
		}
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File folder = new File(args.length > 1 ? args[1] : DEFAULT_FOLDER);
		start(port, folder);
		System.out.println("Stream server on http://localhost:" + port
				+ "/ (remote files /remote/<name> from " + folder + ", live stream /live, status /7.html)");
	}
}
