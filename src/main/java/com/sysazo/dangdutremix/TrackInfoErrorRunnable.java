/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.sysazo.dangdutremix;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio591399 owner;

	TrackInfoErrorRunnable(Audio591399 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		int dialog = 3;
		owner.removeDialog(dialog);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
