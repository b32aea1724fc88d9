package com.lorvivex.ghostsoundsuarahantu;

final class Audio597966$18 implements Runnable {
    final Audio533220 this$0;
    final AudioItem val$a;

    Audio597966$18(Audio533220 audio597966, AudioItem audioItem) {
        this.this$0 = audio597966;
        this.val$a = audioItem;
    }

    /**
     * Shows the track dialog with only the title and description, leaving artist, album, year and
     * comment empty.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoTask = null;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
