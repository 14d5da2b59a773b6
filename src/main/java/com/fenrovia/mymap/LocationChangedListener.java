package com.fenrovia.mymap;

import com.fenrovia.engine.MessageListener;

/**
 * Refreshes the transfer info in the sliding panel while routing is active.
 * 
 */
class LocationChangedListener implements MessageListener {
	final MapFragment fragment;

	LocationChangedListener(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onMessage(String msg) {
		// Engine messages are ignored unless a route is active.
		if (MainActivity.navigationHandler.isNavigating()) {
			fragment.slidingTransferInfo.update(MainActivity.navigationHandler.getRoutePoints(), true);
		}
	}
}
