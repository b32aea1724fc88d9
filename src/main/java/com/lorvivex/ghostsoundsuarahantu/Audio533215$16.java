/*
 * Receives fetched track details, closes the waiting dialog and fills the activity's track-info
 * fields from the item and the details before showing the track info dialog.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio533215$16 implements TrackDetailsCallback {
	final Audio533220 audio;
	final AudioItem item;
	
	Audio533215$16(Audio533220 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackInfo info) {
		audio.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// Null details leave artist, album and year empty; title and description always come from
		// the item.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoTask = null;
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(Audio533220.TRACK_INFO_DIALOG);
	}

}
