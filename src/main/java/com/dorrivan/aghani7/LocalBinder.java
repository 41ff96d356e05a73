package com.dorrivan.aghani7;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service object itself; the reference is weak so it does not outlive it. */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
