/*
 * Runnable that closes the GETTING_TRACK_INFO_DIALOG dialog and shows TRACK_INFO_DIALOG for one
 * item using only its title and description. The artist, album, year and Shoutcast fields are
 * emptied, the scroll position is reset to 0, and the pending item and the task are cleared.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio533216$17 implements Runnable {

    Audio533216$17(Audio533220 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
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
        outer.showDialog(Audio533220.TRACK_INFO_DIALOG);
    }

    final Audio533220 outer;
    final AudioItem item;
}
