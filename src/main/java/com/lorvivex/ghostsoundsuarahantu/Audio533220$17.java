package com.lorvivex.ghostsoundsuarahantu;

final class Audio533220$17 implements Runnable
{
    final Audio533220 activity;
    final AudioItem item;
    
    Audio533220$17(final Audio533220 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This fallback shows only the title and file name, with every other field cleared. Unlike
        // $16 it calls access$4800 before the fields are filled.
        this.activity.removeDialog(3);
        Audio533220.access$4600(this.activity);
        Audio533220.access$4800(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoFileName = this.item.fileName;
        Audio533220.access$4400(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
