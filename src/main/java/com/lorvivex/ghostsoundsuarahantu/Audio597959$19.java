/*
 * Handles failure to fetch track info by closing the progress dialog and showing a long toast,
 * without touching any activity field.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.widget.Toast;

final class Audio597959$19 implements Runnable {
    private final Audio533220 activity;

    Audio597959$19(Audio533220 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
