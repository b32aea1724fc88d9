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
        this.activity.removeDialog(3);
        // The 1 passed to makeText equals Toast.LENGTH_LONG. Dialog 3 is dismissed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
