/*
 * When run, removes the getting-track-info dialog and then shows a long toast saying the track
 * info could not be fetched.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.widget.Toast;

final class Audio533220$18 implements Runnable
{
    final Audio533220 activity;
    
    Audio533220$18(final Audio533220 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio533220.GETTING_TRACK_INFO_DIALOG);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
