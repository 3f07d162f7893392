/*
 * Wraps a service in a Binder so a local client can get the service object; serviceReference.get()
 * returns null once the service has been collected.
 */
package com.mivorio.dev241278.app329489;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service. Clients read the service from serviceReference; the weak
 * reference keeps a binder that outlives its service from holding it in memory.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
