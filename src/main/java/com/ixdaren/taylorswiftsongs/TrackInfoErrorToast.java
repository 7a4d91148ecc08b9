/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ixdaren.taylorswiftsongs;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio598643 activity;
	TrackInfoErrorToast(final Audio598643 activity) {
		this.activity	= activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(Audio598643.DIALOG_AUDIO_GET_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info,	Toast.LENGTH_LONG).show();
	}
}
