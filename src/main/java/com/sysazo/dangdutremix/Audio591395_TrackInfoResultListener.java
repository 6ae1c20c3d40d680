/*
 * Passes a successful fetch result, with the item, to the outer activity's showTrackInfo. On
 * failure it only records the failing name.
 */
package com.sysazo.dangdutremix;

final class Audio591395_TrackInfoResultListener implements MediaResolver.FetchListener
{

    Audio591395_TrackInfoResultListener(Audio591395 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioInfo res)
    {
        Audio591395.showTrackInfo(outer, item, res);
    }

    @Override
    public final void onError(String name, int status)
    {
        // Only statuses -3 and -1 store the name in lastBadUrl; any other error is ignored and no
        // track info is shown.
        if (status == -3 || status == -1)
        {
            outer.lastBadUrl = name;
        }
    }

    final Audio591395 outer;
    final AudioItem item;
}
