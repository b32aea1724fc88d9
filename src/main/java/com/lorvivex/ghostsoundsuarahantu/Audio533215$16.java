package com.lorvivex.ghostsoundsuarahantu;

final class Audio533215$16 implements TrackDetailsCallback {
	final Audio533215 audio;
	final AudioItem item;
	
	Audio533215$16(Audio533215 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 shows the track details.
		audio.removeDialog(3);
		Audio533215.access$4600(audio);
		audio.infoName = item.name;
		if (info != null) {
			audio.infoTitle = info.title;
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
		} else {
			audio.infoTitle = "";
			audio.infoArtist = "";
			audio.infoAlbum = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio533215.access$4400(audio);
		// Set just before the dialog opens, so dialog 2 is shown only with fields filled.
		audio.trackInfoLoaded = true;
		Audio533215.access$4800(audio);
		audio.showDialog(2);
	}

}
