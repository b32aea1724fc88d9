package com.lorvivex.ghostsoundsuarahantu;

final class Audio597966$17 implements TrackDetailsCallback {
    final Audio597966 this$0;
    final AudioItem val$a;

    Audio597966$17(Audio597966 audio597966, AudioItem audioItem) {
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
        Audio597966.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // No comment comes from the details, so it is always cleared.
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$a.path;
        Audio597966.access$5100(this.this$0);
        // Set before showDialog(2) so the dialog's setup sees that the track dialog is open.
        this.this$0.showingTrackDialog = true;
        Audio597966.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
