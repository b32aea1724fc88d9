package com.lorvivex.ghostsoundsuarahantu;

/**
 * Download callback for one AudioItem; results go to the outer activity.
 */
final class Audio597966$16 implements Downloader.DownloadCallback {
    final Audio597966 this$0;
    final AudioItem val$a;

    Audio597966$16(Audio597966 audio597966, AudioItem audioItem) {
        this.this$0 = audio597966;
        this.val$a = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Audio597966.access$3300(this.this$0, this.val$a, downloadResult);
    }

    @Override
    public final void onStatus(String str, int i) {
        switch (i) {
            // Codes -3 and -1 keep the message as the activity's last error; any other status code
            // is ignored.
            case -3:
            case -1:
                this.this$0.lastErrorMessage = str;
            default:
        }
    }
}
