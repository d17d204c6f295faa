package com.jalvaro.lagupapinka;

import android.os.Binder;

/**
 * The binder a bound client receives; it hands out the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * In-process clients get the service object itself, not a copy.
     */
    public T getService() {
        return this.service;
    }
}
