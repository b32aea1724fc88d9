package com.lorvivex.ghostsoundsuarahantu;

import android.media.MediaMetadataRetriever;

/** The tags of a sound file. */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;

    /** The tags the retriever found in its source, or null when it found none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        boolean none = info.title == null && info.artist == null && info.album == null && info.year == null;
        return none ? null : info;
    }
}
