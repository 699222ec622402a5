package com.Melsaza.music.miiiido;

import android.os.Binder;

// Hands the service itself to a client in the same process.
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(final T service)
    {
        this.service = service;
    }

    /**
     * Returns the service object itself, so only a client in the same process can use it.
     */
    public T getService()
    {
        return service;
    }
}
