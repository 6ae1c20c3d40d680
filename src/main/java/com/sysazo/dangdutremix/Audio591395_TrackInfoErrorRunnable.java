/*
 * Removes dialog 3 from the outer activity and shows a toast saying track info could not be
 * fetched.
 */
package com.sysazo.dangdutremix;

import android.widget.Toast;

final class Audio591395_TrackInfoErrorRunnable implements Runnable
{

    Audio591395_TrackInfoErrorRunnable(Audio591395 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio591395 outer;
}
