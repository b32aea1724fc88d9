package com.lorvivex.ghostsoundsuarahantu;

import android.content.Context;

/** The name the app goes by, as screens show and share it. */
public final class AppNames {

    private AppNames() {}

    /**
     * 0 is the default because getName ignores the index.
     */
    public static int getDefaultIndex(Context context) {
        return 0;
    }

    /** The app's name; the app has one, so every index gives it. */
    public static String getName(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
