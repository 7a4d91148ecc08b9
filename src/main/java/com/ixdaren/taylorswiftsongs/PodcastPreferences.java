package com.ixdaren.taylorswiftsongs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The stored player type, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
