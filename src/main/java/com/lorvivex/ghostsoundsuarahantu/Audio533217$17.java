/*
 * Replaces the progress dialog with the track info dialog showing only the item's title and
 * description, with artist, album, year and shoutcast blanked and the pending item and task
 * cleared.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio533217$17
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
		owner.pendingTrackInfoItem = null;
		// The scroll position is reset before the fields are filled, unlike the callback version.
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoTask = null;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio533220.TRACK_INFO_DIALOG);
	}

	final Audio533220 owner;
	final AudioItem item;

	Audio533217$17(Audio533220 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}
}
