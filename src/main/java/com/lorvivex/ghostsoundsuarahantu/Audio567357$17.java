package com.lorvivex.ghostsoundsuarahantu;

final class Audio567357$17
    implements Runnable
{
    final Audio567357 outer;

    final AudioItem item;

    Audio567357$17(Audio567357 audio567357, AudioItem audioitem)
    {
        outer = audio567357;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the fallback when no details arrive. It shows dialog 2 with only the title and
        // location filled.
        outer.removeDialog(3);
        Audio567357.access$4600(outer);
        Audio567357.access$4800(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audio567357.access$4400(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
