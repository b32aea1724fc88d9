package com.lorvivex.ghostsoundsuarahantu;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track details could not be fetched.
 */
final class Audio597966$19 implements Runnable {
    final Audio533220 this$0;

    Audio597966$19(Audio533220 audio597966) {
        this.this$0 = audio597966;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
