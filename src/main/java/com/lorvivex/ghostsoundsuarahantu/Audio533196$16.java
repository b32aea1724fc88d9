package com.lorvivex.ghostsoundsuarahantu;

final class Audio533196$16 implements TrackInfoCallback
{
    final Audio533196 audio;
    final AudioItem item;
	
    Audio533196$16(Audio533196 _this,AudioItem audioItem) {
        super();
        this.audio = _this;
        this.item = audioItem;
    }
	
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is dismissed before dialog 2 is shown; fields are filled first so dialog 2 is
        // built from the current track.
        audio.removeDialog(3);
        Audio533196.access$4600(audio);
        audio.infoTitle = item.title;
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        Audio533196.access$4400(audio);
        audio.trackInfoShown = true;
        Audio533196.access$4800(audio);
        audio.showDialog(2);
    }
}
