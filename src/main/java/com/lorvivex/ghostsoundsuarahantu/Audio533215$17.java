/*
 * Shows the track info dialog with only the item's title and description, after closing the
 * waiting dialog and blanking the artist, album, year and shoutcast fields.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio533215$17 implements Runnable {
	final Audio533220 audio;
	final AudioItem item;
	
	Audio533215$17(Audio533220 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
		audio.pendingTrackInfoItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoTask = null;
		// The flag and zero scroll match what the details callback sets.
		audio.showingTrackInfo = true;
		audio.showDialog(Audio533220.TRACK_INFO_DIALOG);
	}

}
