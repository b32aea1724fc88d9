package com.lorvivex.ghostsoundsuarahantu;

final class Audio533215$15 implements Downloader.DownloadCallback {
	final Audio533220 audio;
	final AudioItem item;
	
	Audio533215$15(Audio533220 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult r) {
		// Every download result is passed to the outer activity along with the item it was started
		// for.
		audio.showTrackInfo(item, r);
	}

	@Override
	public final void onDownloadMessage(String status, int level) {
		// Only levels -3 and -1 update the shown stream status; any other level is ignored.
		if (level == -3 || level == -1) {
			audio.lastBad7Html = status;
		}
	}

}
