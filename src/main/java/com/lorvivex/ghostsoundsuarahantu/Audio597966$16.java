package com.lorvivex.ghostsoundsuarahantu;

/**
 * Download callback for one AudioItem; results go to the outer activity.
 */
final class Audio597966$16 implements Downloader.DownloadCallback {
    final Audio533220 this$0;
    final AudioItem val$a;

    Audio597966$16(Audio533220 audio597966, AudioItem audioItem) {
        this.this$0 = audio597966;
        this.val$a = audioItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadResult) {
        this.this$0.showTrackInfo(this.val$a, downloadResult);
    }

    @Override
    public final void onDownloadMessage(String str, int i) {
        switch (i) {
            // Codes -3 and -1 keep the message as the activity's last error; any other status code
            // is ignored.
            case -3:
            case -1:
                this.this$0.lastBad7Html = str;
            default:
        }
    }
}
