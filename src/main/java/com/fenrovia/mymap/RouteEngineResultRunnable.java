/*
 * Carries one beacon update from RouteEngineCallback onto the UI thread. There it is shown through
 * BeaconNotifier, using the callback's activity as the context.
 */
package com.fenrovia.mymap;

import com.fenrovia.engine.Beacon;

/**
 * Shows the notification for a received beacon update.
 * 
 */
class RouteEngineResultRunnable implements Runnable {

	final RouteEngineCallback engineListener;
	final Beacon result;

	RouteEngineResultRunnable(RouteEngineCallback engineListener, Beacon result) {
		this.engineListener = engineListener;
		this.result = result;
	}

	@Override
	public void run() {
		BeaconNotifier.show(engineListener.activity, result, 0);
	}


}
