/*
 * When details for one track arrive, removes the progress dialog, copies the item's title and
 * description and any artist, album and year into the activity's fields, and shows the track info
 * dialog.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio567357$16 implements TrackDetailsCallback
{
    final Audio533220 outer;
    final AudioItem item;

    Audio567357$16(Audio533220 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackinfo)
    {
        outer.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        // Clearing the pending item here and the task below marks the lookup as finished before
        // the dialog opens.
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // Null track info still opens the dialog, with empty artist, album and year, rather than
        // skipping it.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // No source fills the shoutcast field here, so it is always blanked.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoTask = null;
        outer.showingTrackInfo = true;
        // Each newly shown track's info starts scrolled to the top.
        outer.trackInfoScrollY = 0;
        outer.showDialog(Audio533220.TRACK_INFO_DIALOG);
    }
}
