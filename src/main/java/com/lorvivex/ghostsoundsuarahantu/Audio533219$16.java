package com.lorvivex.ghostsoundsuarahantu;

final class Audio533219$16 implements TrackDetailsCallback {
    final Audio533219 this$0;
    final AudioItem val$item;

    Audio533219$16(Audio533219 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio533219.access$4600(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        if(info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }

        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$item.description;
        Audio533219.access$4400(this.this$0);
        // Set before dialog 2 is shown, so the dialog sees the fields as ready.
        this.this$0.trackInfoReady = true;
        Audio533219.access$4800(this.this$0);
        this.this$0.showDialog(2);
    }
}
