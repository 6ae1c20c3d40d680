package com.sysazo.dangdutremix;

// our static callback class needs a reference to its container activity
// otherwise you cannot use class Audio591386.this in run
//
final class Audio591386_ShowTrackInfoRunnable implements Runnable {

  /**
   * Fixed at construction, so this runnable always reports for the item it was created with.
   */
  final Audio591386 activity;
  final AudioItem item;

  Audio591386_ShowTrackInfoRunnable(Audio591386 activity, AudioItem audio591386item) {
    this.activity = activity;
    item = audio591386item;
  }

  @Override
  public final void run() {
	// Dialog 3 is removed first, so it is already gone when dialog 2 is shown at the end.
	activity.removeDialog(3);
    activity.dismissLoadingState();
    // Here the fields are cleared before being filled, unlike the details callback, so only the
    // title and description remain.
    activity.clearTrackInfoFields();
    activity.trackTitle = item.title;
    // These are empty strings, not null, so values from an earlier track do not carry over.
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.refreshTrackInfoViews();
    // Set before showDialog so that building the dialog sees that track info is being shown.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
