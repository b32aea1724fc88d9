package com.lorvivex.ghostsoundsuarahantu;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio533217$17
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// showInfoDialog runs before the fields are filled, unlike the callback version;
		// updateTrackInfoText after it refreshes the text.
		owner.showInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio533217 owner;
	final AudioItem item;

	Audio533217$17(Audio533217 s, AudioItem audioitem)
	{
		owner = s;
		item = audioitem;
	}
}
