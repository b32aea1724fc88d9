package com.lorvivex.ghostsoundsuarahantu;

final class Audio567357$17
    implements Runnable
{
    final Audio533220 outer;

    final AudioItem item;

    Audio567357$17(Audio533220 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the fallback when no details arrive. It shows dialog 2 with only the title and
        // description filled.
        outer.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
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
        outer.showDialog(Audio533220.TRACK_INFO_DIALOG);
    }
}
