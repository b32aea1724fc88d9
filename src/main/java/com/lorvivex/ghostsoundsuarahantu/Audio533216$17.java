package com.lorvivex.ghostsoundsuarahantu;

/**
 * Shows dialog 2 with only the item's own title and description; all other track fields are
 * cleared.
 */
final class Audio533216$17 implements Runnable {

    Audio533216$17(Audio533216 audio533216, AudioItem audioitem) {
        outer = audio533216;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio533216.access$4600(outer);
        Audio533216.access$4800(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        Audio533216.access$4400(outer);
        outer.trackInfoChanged = true;
        outer.showDialog(2);
    }

    final Audio533216 outer;
    final AudioItem item;
}
