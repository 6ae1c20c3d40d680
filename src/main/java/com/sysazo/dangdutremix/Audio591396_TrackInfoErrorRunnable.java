/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.sysazo.dangdutremix;

import android.widget.Toast;

final class Audio591396_TrackInfoErrorRunnable
implements Runnable
{
	final Audio591396 owner;
	Audio591396_TrackInfoErrorRunnable(Audio591396 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
