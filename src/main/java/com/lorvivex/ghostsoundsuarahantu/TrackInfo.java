package com.lorvivex.ghostsoundsuarahantu;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of a sound file. */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;

    /** Gives a retriever the sound to read. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    /** The tags of the source, or null when it has none or can't be read. */
    static TrackInfo read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A sound with none of the four tags gives null, the same as an unreadable one, so
            // callers never get an empty TrackInfo.
            boolean none = info.title == null && info.artist == null && info.album == null && info.year == null;
            return none ? null : info;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every path, also after a failure, so the retriever is always released.
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }
}
