/*
 * Reads the stored player type, falling back to STREAM when none is saved.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.content.Context;

/** The user's playback preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {}

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw.
        return PlayerType.valueOf(name);
    }
}
