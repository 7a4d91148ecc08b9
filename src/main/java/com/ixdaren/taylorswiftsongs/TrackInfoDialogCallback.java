/*
 * Handles a track-info lookup result: it closes the progress dialog, fills the activity's
 * track-info fields from the item and the result, and opens the track-info dialog; a null result
 * leaves artist, album and year empty.
 */
package com.ixdaren.taylorswiftsongs;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio598643 activity;
	final AudioItem item;
	TrackInfoDialogCallback(final Audio598643 activity,
		final AudioItem item) {

		this.activity	= activity;
		this.item		= item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(Audio598643.DIALOG_AUDIO_GET_TRACK_INFO);
		Audio598643.resetTrackInfoState(activity);
		// Title and description always come from the item, never from the lookup.
		activity.trackInfoTitle			= item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist	= trackInfo.artist;
			activity.trackInfoAlbum		= trackInfo.album;
			activity.trackInfoYear		= trackInfo.year;
		} else {
			activity.trackInfoArtist	= "";
			activity.trackInfoAlbum		= "";
			activity.trackInfoYear		= "";
		}
		activity.trackInfoShoutcast		= "";
		activity.trackInfoDescription	= item.description;
		Audio598643.prepareTrackInfoFields(activity);
		activity.showingTrackInfo		= true;
		Audio598643.updateTrackInfoDisplay(activity);
		activity.showDialog(Audio598643.DIALOG_AUDIO_TRACK_INFO);
	}
}
