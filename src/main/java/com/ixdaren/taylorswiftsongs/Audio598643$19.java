package com.ixdaren.taylorswiftsongs;

import android.widget.Toast;

final class Audio598643$19 implements Runnable {
	final Audio598643 activity;
	Audio598643$19(final Audio598643 paramActivity) {
		activity		= paramActivity;
	}
	@Override
	public final void run() {
		// Dialog 3 closes and the failure is shown as a long toast instead of dialog 2.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,	Toast.LENGTH_LONG).show();
	}
}
