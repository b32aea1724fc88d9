package com.lorvivex.ghostsoundsuarahantu;

final class Audio533196$15 implements TrackRequest.DownloadListener
{
    final Audio533196 audio;
    final AudioItem item;
	
    Audio533196$15(Audio533196 _this,AudioItem audioItem) {
        super();
        this.audio = _this;
        this.item = audioItem;
    }
	
    @Override
    public final void onLoaded(LoadResult result) {
        // A loaded result is handed to the activity, together with the item it was requested for.
        Audio533196.access$2700(audio,item,result);
    }
	
    @Override
    public final void onError(String description,int errorcode) {
        // Only error codes -3 and -1 store the description; every other code is dropped without a
        // message.
        if (errorcode != -3 && errorcode != -1) {
            return;
        }
        audio.errorMessage = description;
    }
	
}
