/*
 * Handles a MediaResolver fetch for one AudioItem: a result goes with that item to
 * Audio591393.showTrackInfo.
 */
package com.sysazo.dangdutremix;

final class Audio591393_TrackInfoResultListener implements MediaResolver.FetchListener {
    final Audio591393 this$0;
    final AudioItem val$item;

    Audio591393_TrackInfoResultListener(Audio591393 audio591393, AudioItem audioItem) {
        this.this$0 = audio591393;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(AudioInfo result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Every other code is ignored,
        // and no error is shown from here.
        switch (statusCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
