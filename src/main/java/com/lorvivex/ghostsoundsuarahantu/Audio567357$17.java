package com.lorvivex.ghostsoundsuarahantu;

final class Audio567357$17
    implements Runnable
{
    final Audio533220 outer;

    final AudioItem item;

    Audio567357$17(Audio533220 audio567357, AudioItem audioitem)
    {
        outer = audio567357;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the fallback when no details arrive. It shows dialog 2 with only the title and
        // description filled.
        outer.removeDialog(3);
        outer.pendingTrackInfoItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoTask = null;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
