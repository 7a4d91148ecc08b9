package com.ixdaren.taylorswiftsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a play order (sequential or shuffled) and a
 * repeat mode. Playlists are built by {@link Builder} and saved and loaded as {@link PlaylistFile}.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistOrder
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/**
	 * MANUAL is a next or previous asked for by the user; COMPLETED is a track that played to
	 * its end, which repeats under ONE_TRACK.
	 */
	public enum AdvanceReason
	{
		MANUAL, COMPLETED
	}

	/**
	 * The folder under the app's assets that holds the asset tracks.
	 */
	static final String DEFAULT_FOLDER = "audio";

	public String id;

	public String name;

	public String owner;

	public String folder;

	public PlaylistSource source;

	public PlaylistOrder order;

	public RepeatMode repeatMode;

	public Builder.AdvanceMode advanceMode;

	public List<AudioItem> items;

	/**
	 * Item indices in play order while the order is SHUFFLE.
	 */
	public ArrayList<Integer> shuffleOrder;

	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	public String metadata;

	public int flags;

	public String settings;

	public String extras;

	private int currentIndex = -1;

	private Playlist(Builder builder)
	{
		id = builder.id;
		name = builder.name;
		owner = builder.owner;
		folder = builder.folder;
		source = builder.source;
		order = builder.order;
		repeatMode = builder.repeatMode;
		advanceMode = builder.advanceMode;
		metadata = builder.metadata;
		flags = builder.flags;
		settings = builder.settings;
		extras = builder.extras;
		items = new ArrayList<>(builder.items);
		if (order == PlaylistOrder.SHUFFLE)
		{
			shuffle();
		}
	}

	/**
	 * Makes the playlist that a loaded file holds.
	 */
	public Playlist(PlaylistFile file, Context context)
	{
		JSONObject json = file.json;
		id = json.optString("id", null);
		name = json.optString("name", null);
		owner = json.optString("owner", null);
		folder = json.optString("folder", DEFAULT_FOLDER);
		source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
		order = PlaylistOrder.valueOf(json.optString("order", PlaylistOrder.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		advanceMode = Builder.AdvanceMode.valueOf(json.optString("advanceMode", Builder.AdvanceMode.CONTINUOUS.name()));
		metadata = json.optString("metadata", null);
		flags = json.optInt("flags", 0);
		settings = json.optString("settings", null);
		extras = json.optString("extras", null);
		items = new ArrayList<>();
		JSONArray tracks = json.optJSONArray("items");
		for (int i = 0; tracks != null && i < tracks.length(); i++)
		{
			JSONObject track = tracks.optJSONObject(i);
			if (track != null)
			{
				AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
						track.optString("description"), AudioItem.Media.fromType(track.optString("media")));
				item.artist = track.optString("artist");
				item.album = track.optString("album");
				item.year = track.optString("year");
				items.add(item);
			}
		}
		setCurrentIndex(json.optInt("currentIndex", -1));
		if (order == PlaylistOrder.SHUFFLE)
		{
			shuffle();
		}
	}

	/**
	 * Whether the activity's saved playlist file, its simple class name plus "_playlist.json",
	 * exists in the app's files.
	 */
	public static boolean hasSavedPlaylist(Context context)
	{
		return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
	}

	/**
	 * Drops the playlist that the manager handed over, once it has been taken.
	 */
	public static void clearLoadedPlaylist()
	{
		Audio598643_PlaylistManager.setLoadedPlaylist(null);
	}

	/**
	 * The same playlist: an equal, non-null id.
	 */
	public boolean matches(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	public int size()
	{
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * An index with no item leaves the current index as it is.
	 */
	public void setCurrentIndex(int index)
	{
		if (isValidIndex(index))
		{
			currentIndex = index;
		}
	}

	public boolean isCurrent(int index)
	{
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * Fills shuffleOrder with a new random order of all item indices.
	 */
	public void shuffle()
	{
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < size(); i++)
		{
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	/**
	 * Moves to the next track in play order. A completed track repeats under ONE_TRACK; past the
	 * last track the list starts again under ALL_TRACKS and otherwise stays. Returns whether
	 * there is a track to play next.
	 */
	public boolean advance(AdvanceReason reason)
	{
		int count = size();
		if (count == 0)
		{
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return true;
		}
		int position = playPosition(currentIndex);
		if (position + 1 < count)
		{
			currentIndex = indexAt(position + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = indexAt(0);
			return true;
		}
		return false;
	}

	/**
	 * Moves to the previous track in play order; before the first track it wraps to the last
	 * under ALL_TRACKS and otherwise stays on the first. Returns whether the index moved.
	 */
	public boolean previous()
	{
		int count = size();
		if (count == 0)
		{
			return false;
		}
		int position = playPosition(currentIndex);
		if (position > 0)
		{
			currentIndex = indexAt(position - 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = indexAt(count - 1);
			return true;
		}
		int first = indexAt(0);
		boolean moved = first != currentIndex;
		currentIndex = first;
		return moved;
	}

	private boolean shuffled()
	{
		if (order != PlaylistOrder.SHUFFLE)
		{
			return false;
		}
		if (shuffleOrder == null || shuffleOrder.size() != size())
		{
			shuffle();
		}
		return true;
	}

	private int indexAt(int position)
	{
		return shuffled() ? shuffleOrder.get(position) : position;
	}

	/**
	 * The place of an item index in play order, or -1 for no item.
	 */
	private int playPosition(int index)
	{
		if (!isValidIndex(index))
		{
			return -1;
		}
		return shuffled() ? shuffleOrder.indexOf(index) : index;
	}

	/**
	 * Collects the fields and tracks of a playlist; build() makes it. The playlist manager can
	 * cancel a builder that is still adding tracks.
	 */
	public static class Builder
	{
		public enum AdvanceMode
		{
			CONTINUOUS
		}

		public enum BuilderState
		{
			NEW, RUNNING, FINISHED, CANCELLED
		}

		public volatile BuilderState state = BuilderState.NEW;

		public String id;

		public String name;

		public String owner;

		public String folder = DEFAULT_FOLDER;

		public PlaylistSource source = PlaylistSource.AUTOMATIC;

		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;

		public RepeatMode repeatMode = RepeatMode.OFF;

		public AdvanceMode advanceMode = AdvanceMode.CONTINUOUS;

		public String metadata;

		public int flags;

		public String settings;

		public String extras;

		private final List<AudioItem> items = new ArrayList<>();

		public Builder(Context context)
		{
			this(null, null);
			owner = context.getClass().getName();
		}

		public Builder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds a track for each file; the titles, descriptions and type strings at the same
		 * index go with it, and a missing one counts as empty.
		 */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (state == BuilderState.NEW)
			{
				state = BuilderState.RUNNING;
			}
			for (int i = 0; files != null && i < files.length && !isCancelled(); i++)
			{
				items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
						AudioItem.Media.fromType(valueAt(types, i))));
			}
			return this;
		}

		private static String valueAt(String[] values, int index)
		{
			return values != null && index < values.length ? values[index] : "";
		}

		/**
		 * Returns null once cancelled.
		 */
		public Playlist build()
		{
			if (isCancelled())
			{
				return null;
			}
			state = BuilderState.FINISHED;
			return new Playlist(this);
		}

		public void cancel()
		{
			state = BuilderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == BuilderState.CANCELLED;
		}
	}

	/**
	 * A playlist as it is stored in the app's files: JSON with the time it was written.
	 */
	public static class PlaylistFile
	{
		public enum FileState
		{
			NEW, RUNNING, FINISHED, FAILED, CANCELLED
		}

		public volatile FileState state = FileState.NEW;

		/**
		 * When the file was written, in milliseconds since the epoch.
		 */
		public long timestamp;

		JSONObject json;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			json = new JSONObject();
			try
			{
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("owner", playlist.owner);
				json.put("folder", playlist.folder);
				json.put("source", playlist.source != null ? playlist.source.name() : null);
				json.put("order", playlist.order != null ? playlist.order.name() : null);
				json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
				json.put("advanceMode", playlist.advanceMode != null ? playlist.advanceMode.name() : null);
				json.put("metadata", playlist.metadata);
				json.put("flags", playlist.flags);
				json.put("settings", playlist.settings);
				json.put("extras", playlist.extras);
				json.put("currentIndex", playlist.getCurrentIndex());
				JSONArray tracks = new JSONArray();
				for (int i = 0; i < playlist.size(); i++)
				{
					AudioItem item = playlist.getItem(i);
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("media", item.media.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				json.put("items", tracks);
			}
			catch (JSONException e)
			{
				state = FileState.FAILED;
			}
		}

		public boolean isCancelled()
		{
			return state == FileState.CANCELLED;
		}

		public void write(DataOutputStream out) throws IOException
		{
			try
			{
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}

		/**
		 * Reads the named file of the app's files. A missing file throws FileNotFoundException;
		 * a file that is not a playlist ends in FAILED; a cancel while reading ends in CANCELLED.
		 */
		public void load(Context context, String fileName) throws IOException
		{
			if (isCancelled())
			{
				return;
			}
			state = FileState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName))
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0)
				{
					if (isCancelled())
					{
						return;
					}
					bytes.write(buffer, 0, count);
				}
			}
			try
			{
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				json.getJSONArray("items");
				if (!isCancelled())
				{
					state = FileState.FINISHED;
				}
			}
			catch (JSONException e)
			{
				state = FileState.FAILED;
			}
		}
	}
}
