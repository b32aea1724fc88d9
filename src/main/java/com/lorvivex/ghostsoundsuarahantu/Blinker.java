/*
 * Start posts a tick to the main looper at once; each tick runs the Runnable and posts itself
 * again, until stop removes the pending tick.
 */
package com.lorvivex.ghostsoundsuarahantu;

import android.os.Handler;
import android.os.Looper;

/** Runs its Runnable on the main thread every half second while started. */
public class Blinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Clears any pending tick first, so calling start twice does not run two loops at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
