package com.lorvivex.ghostsoundsuarahantu;

final class Audio533219$15 implements Downloader.DownloadCallback {
    final Audio533220 this$0;
    final AudioItem val$item;

    Audio533219$15(Audio533220 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;

    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        // Passes the item captured at construction along with the result.
        this.this$0.showTrackInfo(this.val$item, result);
    }

    // Only the codes -3 and -1 keep the message.
    @Override
    public final void onDownloadMessage(String message, int code) {
        // Code -2 and all other codes leave lastBad7Html unchanged.
        switch(code) {
            case -3:
            case -1:
                this.this$0.lastBad7Html = message;
            case -2:
                return;
            default:
        }
    }
}
