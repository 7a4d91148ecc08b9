package com.ixdaren.taylorswiftsongs;

/**
 * How the player gets its tracks; sent with the player's state broadcasts by ordinal.
 */
public enum PlayerType
{
	STREAM
}
