package com.fenrovia.mymap;

import com.fenrovia.engine.Beacon;
import com.fenrovia.engine.PositionListener;

/**
 * Observes the engine for updates and forwards them to the UI thread.
 * 
 */
class RouteEngineCallback implements PositionListener {

	final MapFragment fragment;
	final MainActivity activity;

	RouteEngineCallback(MapFragment fragment, MainActivity activity) {
		this.fragment = fragment;
		this.activity = activity;
	}

	@Override
	public void onUpdate() {
		// Notifications are cleared on every engine update.
		BeaconNotifier.clear();
	}

	@Override
	public void onPositionUpdate(Beacon result) {
		// Position updates arrive off the UI thread, so the notification is posted to it.
		activity.runOnUiThread(new RouteEngineResultRunnable(this, result));
	}

}
