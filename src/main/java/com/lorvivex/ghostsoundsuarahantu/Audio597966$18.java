/*
 * Fallback for a track info request: it closes the progress dialog, clears the pending request and
 * opens the track dialog from the item alone.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio597966$18 implements Runnable {
    final Audio533220 activity;
    final AudioItem item;

    Audio597966$18(Audio533220 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Shows the track dialog with only the title and description, leaving artist, album, year and
     * comment empty.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoTask = null;
        // The flag is set before showDialog, so the dialog setup already sees the track dialog as
        // open.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio533220.TRACK_INFO_DIALOG);
    }
}
