package com.lorvivex.ghostsoundsuarahantu;

/**
 * Forwards stream metadata download results for one item back to its owning screen.
 */
final class Audio533205$15 implements Downloader.DownloadCallback {
    final Audio533220 owner;
    final AudioItem item;

    Audio533205$15(Audio533220 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadMessage(String message, int code) {
        // Only NOT_A_STATUS_PAGE and NO_ANSWER are recorded as the download error; every other
        // message code is ignored.
        if (code == Downloader.NOT_A_STATUS_PAGE || code == Downloader.NO_ANSWER) {
            owner.lastBad7Html = message;
        }
    }
}
