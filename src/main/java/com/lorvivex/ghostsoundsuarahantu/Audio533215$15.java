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
	public final void onDownloadMessage(String message, int code) {
		// Only NOT_A_STATUS_PAGE and NO_ANSWER update the stream's message; any other code is ignored.
		if (code == Downloader.NOT_A_STATUS_PAGE || code == Downloader.NO_ANSWER) {
			audio.lastBad7Html = message;
		}
	}

}
