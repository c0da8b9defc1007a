/*
 * Clients read serviceRef.get(), which returns null once the service has been garbage collected,
 * so each use has to check for null.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
