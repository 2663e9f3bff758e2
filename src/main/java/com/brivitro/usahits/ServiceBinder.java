/*
 * Holds a plain reference to the service, so getService always returns that same object and
 * nothing is marshalled across processes.
 */
package com.brivitro.usahits;

import android.app.Service;
import android.os.Binder;

/**
 * Local binder: hands the bound service object itself to clients in the same process, which
 * cast it to the service class (AudioService, AudioCacheService).
 */
public class ServiceBinder extends Binder
{
	private final Service service;

	public ServiceBinder(Service service)
	{
		this.service = service;
	}

	public Service getService()
	{
		return service;
	}
}
