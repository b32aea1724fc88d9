package com.lorvivex.ghostsoundsuarahantu;

final class Audio597959$16 implements Downloader.DownloadCallback {
    private final Audio533220 activity;
    private final AudioItem item;


    Audio597959$16(Audio533220 audio597959, AudioItem audioItem) {
        this.activity = audio597959;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult loadResult) {
        this.activity.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onDownloadMessage(String fileName, int result) {
        // Only results -3 and -1 keep the message; all other results are ignored.
        if (result == -3 || result == -1) {
            this.activity.lastBad7Html = fileName;
        }
    }
}
