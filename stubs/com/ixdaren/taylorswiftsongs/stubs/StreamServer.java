package com.ixdaren.taylorswiftsongs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in on this machine for the two servers the track list points at: the remote audio host
 * (GET /remote/<name>, an MP3 file) and the live stream's server (GET /live, an endless MP3
 * stream, and GET /7.html, its status page). The audio is generated silence: MPEG-1 Layer III
 * frames, mono, 44.1 kHz, 128 kbps. The status figures are counted from the /live connections.
 * Listens on the loopback address only.
 *
 * Start: java stubs/com/ixdaren/taylorswiftsongs/stubs/StreamServer.java [port]
 */
public final class StreamServer
{
	public static final int DEFAULT_PORT = 8765;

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

	// Length of a /remote file: about five seconds.
	private static final int REMOTE_FRAMES = 190;

	static
	{
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x90;
		FRAME[3] = (byte) 0xC4;
	}

	private final HttpServer server;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private int openStreams;

	private int peakStreams;

	private final Set<String> clients = new HashSet<String>();

	private StreamServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/remote/", this::serveFile);
		server.createContext("/live", this::serveLive);
		server.createContext("/7.html", this::serveStatus);
		// Live streams hold their thread until the client leaves.
		server.setExecutor(executor);
	}

	public static StreamServer start(int port) throws IOException
	{
		StreamServer streamServer = new StreamServer(port);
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
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, (long) FRAME.length * REMOTE_FRAMES);
		try (OutputStream out = exchange.getResponseBody())
		{
			for (int i = 0; i < REMOTE_FRAMES; i++)
			{
				out.write(FRAME);
			}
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
		start(port);
		System.out.println("Stream server on http://localhost:" + port
				+ "/ (remote files /remote/<name>, live stream /live, status /7.html)");
	}
}
