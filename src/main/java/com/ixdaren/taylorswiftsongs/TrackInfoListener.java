package com.ixdaren.taylorswiftsongs;

/**
 * Receives a track's metadata on the main thread; a field the track does not have is null.
 */
interface TrackInfoListener
{
	void onTrackInfoLoaded(String title, String artist, String album, String year);
}
