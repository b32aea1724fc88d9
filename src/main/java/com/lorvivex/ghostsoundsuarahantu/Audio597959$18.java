package com.lorvivex.ghostsoundsuarahantu;

final class Audio597959$18 implements Runnable {
    private final Audio533220 activity;
    private final AudioItem item;

    Audio597959$18(Audio533220 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-details callback, but with only the title and
        // description known.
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
        // Marked loaded even though only the title and description are filled.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio533220.TRACK_INFO_DIALOG);
    }
}
