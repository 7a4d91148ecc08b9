/*
 * Delivers a track lookup's TrackInfo to its receiver, possibly null.
 */
package com.ixdaren.taylorswiftsongs;

interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
