package com.lorvivex.ghostsoundsuarahantu;

final class Audio533196$17 implements Runnable
{
    final Audio533196 audio;
    final AudioItem item;
	
    Audio533196$17(Audio533196 _this,AudioItem audioItem) {
        super();
        this.audio = _this;
        this.item = audioItem;
    }
	
    @Override
    public final void run() {
        // Fallback path that shows the info dialog with only the item's own title and description,
        // clearing every other field.
        audio.removeDialog(3);
        Audio533196.access$4600(audio);
        Audio533196.access$4800(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        Audio533196.access$4400(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
