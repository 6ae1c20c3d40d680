/*
 * Copies track details into the activity's track-info fields once they arrive, then replaces
 * dialog 3 with dialog 2, using the activity and item it was built with.
 */
package com.sysazo.dangdutremix;

// our static callback class needs a reference to its container activity
// otherwise you cannot use class Audio591386.this in onTrackInfo
//
final class Audio591386_TrackInfoDetailsCallback implements DetailsCallback {

  final Audio591386 activity;
  final AudioItem item;

  Audio591386_TrackInfoDetailsCallback(Audio591386 activity, AudioItem audio591386item) {
    this.activity = activity;
    item = audio591386item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);
    activity.dismissLoadingState();
    activity.trackTitle = item.title;
    // A null info leaves artist, album and year as empty strings rather than null, while title and
    // description always come from the item.
    if (info != null) {
      activity.trackArtist = info.artist;
      activity.trackAlbum = info.album;
      activity.trackYear = info.year;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.clearTrackInfoFields();
    activity.showDialog(2);
  }
}
