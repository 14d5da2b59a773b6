package com.fenrovia.mymap;

import android.view.View;
import android.widget.AdapterView;

/**
 * Loads the floor associated with the floor indicator when a new floor is
 * selected
 * 
 */
class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

	final MapFragment fragment;

	SpinnerItemSelectedListener(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int position,
			long arg3) {
		// The view is reset before a floor is loaded so the earlier pan and zoom do not carry
		// over.
		MainActivity.floorMapView.refreshFloor();
		MainActivity.floorMapView.selectFloor((String) MainActivity.mapManager.getPageNames()
				.get(position));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
