package com.sysazo.dangdutremix;

import android.widget.Toast;

final class Audio591389_TrackInfoErrorRunnable
implements Runnable
{
	final Audio591389 audio;

	Audio591389_TrackInfoErrorRunnable(Audio591389 audio)
	{
		this.audio = audio;
	}

	/**
	 * Removes the pending dialog and displays the error message.
	 *
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		// Only dialog 3 is removed. The track info fields are left as they were.
		audio.removeDialog(3);
		// The long toast stays visible after dialog 3 is dismissed.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
