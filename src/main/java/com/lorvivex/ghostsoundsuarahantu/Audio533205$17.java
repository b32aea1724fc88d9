package com.lorvivex.ghostsoundsuarahantu;

/**
 * Fallback path that opens dialog 2 with only the item's title and description.
 */
final class Audio533205$17 implements Runnable {
    final Audio533205 owner;
    final AudioItem item;

    Audio533205$17(Audio533205 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio533205.access$4600(owner);
        Audio533205.access$4800(owner);
        // Artist, album, year and comment are cleared so no values from an earlier track remain.
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audio533205.access$4400(owner);
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
