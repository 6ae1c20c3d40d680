/*
 * When details for the AudioItem arrive, fills the track-info fields of Audio591393. Title and
 * description come from the item, and artist, album and year come from the TrackInfo. It then
 * refreshes the list, sets showingTrackInfo, and shows dialog 2 in place of dialog 3.
 */
package com.sysazo.dangdutremix;

final class Audio591393_TrackInfoDetailsCallback implements DetailsCallback {
    final Audio591393 this$0;
    final AudioItem val$item;

    Audio591393_TrackInfoDetailsCallback(Audio591393 audio591393, AudioItem audioItem) {
        this.this$0 = audio591393;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlink();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo still opens the dialog, with empty artist, album and year rather than
        // an error.
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshList();
        this.this$0.showingTrackInfo = true;
        this.this$0.showRefreshAction();
        this.this$0.showDialog(2);
    }
}
