/*
 * Passes a media lookup result to the activity's track-info dialog; for the two handled error
 * codes it keeps the returned HTML on the activity and drops every other error.
 */
package com.ixdaren.taylorswiftsongs;

final class TrackInfoMediaCallback implements TrackInfoManager.MediaCallback {
	final Audio598643 activity;
	final AudioItem item;
	TrackInfoMediaCallback(final Audio598643 activity,
		final AudioItem item) {

		this.activity	= activity;
		this.item		= item;
	}
	@Override
	public final void onMediaResult(final TrackInfo trackInfo) {
		activity.showTrackInfoDialog(item, trackInfo);
	}
	@Override
	public final void onError(final String lastBadHtml, final int errorCode) {
		// the message is only kept for the error codes -3 and -1
		if (errorCode != -3 && errorCode != -1)
			return;
		activity.lastBadHtml = lastBadHtml;
	}
}
