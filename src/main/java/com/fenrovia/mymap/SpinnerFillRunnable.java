/*
 * Fills the floor spinner with the map manager's page titles. Items use a custom layout and the
 * drop-down uses the platform's standard layout.
 */
package com.fenrovia.mymap;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * Fills the floor list view.
 * 
 */
class SpinnerFillRunnable implements Runnable {
	final MapFragment fragment;

	SpinnerFillRunnable(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		// This is skipped while no floor map view exists, which leaves the spinner's earlier
		// adapter in place.
		if (MainActivity.floorMapView != null) {
			List<String> floors = MainActivity.mapManager.getPageTitles();
			Spinner floorSpinner = (Spinner) fragment.rootView.findViewById(R.id.spinner);
			// Title positions must follow getPageNames order, because SpinnerItemSelectedListener
			// picks the floor by the same index.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(fragment.getActivity(), R.layout.spinner_item, floors);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			floorSpinner.setAdapter(adapter);
		}
	}
}
