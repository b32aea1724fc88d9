package com.lorvivex.ghostsoundsuarahantu;

final class Audio533219$17 implements Runnable {
    final Audio533220 this$0;
    final AudioItem val$item;

    Audio533219$17(Audio533220 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;

    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoScrollY = 0;
        // Same result as a lookup with null info: only title and description come from the item,
        // and the rest is blank.
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoTask = null;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
