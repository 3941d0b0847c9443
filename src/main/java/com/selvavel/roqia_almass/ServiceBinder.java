/*
 * Lets a client in the same process reach the service object directly: it casts the IBinder it
 * receives to this class and calls getService.
 */
package com.selvavel.roqia_almass;

import android.app.Service;
import android.os.Binder;

/**
 * The binder of a local service: hands the service itself to its connection.
 */
public class ServiceBinder extends Binder
{
    private final Service service;

    public ServiceBinder(Service aService)
    {
        service = aService;
    }

    public Service getService()
    {
        return service;
    }
}
