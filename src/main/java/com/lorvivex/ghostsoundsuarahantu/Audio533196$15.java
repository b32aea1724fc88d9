package com.lorvivex.ghostsoundsuarahantu;

final class Audio533196$15 implements Downloader.DownloadCallback
{
    final Audio533220 audio;
    final AudioItem item;
	
    Audio533196$15(Audio533220 activity,AudioItem audioItem) {
        super();
        this.audio = activity;
        this.item = audioItem;
    }
	
    @Override
    public final void onDownloadFinished(DownloadResult result) {
        // A loaded result is handed to the activity, together with the item it was requested for.
        audio.showTrackInfo(item, result);
    }
	
    @Override
    public final void onDownloadMessage(String message, int code) {
        // Only NOT_A_STATUS_PAGE and NO_ANSWER store the message; every other code is dropped
        // without a message.
        if (code != Downloader.NOT_A_STATUS_PAGE && code != Downloader.NO_ANSWER) {
            return;
        }
        audio.lastBad7Html = message;
    }
	
}
