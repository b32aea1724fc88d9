/*
 * Download callback for one track item that hands the finished result to the activity's
 * showTrackInfo and keeps only some failure messages in lastBad7Html.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio567357$15 implements Downloader.DownloadCallback
{
    final Audio533220 outer;
    final AudioItem item;

    Audio567357$15(Audio533220 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadMessage(String message, int code)
    {
        // only NOT_A_STATUS_PAGE and NO_ANSWER keep their message
        if (code == Downloader.NOT_A_STATUS_PAGE || code == Downloader.NO_ANSWER)
            outer.lastBad7Html = message;
    }
}
