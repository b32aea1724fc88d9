package com.lorvivex.ghostsoundsuarahantu;

/**
 * Download callback for one AudioItem; results go to the outer activity.
 */
final class Audio597966$16 implements Downloader.DownloadCallback {
    final Audio533220 activity;
    final AudioItem item;

    Audio597966$16(Audio533220 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadResult) {
        this.activity.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onDownloadMessage(String message, int code) {
        switch (code) {
            // NOT_A_STATUS_PAGE and NO_ANSWER keep the message as the activity's last error; any
            // other code is ignored.
            case Downloader.NOT_A_STATUS_PAGE:
            case Downloader.NO_ANSWER:
                this.activity.lastBad7Html = message;
            default:
        }
    }
}
