package com.lorvivex.ghostsoundsuarahantu;

final class Audio533220$15 implements Downloader.DownloadCallback
{
    final Audio533220 activity;
    final AudioItem item;
    
    Audio533220$15(final Audio533220 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloadFinished(final DownloadResult downloadResult) {
        this.activity.showTrackInfo(this.item, downloadResult);
    }
    
    @Override
    public final void onDownloadMessage(final String s, final int n) {
        // Only codes -1 and -3 store the message on the activity; every other code is ignored.
        switch (n) {
            default:
                break;
            case -1: 
            case -3: {
                this.activity.lastBad7Html = s;
            }
        }
    }
}
