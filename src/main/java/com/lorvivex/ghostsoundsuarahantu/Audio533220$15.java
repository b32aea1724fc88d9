/*
 * Handles the download callbacks for one AudioItem on behalf of an Audio533220 activity: a
 * finished download is shown as track info, and some failure messages are kept on the activity.
 */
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
        // The item captured at construction goes along with the result, so the activity knows
        // which track it belongs to.
        this.activity.showTrackInfo(this.item, downloadResult);
    }
    
    @Override
    public final void onDownloadMessage(String message, int code) {
        // Only NO_ANSWER and NOT_A_STATUS_PAGE store the message on the activity; every other code
        // is ignored.
        switch (code) {
            default:
                break;
            case Downloader.NO_ANSWER: 
            case Downloader.NOT_A_STATUS_PAGE: {
                this.activity.lastBad7Html = message;
            }
        }
    }
}
