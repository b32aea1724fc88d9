package com.lorvivex.ghostsoundsuarahantu;

import android.widget.Toast;

final class Audio533219$18 implements Runnable {
    final Audio533220 this$0;

    Audio533219$18(Audio533220 audio) {
        this.this$0 = audio;

    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
