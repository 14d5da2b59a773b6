package com.fenrovia.mymap;

import android.widget.Spinner;

import com.fenrovia.engine.overlay.IconOverlay;

/**
 * Changes the floor spinner and indicator to reflect the current floor and clears
 * a selected destination marker.
 * 
 */
class SpinnerUpdateRunnable implements Runnable {
	final FloorLoadedListener wrapper;
	final String floorName;

	SpinnerUpdateRunnable(FloorLoadedListener wrapper, String floorName) {
		this.wrapper = wrapper;
		this.floorName = floorName;
	}

	@Override
	public void run() {
		// Only moves the spinner to the loaded floor. Robolectric's one-argument setSelection reports
		// the selection again at once, which would load the floor again and come back here.
		((Spinner) wrapper.fragment.rootView.findViewById(R.id.spinner)).setSelection(MainActivity.mapManager.getPageNames()
				.indexOf(floorName), false);
		wrapper.fragment.floorIndicator.setText(MainActivity.mapManager.getPageTitle(floorName));
		// A floor change drops any chosen destination. The marker goes back to the pin and the
		// state returns to 1.
		if (wrapper.fragment.navState == 2) {
			if (wrapper.fragment.goalPoint != null) {
				MainActivity.floorMapView.getMarkerManager().putMarker(
						wrapper.fragment.goalPoint,
						IconOverlay.fromDrawable(wrapper.fragment.getResources().getDrawable(
								R.drawable.goal_pink)));
				wrapper.fragment.goalPoint = null;
			}
			wrapper.fragment.navState = 1;
		}

		MainActivity.floorMapView.invalidate();
	}
}
