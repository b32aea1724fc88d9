/*
 * Removes the progress dialog and shows a long toast saying the track information could not be
 * obtained.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.widget.Toast;

final class Audio533205$18 implements Runnable {
    final Audio533220 owner;

    Audio533205$18(Audio533220 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
