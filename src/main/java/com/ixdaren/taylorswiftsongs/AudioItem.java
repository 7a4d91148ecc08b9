package com.ixdaren.taylorswiftsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset of the app, a remote file or a live stream, told apart by
 * its media type.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Where a track comes from. The track type strings of the playlist resources name these
	 * constants, in any case.
	 */
	public enum Media
	{
		ASSET, REMOTE, LIVE;

		public boolean isLive()
		{
			return this == LIVE;
		}

		/**
		 * An unknown or empty type string falls back to ASSET.
		 */
		static Media fromType(String type)
		{
			for (Media media : values())
			{
				if (media.name().equalsIgnoreCase(type != null ? type.trim() : ""))
				{
					return media;
				}
			}
			return ASSET;
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Media.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	private static final AudioItem EMPTY = new AudioItem("", "", "", Media.ASSET);

	public final String uri;

	public final String title;

	public final String description;

	public final Media media;

	public String artist = "";

	public String album = "";

	public String year = "";

	public AudioItem(String uri, String title, String description, Media media)
	{
		this.uri = uri != null ? uri : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.media = media != null ? media : Media.ASSET;
	}

	/**
	 * The shared item with no URI; it stands for "no current track".
	 */
	public static AudioItem emptyItem()
	{
		return EMPTY;
	}

	/**
	 * Trims the URI and drops a trailing slash, so that two spellings of one address compare
	 * equal ignoring case. A null URI gives "".
	 */
	public static String normalizeUri(String uri)
	{
		if (uri == null)
		{
			return "";
		}
		String result = uri.trim();
		while (result.endsWith("/"))
		{
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * True when both are null, or both have the same normalized URI ignoring case.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		if (a == null || b == null)
		{
			return a == b;
		}
		return normalizeUri(a.uri).toLowerCase(Locale.ROOT).equals(normalizeUri(b.uri).toLowerCase(Locale.ROOT));
	}

	public boolean isPlayable()
	{
		return uri.length() > 0;
	}

	/**
	 * Remote files and live streams are fetched by their URL.
	 */
	public boolean isRemote()
	{
		return media != Media.ASSET;
	}

	public boolean isAsset()
	{
		return media == Media.ASSET;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (!(other instanceof AudioItem))
		{
			return false;
		}
		AudioItem item = (AudioItem) other;
		return uri.equals(item.uri) && title.equals(item.title) && description.equals(item.description) && media == item.media;
	}

	@Override
	public int hashCode()
	{
		return uri.hashCode() * 31 + media.hashCode();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(media.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
