package com.lorvivex.ghostsoundsuarahantu;

final class Audio567357$16 implements TrackDetailsCallback
{
    final Audio567357 outer;
    final AudioItem item;

    Audio567357$16(Audio567357 audio567357, AudioItem audioitem)
    {
        outer = audio567357;
        item = audioitem;
    }

    @Override
    public final void onInfoReceived(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before the info fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        Audio567357.access$4600(outer);
        outer.infoTitle = item.title;
        // Null track info still opens the dialog, with empty artist, album and genre, rather than
        // skipping it.
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audio567357.access$4400(outer);
        outer.showingTrackInfo = true;
        Audio567357.access$4800(outer);
        outer.showDialog(2);
    }
}
