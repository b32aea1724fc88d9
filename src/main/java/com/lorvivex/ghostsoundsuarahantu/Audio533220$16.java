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
        // genre fall back to empty strings so no stale values from an earlier track are shown.
        activity.removeDialog(3);
        Audio533220.access$4600(activity);
        activity.infoTitle = item.title;
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoFileName = item.fileName;
        Audio533220.access$4400(activity);
        // The flag is set before dialog 2 is shown.
        activity.trackInfoShown = true;
        Audio533220.access$4800(activity);
        activity.showDialog(2);
    }
}
