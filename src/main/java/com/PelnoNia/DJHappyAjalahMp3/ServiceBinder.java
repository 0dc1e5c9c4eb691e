package com.PelnoNia.DJHappyAjalahMp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service; the weak reference lets the service be freed.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        this.serviceRef = new WeakReference<T>(service);
    }
}
