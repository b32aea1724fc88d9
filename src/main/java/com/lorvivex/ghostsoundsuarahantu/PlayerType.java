package com.lorvivex.ghostsoundsuarahantu;

/** How the app plays its tracks: streamed by the audio service. */
public enum PlayerType {
    /**
     * The only constant, so every PlayerType value is STREAM.
     */
    STREAM
}
