/*
 * Listener for a MediaResolver fetch: a result is passed with the item to the owning object's
 * showTrackInfo, and errors only record the string.
 */
package com.sysazo.dangdutremix;

final class Audio591388_TrackInfoResultListener implements MediaResolver.FetchListener
{

    Audio591388_TrackInfoResultListener(Audio591388 audio591388, AudioItem audioitem)
    {
        outer = audio591388;
        item = audioitem;
    }

    public final void onResult(AudioInfo audioinfo)
    {
        outer.showTrackInfo(item, audioinfo);
    }

    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 store the string in lastUrl; -2 and every other code are ignored.
        switch (i)
        {
        case -2: 
        default:
            break;

        case -3: 
        case -1: 
            outer.lastUrl = s;
            break;
        }
    }

    final Audio591388 outer;
    final AudioItem item;
}
