package com.lorvivex.ghostsoundsuarahantu;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: a weak reference to the service itself, so a client
 * that outlives the service does not keep it in memory.
 */
public class AudioServiceBinder<T> extends Binder {

    /**
     * Cleared once the service is garbage-collected, so get() can return null and callers must
     * check before use.
     */
    public final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
