/*
 * Receives looked-up track details, closes the progress dialog, clears the pending item and copies
 * the result into the activity's track-info fields before it shows the info dialog. On a null
 * result, artist, album and year fall back to empty strings. Title and description always come
 * from the item.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio533196$16 implements TrackDetailsCallback
{
    final Audio533220 audio;
    final AudioItem item;
	
    Audio533196$16(Audio533220 activity,AudioItem audioItem) {
        super();
        this.audio = activity;
        this.item = audioItem;
    }
	
    @Override
    public final void onTrackDetails(TrackInfo info) {
        audio.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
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
