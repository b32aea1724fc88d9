/*
 * Copies track details for one audio item into the activity's track-info fields, then opens the
 * track-info dialog. A null result still opens the dialog, with artist, album and year set to
 * empty strings, while title and description always come from the item.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio597959$17 implements TrackDetailsCallback {
    private final Audio533220 activity;
    private final AudioItem item;

    Audio597959$17(Audio533220 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackInfo) {
        // The progress dialog is closed and the pending item cleared first, whether or not details
        // arrived.
        this.activity.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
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

        // The shoutcast field is always reset here, never filled from trackInfo.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoTask = null;
        // Set before the scroll position is reset and before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(Audio533220.TRACK_INFO_DIALOG);
    }
}
