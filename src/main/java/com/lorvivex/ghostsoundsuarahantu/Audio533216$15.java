package com.lorvivex.ghostsoundsuarahantu;

import com.lorvivex.ghostsoundsuarahantu.Downloader.DownloadCallback;

/**
 * Download callback bound to one item; results are forwarded to the outer object.
 */
final class Audio533216$15 implements Downloader.DownloadCallback {

    Audio533216$15(Audio533220 audio533216, AudioItem audioitem) {
        outer = audio533216;
        item = audioitem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadMessage(String s, int i) {
        // Only codes -3 and -1 store the message; other error codes are ignored.
        switch (i) {
            case -3:
            case -1:
                outer.lastBad7Html = s;
                break;
        }
    }

    final AudioItem item;
    final Audio533220 outer;
}
