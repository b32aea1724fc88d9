package com.lorvivex.ghostsoundsuarahantu;

/**
 * Fills the owner's track fields from fetched details, then swaps dialog 3 for dialog 2.
 */
final class Audio533205$16 implements TrackDetailsCallback {
    final Audio533205 owner;
    final AudioItem item;

    Audio533205$16(Audio533205 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio533205.access$4600(owner);
        owner.trackTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year left empty.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // The comment field is always reset, whether or not details arrived.
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audio533205.access$4400(owner);
        // Set after the fields are filled so readers of the flag see complete values.
        owner.trackInfoLoaded = true;
        Audio533205.access$4800(owner);
        owner.showDialog(2);
    }
}
