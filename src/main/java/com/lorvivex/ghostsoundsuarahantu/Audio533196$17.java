/*
 * Fallback that closes the progress dialog and shows the track-info dialog with only the item's
 * title and description. The artist, album, year and shoutcast fields are blanked, and the scroll
 * position is reset to the top.
 */
package com.lorvivex.ghostsoundsuarahantu;

final class Audio533196$17 implements Runnable
{
    final Audio533220 audio;
    final AudioItem item;
	
    Audio533196$17(Audio533220 activity,AudioItem audioItem) {
        super();
        this.audio = activity;
        this.item = audioItem;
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
        audio.showingTrackInfo = true;
        audio.showDialog(Audio533220.TRACK_INFO_DIALOG);
    }
}
