package com.lorvivex.ghostsoundsuarahantu;

/** Hears the tags read from a sound: null when none could be read. */
public interface TrackDetailsCallback {
    /**
     * A null trackInfo means either that the sound has no tags or that it could not be read.
     */
    void onTrackDetails(TrackInfo trackInfo);
}
