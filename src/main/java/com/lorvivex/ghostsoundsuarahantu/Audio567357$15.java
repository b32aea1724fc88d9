package com.lorvivex.ghostsoundsuarahantu;

final class Audio567357$15 implements StreamMetadataTask.DownloadCallback
{
    final Audio567357 outer;
    final AudioItem item;

    Audio567357$15(Audio567357 audio567357, AudioItem audioitem)
    {
        outer = audio567357;
        item = audioitem;
    }

    @Override
    public final void onDetailsReceived(DownloadResult downloadresult)
    {
        Audio567357.access$2700(outer, item, downloadresult);
    }

    @Override
    public final void onErrorCode(String s, int i)
    {
        // only error codes -3 and -1 keep their message
        if (i == -3 || i == -1)
            outer.lastErrorMessage = s;
    }
}
