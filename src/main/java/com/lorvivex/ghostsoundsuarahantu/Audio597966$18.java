package com.lorvivex.ghostsoundsuarahantu;

final class Audio597966$18 implements Runnable {
    final Audio597966 this$0;
    final AudioItem val$a;

    Audio597966$18(Audio597966 audio597966, AudioItem audioItem) {
        this.this$0 = audio597966;
        this.val$a = audioItem;
    }

    /**
     * Shows the track dialog with only the title and path, leaving artist, album, year and comment
     * empty.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio597966.access$5300(this.this$0);
        Audio597966.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$a.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.val$a.path;
        Audio597966.access$5100(this.this$0);
        this.this$0.showingTrackDialog = true;
        this.this$0.showDialog(2);
    }
}
