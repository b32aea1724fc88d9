package com.lorvivex.ghostsoundsuarahantu;

/**
 * Download listener that shows track info for one item, or keeps the error text.
 */
final class Audio533217$15
	implements Downloader.DownloadListener
{
	final Audio533217 owner;
	final
	AudioItem item;

	Audio533217$15(Audio533217 s, AudioItem audioitem)
	{
		owner = s;
		item = audioitem;
	}

	@Override
	public final void onLoaded(com.lorvivex.ghostsoundsuarahantu.LoadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(java.lang.String s, int i)
	{
		// Only codes -3 and -1 keep their message as lastErrorHtml; all other codes are ignored.
		if (i == -3 || i == -1)
			owner.lastErrorHtml = s;
	}
}
