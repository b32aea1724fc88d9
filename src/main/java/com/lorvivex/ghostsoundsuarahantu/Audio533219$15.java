/*
 * Download callback for one audio item: a finished result goes to the activity's showTrackInfo,
 * and some download messages are stored in lastBad7Html.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio533219$15 implements Downloader.DownloadCallback {
    final Audio533220 activity;
    final AudioItem item;

    Audio533219$15(Audio533220 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;

    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        // Passes the result on together with the item this callback was built for.
        this.activity.showTrackInfo(this.item, result);
    }

    // Only NOT_A_STATUS_PAGE and NO_ANSWER keep the message.
    @Override
    public final void onDownloadMessage(String message, int code) {
        // Code -2 and all other codes leave lastBad7Html unchanged.
        switch(code) {
            // Both cases fall through to the store and then into the return of case -2.
            case Downloader.NOT_A_STATUS_PAGE:
            case Downloader.NO_ANSWER:
                this.activity.lastBad7Html = message;
            case -2:
                return;
            default:
        }
    }
}
