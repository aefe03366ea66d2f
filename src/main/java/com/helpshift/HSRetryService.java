package com.helpshift;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Retries pending work once and then stops itself.
 */
public final class HSRetryService extends Service {

	/** The object that will do the work.*/
	private Dispatcher retryWorker = null;

	/**
	 * {@inheritDoc}
	 * Will be invoked when the service is called via an Intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Created on the first start and reused by later starts of this same instance.
		if (retryWorker == null) {
			retryWorker = new Dispatcher(this);
		}
		
		// Pending messages are retried before pending requests.
		retryWorker.retryPendingMessages();
		retryWorker.retryPendingRequests();
		
		// Service will not be needed anymore and should be killed.
		this.stopSelf();
		
		// Do not recreate the service after it has been killed.
		return Service.START_NOT_STICKY;
	}

	/**
	 * {@inheritDoc}
	 * This is not a bound service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind to this service.
		return null;
	}

}
