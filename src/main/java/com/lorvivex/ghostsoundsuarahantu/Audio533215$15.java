package com.lorvivex.ghostsoundsuarahantu;

final class Audio533215$15 implements StreamMetadataTask.DownloadCallback {
	final Audio533215 audio;
	final AudioItem item;
	
	Audio533215$15(Audio533215 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult r) {
		// Every download result is passed to the outer activity along with the item it was started
		// for.
		Audio533215.access$2700(audio, item, r);
	}

	@Override
	public final void onStatus(String status, int level) {
		// Only levels -3 and -1 update the shown stream status; any other level is ignored.
		if (level == -3 || level == -1) {
			audio.streamStatus = status;
		}
	}

}
