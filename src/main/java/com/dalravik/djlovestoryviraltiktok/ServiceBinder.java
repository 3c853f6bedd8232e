package com.dalravik.djlovestoryviraltiktok;

import android.os.Binder;

/**
 * Binder that hands a bound client its service.
 * @param <T> - The service type
 */
public class ServiceBinder<T> extends Binder {

    /**
     * The binder holds a strong reference to the service for as long as it exists.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
