/*
 * Handles a failed track info lookup by closing the progress dialog and showing a long error
 * toast, without opening the track dialog.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.widget.Toast;

final class Audio597966$19 implements Runnable {
    final Audio533220 activity;

    Audio597966$19(Audio533220 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
