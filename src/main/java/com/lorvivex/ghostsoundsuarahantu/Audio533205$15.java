package com.lorvivex.ghostsoundsuarahantu;

/**
 * Forwards stream metadata download results for one item back to its owning screen.
 */
final class Audio533205$15 implements StreamMetadataTask.DownloadCallback {
    final Audio533205 owner;
    final AudioItem item;

    Audio533205$15(Audio533205 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        Audio533205.access$2700(owner, item, result);
    }

    @Override
    public final void onDownloadMessage(String value, int code) {
        // Only codes -3 and -1 are recorded as the download error; every other message code is
        // ignored.
        if (code == -3 || code == -1) {
            owner.downloadError = value;
        }
    }
}
