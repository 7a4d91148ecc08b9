package com.ixdaren.taylorswiftsongs;

import java.util.Locale;

/**
 * Formats playback times given in milliseconds.
 */
public final class TimeFormat
{
	private TimeFormat()
	{
	}

	/**
	 * "m:ss", or "h:mm:ss" from one hour on; a negative time counts as 0.
	 */
	public static String format(int millis)
	{
		int seconds = Math.max(0, millis) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
