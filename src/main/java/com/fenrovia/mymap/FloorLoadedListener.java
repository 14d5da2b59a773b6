package com.fenrovia.mymap;

import com.fenrovia.engine.FloorChangeListener;

/**
 * Updates the floor controls on the UI thread once a floor has loaded.
 * 
 */
class FloorLoadedListener implements FloorChangeListener {
	final MapFragment fragment;

	FloorLoadedListener(MapFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Nothing to do on selection; the controls change only once the floor has loaded.
	 */
	@Override
	public void onFloorSelected(String floorName) {

	}

	@Override
	public void onFloorLoaded(String floorName) {
		// Floor loads can be reported off the UI thread, so the widgets are updated through
		// runOnUiThread.
		fragment.getActivity().runOnUiThread(new SpinnerUpdateRunnable(this, floorName));
	}
}
