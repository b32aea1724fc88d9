/*
 * Takes track details for one item, closes the progress dialog and shows the track info dialog
 * filled from those details and from the item.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio533219$16 implements TrackDetailsCallback {
    final Audio533220 activity;
    final AudioItem item;

    Audio533219$16(Audio533220 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;

    }

    @Override
    public final void onTrackDetails(TrackInfo info) {
        this.activity.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        // The pending item and the task are cleared before the dialog fields are filled.
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // When info is null, artist, album and year become empty strings rather than null.
        if(info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // Shoutcast is always empty on this path, and the description comes from the item, not
        // from the details.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoTask = null;
        this.activity.showingTrackInfo = true;
        // The scroll position is reset to the top before the dialog is requested.
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(Audio533220.TRACK_INFO_DIALOG);
    }
}
