package com.lorvivex.ghostsoundsuarahantu;

final class Audio533215$17 implements Runnable {
	final Audio533215 audio;
	final AudioItem item;
	
	Audio533215$17(Audio533215 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio533215.access$4600(audio);
		Audio533215.access$4800(audio);
		audio.infoName = item.name;
		audio.infoTitle = "";
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio533215.access$4400(audio);
		audio.trackInfoLoaded = true;
		audio.showDialog(2);
	}

}
