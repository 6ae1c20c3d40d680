/*
 * Copies only the AudioItem's title and description into the track-info fields of Audio591393,
 * blanking artist, album, year and shoutcast. It then refreshes the list, sets showingTrackInfo,
 * and replaces dialog 3 with dialog 2.
 */
package com.sysazo.dangdutremix;

final class Audio591393_ShowTrackInfoRunnable implements Runnable {
    final Audio591393 this$0;
    final AudioItem val$item;

    Audio591393_ShowTrackInfoRunnable(Audio591393 audio591393, AudioItem audioItem) {
        this.this$0 = audio591393;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlink();
        this.this$0.showRefreshAction();
        this.this$0.trackInfoTitle = this.val$item.title;
        // These fields are blanked so values from an item shown earlier are not carried over.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshList();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
