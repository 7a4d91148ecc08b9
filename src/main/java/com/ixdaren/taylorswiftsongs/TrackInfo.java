package com.ixdaren.taylorswiftsongs;

/**
 * What a stream server reports about its live stream. empty() stands for "nothing known" and is
 * recognised by identity.
 */
final class TrackInfo
{
	private static final TrackInfo EMPTY = new TrackInfo("", 0, 0, 0, 0, 0, 0);

	private final String serverName;

	/**
	 * Stream status: 1 when the server has a source, else 0.
	 */
	final int online;

	final int currentListeners;

	final int uniqueListeners;

	final int peakListeners;

	final int maxListeners;

	/**
	 * In kbps.
	 */
	final int bitrate;

	String artist = "";

	String album = "";

	String year = "";

	TrackInfo(String serverName, int online, int currentListeners, int uniqueListeners, int peakListeners,
			int maxListeners, int bitrate)
	{
		this.serverName = serverName != null ? serverName : "";
		this.online = online;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	static TrackInfo empty()
	{
		return EMPTY;
	}

	/**
	 * Never null; "" when the server gave no name.
	 */
	String getServerName()
	{
		return serverName;
	}
}
