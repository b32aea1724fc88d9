package com.lorvivex.ghostsoundsuarahantu;

final class Audio533219$16 implements TrackDetailsCallback {
    final Audio533220 this$0;
    final AudioItem val$item;

    Audio533219$16(Audio533220 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;

    }

    @Override
    public final void onTrackDetails(TrackInfo info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if(info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoTask = null;
        // Set before dialog 2 is shown, so the dialog sees the fields as ready.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
    }
}
