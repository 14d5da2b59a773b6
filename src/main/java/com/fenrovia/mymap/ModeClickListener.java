package com.fenrovia.mymap;

import android.view.View;

import com.fenrovia.engine.FloorMapView;

/**
 * Turns center lock and rotation mode back on and hides the back button.
 * 
 */
class ModeClickListener implements View.OnClickListener {
	final MapFragment fragment;

	ModeClickListener(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// center lock mode
		MainActivity.floorMapView.setMode(MainActivity.floorMapView.getMode() | FloorMapView.MODE_CENTER_LOCK);
		// rotation mode together with it
		MainActivity.floorMapView.setMode(MainActivity.floorMapView.getMode() | FloorMapView.MODE_ROTATE);
		// The back button is hidden once the map is following the user again.
		fragment.backNaviButton.setVisibility(View.INVISIBLE);
	}

}
