/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the stored
 * activity.
 */
package com.sysazo.dangdutremix;

import android.widget.Toast;

final class Audio591386_TrackInfoErrorRunnable implements Runnable {

  final Audio591386 activity;

  Audio591386_TrackInfoErrorRunnable(Audio591386 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
	activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
