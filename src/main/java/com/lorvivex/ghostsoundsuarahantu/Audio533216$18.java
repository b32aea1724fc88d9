package com.lorvivex.ghostsoundsuarahantu;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio533216$18 implements Runnable {

    Audio533216$18(Audio533220 audio533216) {
        outer = audio533216;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio533220 outer;
}
