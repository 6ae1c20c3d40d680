/*
 * Fills the owning Audio591388 object's track-info fields from the AudioItem alone, taking its
 * title and description and leaving artist, album, year and shoutcast blank. It then refreshes the
 * adapter, marks track info as showing and swaps dialog 3 for dialog 2.
 */
package com.sysazo.dangdutremix;

final class Audio591388_ShowTrackInfoRunnable
    implements Runnable
{

    Audio591388_ShowTrackInfoRunnable(Audio591388 audio591388, AudioItem audioitem)
    {
        outer = audio591388;
        item = audioitem;
    }

    public final void run()
    {
        outer.removeDialog(3);
        outer.stopTextBlinking();
        outer.startRefreshAnimation();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshAdapter();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio591388 outer;
    final AudioItem item;
}
