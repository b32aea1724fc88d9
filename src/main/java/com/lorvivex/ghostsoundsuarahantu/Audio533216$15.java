package com.lorvivex.ghostsoundsuarahantu;

import com.lorvivex.ghostsoundsuarahantu.Downloader.DownloadCallback;

/**
 * Download callback bound to one item; results are forwarded to the outer object.
 */
final class Audio533216$15 implements DownloadCallback {

    Audio533216$15(Audio533216 audio533216, AudioItem audioitem) {
        outer = audio533216;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio533216.access$2700(outer, item, result);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message; other error codes are ignored.
        switch (i) {
            case -3:
            case -1:
                outer.downloadError = s;
                break;
        }
    }

    final AudioItem item;
    final Audio533216 outer;
}
