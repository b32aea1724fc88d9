/*
 * Shows the track info dialog for one item with only its title and description, after closing the
 * progress dialog.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio533219$17 implements Runnable {
    final Audio533220 activity;
    final AudioItem item;

    Audio533219$17(Audio533220 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;

    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are all blanked, because this path has no details to
        // show.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The task reference is cleared, as in the details callback, before the dialog is
        // requested last.
        this.activity.trackInfoTask = null;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio533220.TRACK_INFO_DIALOG);
    }
}
