package com.lorvivex.ghostsoundsuarahantu;

final class Audio597959$16 implements TrackRequest.DownloadListener {
    private final Audio597959 activity;
    private final AudioItem item;


    Audio597959$16(Audio597959 audio597959, AudioItem audioItem) {
        this.activity = audio597959;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audio597959.access$3300(this.activity, this.item, loadResult);
    }

    @Override
    public final void onStatus(String fileName, int result) {
        // Only results -3 and -1 record the file name; all other results are ignored.
        if (result == -3 || result == -1) {
            this.activity.downloadFileName = fileName;
        }
    }
}
