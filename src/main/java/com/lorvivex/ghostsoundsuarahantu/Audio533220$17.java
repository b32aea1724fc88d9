package com.lorvivex.ghostsoundsuarahantu;

final class Audio533220$17 implements Runnable
{
    final Audio533220 activity;
    final AudioItem item;
    
    Audio533220$17(final Audio533220 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This fallback shows only the title and description, with every other field cleared.
        // Unlike $16 it resets the scroll position before the fields are filled.
        this.activity.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoTask = null;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio533220.TRACK_INFO_DIALOG);
    }
}
