package com.lorvivex.ghostsoundsuarahantu;

final class Audio533196$15 implements Downloader.DownloadCallback
{
    final Audio533220 audio;
    final AudioItem item;
	
    Audio533196$15(Audio533220 _this,AudioItem audioItem) {
        super();
        this.audio = _this;
        this.item = audioItem;
    }
	
    @Override
    public final void onDownloadFinished(DownloadResult result) {
        // A loaded result is handed to the activity, together with the item it was requested for.
        audio.showTrackInfo(item, result);
    }
	
    @Override
    public final void onDownloadMessage(String description,int errorcode) {
        // Only error codes -3 and -1 store the description; every other code is dropped without a
        // message.
        if (errorcode != -3 && errorcode != -1) {
            return;
        }
        audio.lastBad7Html = description;
    }
	
}
