/*
 * Lets a client in the same process reach the service object directly, without IPC.
 */
package com.torlelor.FrenchPhrases;

import android.os.Binder;

/**
 * The binder that a bound client casts to reach the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
