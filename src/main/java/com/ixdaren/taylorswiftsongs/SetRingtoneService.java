package com.ixdaren.taylorswiftsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it in
 * MediaStore as that kind of sound and makes it the default of its type. The result goes out as a
 * local broadcast: RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
	static final String EXTRA_AUDIO_ITEM = "com.ixdaren.taylorswiftsongs.SetRingtoneService.AUDIO_ITEM";

	static final String EXTRA_AUDIO_FOLDER = "com.ixdaren.taylorswiftsongs.SetRingtoneService.AUDIO_FOLDER";

	/**
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM (1, 2 or 4).
	 */
	static final String EXTRA_RINGTONE_TYPE = "com.ixdaren.taylorswiftsongs.SetRingtoneService.RINGTONE_TYPE";

	static final String EXTRA_RINGTONE_URI = "com.ixdaren.taylorswiftsongs.SetRingtoneService.RINGTONE_URI";

	static final String EXTRA_MESSAGE = "com.ixdaren.taylorswiftsongs.SetRingtoneService.MESSAGE";

	static final String ACTION_RINGTONE_SET = "com.ixdaren.taylorswiftsongs.SetRingtoneService.RINGTONE_SET";

	static final String ACTION_ERROR = "com.ixdaren.taylorswiftsongs.SetRingtoneService.ERROR";

	private static final int BUFFER_SIZE = 8192;

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Intent result;
		try
		{
			File file = copyTrack(item, folder, type);
			Uri uri = registerSound(file, item, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			result = new Intent(ACTION_RINGTONE_SET);
			result.putExtra(EXTRA_RINGTONE_URI, uri);
		}
		// MediaStore and the settings throw SecurityException when access is missing.
		catch (IOException | SecurityException e)
		{
			result = new Intent(ACTION_ERROR);
			result.putExtra(EXTRA_MESSAGE, e.toString());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the asset, or downloads the remote file, under the name of its last path segment into
	 * the type's public folder; an earlier copy of the same name is overwritten.
	 */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException
	{
		File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
		// The public folders need not exist yet on a fresh device.
		directory.mkdirs();
		File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			if (item.isRemote())
			{
				connection = (HttpURLConnection) new URL(item.uri).openConnection();
				in = connection.getInputStream();
			}
			else
			{
				in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
			}
			out = new FileOutputStream(file);

			byte[] buffer = new byte[BUFFER_SIZE];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
			if (out != null)
			{
				out.close();
			}
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return file;
	}

	/**
	 * Adds the file to MediaStore, flagged as a sound of the given type only. The public folders
	 * are on external storage.
	 */
	private Uri registerSound(File file, AudioItem item, int type) throws IOException
	{
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null)
		{
			throw new IOException("MediaStore did not register " + path);
		}
		return uri;
	}

	private static String getDirectoryName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;

			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;

			case RingtoneManager.TYPE_RINGTONE:
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
