package com.lorvivex.ghostsoundsuarahantu;

final class Audio533220$16 implements TrackDetailsCallback {
    final Audio533220 activity;
    final AudioItem item;

    Audio533220$16(Audio533220 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. With no track info, artist, album and
        // year fall back to empty strings so no stale values from an earlier track are shown.
        activity.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoTask = null;
        // The flag is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(Audio533220.TRACK_INFO_DIALOG);
    }
}
