package com.lorvivex.ghostsoundsuarahantu;

final class Audio597959$17 implements TrackDetailsCallback {
    private final Audio597959 activity;
    private final AudioItem item;

    Audio597959$17(Audio597959 audio597959, AudioItem audioItem) {
        this.activity = audio597959;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before the info fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio597959.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        // With no track details, artist, album and year are set to empty strings so that no values
        // from an earlier track are shown.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }

        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio597959.access$5100(this.activity);
        // Set before access$5500 runs and before dialog 2 is shown.
        this.activity.trackInfoLoaded = true;
        Audio597959.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
