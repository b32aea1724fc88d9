/*
 * Bridges a download for one audio item back to its activity: the finished result goes to
 * showTrackInfo with the item, and messages with two specific codes are stored in the activity's
 * lastBad7Html field.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio597959$16 implements Downloader.DownloadCallback {
    private final Audio533220 activity;
    private final AudioItem item;


    Audio597959$16(Audio533220 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult loadResult) {
        // The item comes from the constructor, so each callback instance serves exactly one item.
        this.activity.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onDownloadMessage(String message, int code) {
        // Only NOT_A_STATUS_PAGE and NO_ANSWER keep the message; all other codes are ignored.
        if (code == Downloader.NOT_A_STATUS_PAGE || code == Downloader.NO_ANSWER) {
            this.activity.lastBad7Html = message;
        }
    }
}
