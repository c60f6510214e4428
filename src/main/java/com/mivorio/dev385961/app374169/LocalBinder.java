/*
 * A Binder that carries a weakly held service object to clients in the same process.
 */
package com.mivorio.dev385961.app374169;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so a client does not keep a
 * destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check the result
     * before using it.
     */
    final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
