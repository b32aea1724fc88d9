package com.lorvivex.ghostsoundsuarahantu;

final class Audio597966$17 implements TrackDetailsCallback {
    final Audio533220 this$0;
    final AudioItem val$a;

    Audio597966$17(Audio533220 audio597966, AudioItem audioItem) {
        this.this$0 = audio597966;
        this.val$a = audioItem;
    }

    /**
     * Fills the track dialog fields from the fetched details, using empty strings when none were
     * found, then shows dialog 2 in place of dialog 3.
     */
    @Override
    public final void onTrackDetails(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // No comment comes from the details, so it is always cleared.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoTask = null;
        // Set before showDialog(2) so the dialog's setup sees that the track dialog is open.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
    }
}
