/*
 * Replaces the progress dialog with the track info dialog, filling the owner's fields from the
 * looked-up details; title and description always come from the item, and the shoutcast field is
 * always blank.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio533217$16
	implements TrackDetailsCallback
{

	@Override
	public final void onTrackDetails(TrackInfo trackinfo)
	{
		owner.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping earlier values.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoTask = null;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(Audio533220.TRACK_INFO_DIALOG);
	}

	final Audio533220 owner;
	final AudioItem item;

	Audio533217$16(Audio533220 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}
}
