package com.lorvivex.ghostsoundsuarahantu;

final class Audio533219$17 implements Runnable {
    final Audio533219 this$0;
    final AudioItem val$item;

    Audio533219$17(Audio533219 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;

    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio533219.access$4600(this.this$0);
        Audio533219.access$4800(this.this$0);
        // Same result as a lookup with null info: only title and description come from the item,
        // and the rest is blank.
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$item.description;
        Audio533219.access$4400(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
