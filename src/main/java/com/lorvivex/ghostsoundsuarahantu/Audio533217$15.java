package com.lorvivex.ghostsoundsuarahantu;

/**
 * Download listener that shows track info for one item, or keeps the error text.
 */
final class Audio533217$15
	implements Downloader.DownloadCallback
{
	final Audio533220 owner;
	final
	AudioItem item;

	Audio533217$15(Audio533220 s, AudioItem audioitem)
	{
		owner = s;
		item = audioitem;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadMessage(java.lang.String s, int i)
	{
		// Only codes -3 and -1 keep their message as lastBad7Html; all other codes are ignored.
		if (i == -3 || i == -1)
			owner.lastBad7Html = s;
	}
}
