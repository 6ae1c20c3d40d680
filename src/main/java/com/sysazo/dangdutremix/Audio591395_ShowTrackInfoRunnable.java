/*
 * Runnable that shows track info built only from the AudioItem's title and description, with
 * artist, album, year and shoutcast set empty. It refreshes the outer activity's views, marks the
 * info as showing, removes dialog 3 and shows dialog 2.
 */
package com.sysazo.dangdutremix;

final class Audio591395_ShowTrackInfoRunnable implements Runnable
{

    Audio591395_ShowTrackInfoRunnable(Audio591395 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio591395.resetTrackInfo(outer);
        Audio591395.showLoadedTrackInfo(outer);
        // These fields are assigned after resetTrackInfo and showLoadedTrackInfo have run, and
        // just before updateTrackInfoViews reads them.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio591395.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio591395 outer;
    final AudioItem item;
}
