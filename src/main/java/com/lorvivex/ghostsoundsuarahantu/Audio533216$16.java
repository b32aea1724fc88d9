/*
 * Track-details callback for one item. It closes the GETTING_TRACK_INFO_DIALOG dialog, clears the
 * pending item and the task, and fills the activity's track-info fields from the result and the
 * item's title and description. It then shows TRACK_INFO_DIALOG. The Shoutcast field is cleared
 * and the scroll position reset to 0 on every call, and all fields are set before showDialog runs.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio533216$16 implements TrackDetailsCallback {

    Audio533216$16(Audio533220 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackinfo) {
        outer.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoTask = null;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(Audio533220.TRACK_INFO_DIALOG);
    }

    final AudioItem item;
    final Audio533220 outer;
}
