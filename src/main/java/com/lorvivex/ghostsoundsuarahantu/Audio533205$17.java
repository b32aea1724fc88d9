/*
 * Opens the track-info dialog for one item using only its own title and description, with every
 * looked-up field blanked.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio533205$17 implements Runnable {
    final Audio533220 owner;
    final AudioItem item;

    Audio533205$17(Audio533220 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The progress dialog is removed and the pending item cleared first, so the progress
        // dialog is gone before the info dialog is shown.
        owner.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        owner.pendingTrackInfoItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoTask = null;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio533220.TRACK_INFO_DIALOG);
    }
}
