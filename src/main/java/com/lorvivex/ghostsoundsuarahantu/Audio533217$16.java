package com.lorvivex.ghostsoundsuarahantu;

/**
 * Callback that closes dialog 3 and opens dialog 2 with the item fields and any track metadata.
 */
final class Audio533217$16
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.infoTitle = item.title;
		// Without metadata, artist, album and year are set to empty strings so no value from an
		// earlier track stays.
		if (trackinfo != null)
		{
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoYear = trackinfo.year;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showInfoDialog();
		owner.showDialog(2);
	}

	final Audio533217 owner;
	final AudioItem item;

	Audio533217$16(Audio533217 s, AudioItem audioitem)
	{
		owner = s;
		item = audioitem;
	}
}
