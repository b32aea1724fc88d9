package com.lorvivex.ghostsoundsuarahantu;

final class Audio597959$18 implements Runnable {
    private final Audio597959 activity;
    private final AudioItem item;

    Audio597959$18(Audio597959 audio597959, AudioItem audioItem) {
        this.activity = audio597959;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-details callback, but with only the title and path
        // known.
        this.activity.removeDialog(3);
        Audio597959.access$5300(this.activity);
        Audio597959.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio597959.access$5100(this.activity);
        // Marked loaded even though only the title and path are filled.
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
