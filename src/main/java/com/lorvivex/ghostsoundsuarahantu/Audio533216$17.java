package com.lorvivex.ghostsoundsuarahantu;

/**
 * Shows dialog 2 with only the item's own title and description; all other track fields are
 * cleared.
 */
final class Audio533216$17 implements Runnable {

    Audio533216$17(Audio533220 audio533216, AudioItem audioitem) {
        outer = audio533216;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTrackInfoItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoTask = null;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio533220 outer;
    final AudioItem item;
}
