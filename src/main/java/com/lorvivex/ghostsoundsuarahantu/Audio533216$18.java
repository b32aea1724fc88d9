/*
 * Runnable that closes the GETTING_TRACK_INFO_DIALOG dialog and shows a long toast with the
 * unable_to_get_track_info string instead of the info dialog.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.widget.Toast;

final class Audio533216$18 implements Runnable {

    Audio533216$18(Audio533220 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio533220 outer;
}
