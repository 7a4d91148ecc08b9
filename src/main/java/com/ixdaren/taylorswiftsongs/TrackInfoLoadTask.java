package com.ixdaren.taylorswiftsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year of an asset track. The task closes the descriptor it
 * is given.
 */
class TrackInfoLoadTask extends PlaylistFetchTask<AssetFileDescriptor, Void, String[]>
{
	private final TrackInfoListener listener;

	TrackInfoLoadTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return TrackInfoFetchTask.readInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// A file the framework cannot read still gets its dialog, with nothing but the
			// playlist's title and description.
			return new String[4];
		}
		finally
		{
			try
			{
				retriever.release();
				fd.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String[] info)
	{
		listener.onTrackInfoLoaded(info[0], info[1], info[2], info[3]);
	}
}
