package com.lorvivex.ghostsoundsuarahantu;

import android.os.Environment;

/**
 * The audio cache's settings. Caching is on and downloads start only when asked; the cache needs
 * shared storage to be mounted.
 */
public final class CacheSettings {

    private static final boolean CACHING_ENABLED = true;
    private static final boolean AUTO_DOWNLOAD_ENABLED = false;

    private CacheSettings() {}

    public static boolean isCachingEnabled() {
        return CACHING_ENABLED;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }

    /** Caching on and storage present. */
    public static boolean isAvailable() {
        // Checked on every call, since storage can be unmounted while the app runs; read-only
        // mounting counts as absent.
        return isCachingEnabled() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
