package com.lorvivex.ghostsoundsuarahantu;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: screens ask it for ads, and it shows none.
 */
public final class AdManager {

    private AdManager() {}

    /** Leaves the ad's place empty and hidden. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        // A layout may be missing from a screen. GONE also gives its space back to the rest of the
        // layout.
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Starts a new ad session; without ads there is nothing to reset. */
    public static void resetSession() {
    }
}
