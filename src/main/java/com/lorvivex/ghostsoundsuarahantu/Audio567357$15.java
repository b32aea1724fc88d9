package com.lorvivex.ghostsoundsuarahantu;

final class Audio567357$15 implements Downloader.DownloadCallback
{
    final Audio533220 outer;
    final AudioItem item;

    Audio567357$15(Audio533220 audio567357, AudioItem audioitem)
    {
        outer = audio567357;
        item = audioitem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadMessage(String s, int i)
    {
        // only error codes -3 and -1 keep their message
        if (i == -3 || i == -1)
            outer.lastBad7Html = s;
    }
}
