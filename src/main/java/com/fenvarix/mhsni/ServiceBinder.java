package com.fenvarix.mhsni;

import android.os.Binder;

// binder handed to bound clients, giving them the service itself
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
