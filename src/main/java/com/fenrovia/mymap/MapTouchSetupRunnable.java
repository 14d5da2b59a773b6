/*
 * Installs the touch and map-click listeners on the shared floor map view. Both listeners reach
 * the fragment through this runnable's fragment field.
 */
package com.fenrovia.mymap;

/**
 * Sets up the map to detect input.
 * 
 */
class MapTouchSetupRunnable implements Runnable {
	final MapFragment fragment;

	MapTouchSetupRunnable(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		MainActivity.floorMapView.setOnTouchListener(new MapTouchListener(this));
		MainActivity.floorMapView.setOnMapClickListener(new MapClickListener(this));
	}
}
