package com.lorvivex.ghostsoundsuarahantu;

/** Hears each change of a cached item's state; the key is the item's source URI. */
public interface StatusListener {
    /**
     * Called on every change, so one key can arrive many times.
     */
    void onStatusChanged(String key, CacheItem.State state);
}
