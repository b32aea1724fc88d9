/*
 * Copies the looked-up artist, album and year for one item into the owner's track-info fields,
 * clears the progress dialog and pending item, and opens the info dialog.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio533212$16 implements TrackDetailsCallback {
    final Audio533220 owner;
    final AudioItem item;

    Audio533212$16(Audio533220 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackInfo) {
        owner.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // With no details available the dialog still opens, showing empty strings in place of
        // artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoTask = null;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(Audio533220.TRACK_INFO_DIALOG);
    }
}
