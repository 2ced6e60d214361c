/*
 * Binder returned by the app's local services, carrying the service object to a client in the same
 * process.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's local services return from onBind. A bound screen takes the service
 * itself from serviceRef; the reference is weak, so a binder still held elsewhere does not keep a
 * destroyed service alive, and get() may then return null.
 */
public class AudioBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioBinder(final T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
