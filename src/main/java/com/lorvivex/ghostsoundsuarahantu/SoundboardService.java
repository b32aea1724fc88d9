package com.lorvivex.ghostsoundsuarahantu;

/**
 * The audio service that the soundboard screen binds and plays through; it answers the
 * soundboard's own actions.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        // The soundboard's intents carry this prefix, so they reach only this service.
        return "com.lorvivex.ghostsoundsuarahantu.soundboard.action.";
    }
}
