package com.ralteza.schlagerantenne;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. Clients reach the service through serviceRef,
 * which does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // get() returns null once the service has been collected, so clients must check it.
        serviceRef = new WeakReference<T>(service);
    }
}
