package com.fenrovia.mymap;

import android.view.View;
import android.widget.Toast;

import com.fenrovia.engine.FloorMapView;

/**
 * Locate the user on the map if possible.  Tracking and rotation will follow the user if possible.
 * 
 */
class LocateClickListener implements View.OnClickListener {
	final MapFragment fragment;

	LocateClickListener(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if(!MainActivity.mapManager
				.isDirectionValid()) {
			Toast.makeText(fragment.getActivity(), R.string.not_in_this_building,
					Toast.LENGTH_SHORT).show();
			// Outside the building every mode flag is cleared.
			MainActivity.floorMapView.setMode(0);
		} else {
			// mode between center lock and rotation
			// if has position marker
			if (MainActivity.floorMapView.isCenterLocked()) {
				// toggle rotation mode
				if ((MainActivity.floorMapView.getMode() & FloorMapView.MODE_ROTATE) == FloorMapView.MODE_ROTATE) {
					MainActivity.floorMapView.setMode(MainActivity.floorMapView.getMode() & ~FloorMapView.MODE_ROTATE);
				} else {
					MainActivity.floorMapView.setMode(MainActivity.floorMapView.getMode() | FloorMapView.MODE_ROTATE);

					fragment.backNaviButton.setVisibility(View.INVISIBLE);
				}
	
			} else {
				// Without a marker only center lock is added, and rotation is left unchanged.
				MainActivity.floorMapView.setMode(MainActivity.floorMapView.getMode() | FloorMapView.MODE_CENTER_LOCK);
			}
		}		
	}

}
