package com.lorvivex.ghostsoundsuarahantu;

import android.widget.Toast;

final class Audio597959$19 implements Runnable {
    private final Audio533220 activity;

    Audio597959$19(Audio533220 audio597959) {
        this.activity = audio597959;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
