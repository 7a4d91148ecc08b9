/*
 * Closes the progress dialog and shows the track-info dialog with only the item's own title and
 * description, leaving every lookup field empty, in the same steps as the null-result path of
 * TrackInfoDialogCallback.
 */
package com.ixdaren.taylorswiftsongs;

final class TrackInfoFallback implements Runnable {
	final Audio598643 activity;
	final AudioItem item;
	TrackInfoFallback(final Audio598643 activity,
		final AudioItem item) {

		this.activity	= activity;
		this.item		= item;
	}
	@Override
	public final void run() {
		activity.removeDialog(Audio598643.DIALOG_AUDIO_GET_TRACK_INFO);
		// Fields are reset before being refilled, then prepared before the display is updated.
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
		activity.showDialog(Audio598643.DIALOG_AUDIO_TRACK_INFO);
	}
}
