/*
 * Receives looked-up track details and opens the track info dialog. Artist, album and year come
 * from the details when present, and the title and description always come from the item.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio597966$17 implements TrackDetailsCallback {
    final Audio533220 activity;
    final AudioItem item;

    Audio597966$17(Audio533220 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        // Clearing the pending item and the task marks the lookup as finished for the activity.
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoTask = null;
        // Set before the dialog is shown so its setup sees that the track dialog is open.
        this.activity.showingTrackInfo = true;
        // The scroll position is reset so that the new track's dialog opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(Audio533220.TRACK_INFO_DIALOG);
    }
}
