/*
 * Closes the progress dialog and shows a long toast saying that track info could not be fetched.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.widget.Toast;

final class Audio533219$18 implements Runnable {
    final Audio533220 activity;

    Audio533219$18(Audio533220 audio) {
        this.activity = audio;

    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        // Unlike the other two paths, this one changes no track info fields and shows no dialog.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
