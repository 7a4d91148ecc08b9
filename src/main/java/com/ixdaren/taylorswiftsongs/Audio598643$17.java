package com.ixdaren.taylorswiftsongs;

final class Audio598643$17 implements TrackInfoCallback {
	final Audio598643 activity;
	final AudioItem item;
	Audio598643$17(final Audio598643 paramActivity,
		final AudioItem  paramAudioItem) {

		activity		= paramActivity;
		item			= paramAudioItem;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 opens.
		activity.removeDialog(3);
		// Resetting first keeps values from an earlier item out of the dialog.
		Audio598643.resetTrackInfoState(activity);
		activity.trackInfoTitle			= item.title;
		// A null result still opens the dialog, with artist, album and year empty.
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
		// Runs only after every field is assigned, and before the display update.
		Audio598643.prepareTrackInfoFields(activity);
		activity.showingTrackInfo		= true;
		Audio598643.updateTrackInfoDisplay(activity);
		activity.showDialog(2);
	}
}
