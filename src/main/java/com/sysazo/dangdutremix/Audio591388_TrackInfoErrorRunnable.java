/*
 * Closes dialog 3 on the owning object and shows a toast with duration 1, which Toast treats as
 * its long duration, saying track info could not be fetched.
 */
package com.sysazo.dangdutremix;

import android.widget.Toast;

final class Audio591388_TrackInfoErrorRunnable
    implements Runnable
{

    Audio591388_TrackInfoErrorRunnable(Audio591388 audio591388)
    {
        outer = audio591388;
    }

    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio591388 outer;
}
