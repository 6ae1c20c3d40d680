/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.sysazo.dangdutremix;

import android.widget.Toast;

final class Audio591393_TrackInfoErrorRunnable implements Runnable {
    final Audio591393 this$0;

    Audio591393_TrackInfoErrorRunnable(Audio591393 audio591393) {
        this.this$0 = audio591393;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
