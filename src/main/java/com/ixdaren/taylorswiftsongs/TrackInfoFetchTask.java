package com.ixdaren.taylorswiftsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist, album and year of a remote track from its URL.
 */
class TrackInfoFetchTask extends PlaylistFetchTask<String, Void, String[]>
{
	private final TrackInfoListener listener;

	TrackInfoFetchTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// An unreachable or unreadable URL still gets its dialog, with nothing but the
			// playlist's title and description.
			return new String[4];
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Title, artist, album and year of the retriever's data source; null where it has none.
	 */
	static String[] readInfo(MediaMetadataRetriever retriever)
	{
		return new String[]{
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
	}

	@Override
	protected void onPostExecute(String[] info)
	{
		listener.onTrackInfoLoaded(info[0], info[1], info[2], info[3]);
	}
}
