package com.lorvivex.ghostsoundsuarahantu;

final class Audio533219$15 implements StreamMetadataTask.DownloadCallback {
    final Audio533219 this$0;
    final AudioItem val$item;

    Audio533219$15(Audio533219 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;

    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        // Passes the item captured at construction along with the result.
        Audio533219.access$2700(this.this$0, this.val$item, result);
    }

    // Only the codes -3 and -1 keep the message.
    @Override
    public final void onStatus(String message, int code) {
        // Code -2 and all other codes leave statusMessage unchanged.
        switch(code) {
            case -3:
            case -1:
                this.this$0.statusMessage = message;
            case -2:
                return;
            default:
        }
    }
}
