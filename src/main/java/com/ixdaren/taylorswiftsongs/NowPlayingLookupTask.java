package com.ixdaren.taylorswiftsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, /7.html on the stream's host and port. Its
 * body holds "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE"; the server's name comes from the icy-name header.
 */
class NowPlayingLookupTask extends PlaylistFetchTask<String, Void, TrackInfo>
{
	interface Listener
	{
		/**
		 * Called on the main thread; TrackInfo.empty() when the server gave nothing usable.
		 */
		void onLookupFinished(TrackInfo trackInfo);
	}

	private final Listener listener;

	NowPlayingLookupTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params)
	{
		try
		{
			URL streamUrl = new URL(params[0]);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
			// Stream servers give this page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					return TrackInfo.empty();
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					page.write(buffer, 0, count);
				}
				return parseStatusPage(page.toString("UTF-8"), connection.getHeaderField("icy-name"));
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			return TrackInfo.empty();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		listener.onLookupFinished(trackInfo);
	}

	/**
	 * The figures of a status page, or TrackInfo.empty() when the text is not one. The song title
	 * is the last field and may itself hold commas.
	 */
	static TrackInfo parseStatusPage(String page, String serverName)
	{
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
		{
			return TrackInfo.empty();
		}
		try
		{
			return new TrackInfo(serverName,
					Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[5].trim()));
		}
		catch (NumberFormatException e)
		{
			return TrackInfo.empty();
		}
	}
}
