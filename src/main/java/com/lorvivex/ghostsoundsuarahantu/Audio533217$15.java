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

	Audio533217$15(Audio533220 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadMessage(String message, int code)
	{
		// Only NOT_A_STATUS_PAGE and NO_ANSWER keep their message as lastBad7Html; all other
		// codes are ignored.
		if (code == Downloader.NOT_A_STATUS_PAGE || code == Downloader.NO_ANSWER)
			owner.lastBad7Html = message;
	}
}
