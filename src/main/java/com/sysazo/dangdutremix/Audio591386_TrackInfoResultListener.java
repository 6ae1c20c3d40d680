package com.sysazo.dangdutremix;

// our static callback class needs a reference to its container activity
// otherwise you cannot use class Audio591386.this in onResult or onError
//
final class Audio591386_TrackInfoResultListener implements MediaResolver.FetchListener {

  /**
   * Both fields are fixed at construction, so one listener reports for exactly one item.
   */
  final Audio591386 activity;
  final AudioItem item;

  Audio591386_TrackInfoResultListener(Audio591386 activity, AudioItem audio591386item) {
    this.activity = activity;
    item = audio591386item;
  }

  @Override
  public final void onResult(AudioInfo result) {
    // The result is passed on together with the item this listener was built for.
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 record the URL as bad; any other error code is ignored.
    switch (code) {
      case -3:
      case -1:
        // Storing the URL lets the activity avoid requesting the same failing address again.
        activity.lastBadUrl = url;
    }
  }
}
