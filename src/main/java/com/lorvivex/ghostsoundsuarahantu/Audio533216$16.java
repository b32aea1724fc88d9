package com.lorvivex.ghostsoundsuarahantu;

/**
 * Fills the track-info fields from the result and replaces dialog 3 with dialog 2.
 */
final class Audio533216$16 implements TrackDetailsCallback {

    Audio533216$16(Audio533216 audio533216, AudioItem audioitem) {
        outer = audio533216;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio533216.access$4600(outer);
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre left empty.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoGenre = trackinfo.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        Audio533216.access$4400(outer);
        outer.trackInfoChanged = true;
        Audio533216.access$4800(outer);
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio533216 outer;
}
