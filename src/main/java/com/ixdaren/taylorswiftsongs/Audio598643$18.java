package com.ixdaren.taylorswiftsongs;

final class Audio598643$18 implements Runnable {
	final Audio598643 activity;
	final AudioItem item;
	Audio598643$18(final Audio598643 paramActivity,
		final AudioItem  paramAudioItem) {

		activity		= paramActivity;
		item			= paramAudioItem;
	}
	@Override
	public final void run() {
		// Used when no track info is available. Dialog 3 closes and dialog 2 opens with only the
		// title and description; every other field is empty.
		activity.removeDialog(3);
		Audio598643.resetTrackInfoState(activity);
		activity.trackInfoTitle			= item.title;
		activity.trackInfoArtist		= "";
		activity.trackInfoAlbum			= "";
		activity.trackInfoYear			= "";
		activity.trackInfoShoutcast		= "";
		activity.trackInfoDescription	= item.description;
		Audio598643.prepareTrackInfoFields(activity);
		activity.showingTrackInfo		= true;
		Audio598643.updateTrackInfoDisplay(activity);
		activity.showDialog(2);
	}
}
