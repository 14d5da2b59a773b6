package com.fenrovia.mymap;

import android.app.ProgressDialog;
import android.os.Handler;

import com.fenrovia.engine.ReadyListener;

/**
 * Centers and zooms the map on the user's location once it is available, and shows or
 * dismisses the positioning progress dialog.
 * 
 */
class PositioningListener implements ReadyListener {
	final MapFragment fragment;

	PositioningListener(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReady() {
		// The map is centred only while a location marker exists and the map is not already
		// centred.
		if (MainActivity.floorMapView.isCenterLocked() && !MainActivity.floorMapView.isCurrentFloorSelected()) {
			if (MainActivity.mapManager.hasValidPosition()) {
				MainActivity.floorMapView.ensureBrowseFloor();
				MainActivity.floorMapView.setAnimationToZoom( (byte) 19);
				// The floor panel is moved two seconds later, after the centring and zoom
				// animation has begun.
				new Handler().postDelayed(new DelayedFloorRunnable(this), 2000);
			}
		}
		
		// The positioningShown flag makes the positioning dialog appear at most once for each fragment: once
		// in the building, until the first position closes it below.
		if (fragment.positioningShown == false) {
			if (MainActivity.mapManager.isDirectionValid()){
				fragment.progress = ProgressDialog.show(fragment.getActivity(), "", fragment.getString(R.string.positioning), true, true);
				fragment.positioningShown = true;
			}
		}

		// The dialog is only created inside the branch above, so there may be none to close.
		if (MainActivity.mapManager.hasValidPosition() && fragment.progress != null) {
			fragment.progress.dismiss();
		}
	}
}
