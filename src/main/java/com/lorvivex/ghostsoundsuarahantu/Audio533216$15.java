/*
 * Download callback bound to one Audio533220 activity and one AudioItem: a finished download is
 * passed with the item to the activity's showTrackInfo, and the message text for some codes is
 * stored on the activity.
 */
package com.lorvivex.ghostsoundsuarahantu;

import com.lorvivex.ghostsoundsuarahantu.Downloader.DownloadCallback;

final class Audio533216$15 implements Downloader.DownloadCallback {

    Audio533216$15(Audio533220 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadMessage(String message, int code) {
        // Only NOT_A_STATUS_PAGE and NO_ANSWER store the message; other error codes are ignored.
        switch (code) {
            case Downloader.NOT_A_STATUS_PAGE:
            case Downloader.NO_ANSWER:
                // Overwrites any earlier message, so only the latest one is kept.
                outer.lastBad7Html = message;
                break;
        }
    }

    final AudioItem item;
    final Audio533220 outer;
}
