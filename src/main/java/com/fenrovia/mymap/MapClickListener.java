/*
 * Treats taps on the floor map as a small state machine kept in the fragment's navState, with
 * goalPoint holding the highlighted feature. Only states 1 and 2 react. A tap on empty map in
 * state 1 clears all markers and the banner and returns to state 0. In state 2, the same tap
 * restores the highlighted feature to the pink goal icon, shows the search-results banner again
 * and returns to state 1. A tap on markers makes the first one the goal, marks it, hands it to
 * startEndManager and moves to state 2.
 */
package com.fenrovia.mymap;

import com.fenrovia.engine.MapFeature;
import com.fenrovia.engine.overlay.IconOverlay;

import java.util.List;

/**
 * Handles clicks on the map: selects or clears the destination marker and updates the banner.
 * 
 */
class MapClickListener implements com.fenrovia.engine.MapClickListener {
	final MapTouchSetupRunnable wrapper;

	MapClickListener(MapTouchSetupRunnable wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public void onMapClick(int x, int y) {
		if (wrapper.fragment.navState == 1 || wrapper.fragment.navState == 2) {
			// These are the markers under the tap point; only the first one is used below.
			List<MapFeature> locations = MainActivity.floorMapView.getMarkerManager().getMarkersAt(x, y);
			if (locations.size() == 0) {
				if (wrapper.fragment.navState == 1) {
					MainActivity.floorMapView.getMarkerManager().clearMarkers();
					MainActivity.floorMapView.invalidate();
					wrapper.fragment.notifyBanner.hideInfo();
					wrapper.fragment.navState = 0;
				}
				else {
					if (wrapper.fragment.goalPoint != null) {
						MainActivity.floorMapView.getMarkerManager().putMarker(
								wrapper.fragment.goalPoint,
								IconOverlay.fromDrawable(wrapper.fragment.getResources().getDrawable(
										R.drawable.goal_pink)));
						wrapper.fragment.goalPoint = null;
					}
					wrapper.fragment.navState = 1;
					wrapper.fragment.notifyBanner.showDetail(wrapper.fragment.searchResults);
					MainActivity.floorMapView.invalidate();
				}
			} else {
				if (wrapper.fragment.navState == 4) {
					if (MainActivity.startEndManager.isPreviewing) {
						MainActivity.startEndManager.setStartPoint(wrapper.fragment.goalPoint);
	
					} else if (MainActivity.startEndManager.isPendingRefresh) {
						MainActivity.startEndManager.setEndPoint(wrapper.fragment.goalPoint);
	
					}
					wrapper.fragment.goalPoint = null;
					wrapper.fragment.showRouteMarkers();
				} else {
					// The previous goal goes back to the ordinary pink icon, so only one feature
					// looks selected at a time.
					if (wrapper.fragment.goalPoint != null) {
						MainActivity.floorMapView.getMarkerManager().putMarker(
								wrapper.fragment.goalPoint,
								IconOverlay.fromDrawable(wrapper.fragment.getResources()
										.getDrawable(R.drawable.goal_pink)));
						wrapper.fragment.goalPoint = null;
					}
					wrapper.fragment.goalPoint = locations.get(0);
					// The destination icon depends on whether the direction is valid in this
					// building.
					if(MainActivity.mapManager.isDirectionValid()) {
						MainActivity.floorMapView.getMarkerManager().putMarker(
								wrapper.fragment.goalPoint,
								IconOverlay.fromDrawable(wrapper.fragment.getResources().getDrawable(
										R.drawable.destination)));
					} else {
						MainActivity.floorMapView.getMarkerManager().putMarker(
								wrapper.fragment.goalPoint,
								IconOverlay.fromDrawable(wrapper.fragment.getResources().getDrawable(
										R.drawable.map_destination)));
					}	
					// While the start/end manager is previewing or waiting for a refresh, the tap
					// fills its start or end slot. Otherwise the feature becomes the end point and
					// the banner shows it.
					if (MainActivity.startEndManager.isPreviewing) {
						MainActivity.startEndManager.setStartPoint(wrapper.fragment.goalPoint);
	
					} else if (MainActivity.startEndManager.isPendingRefresh) {
						MainActivity.startEndManager.setEndPoint(wrapper.fragment.goalPoint);
	
					}
	
					else {
						wrapper.fragment.notifyBanner.setSelectedPath(wrapper.fragment.goalPoint);
						MainActivity.startEndManager.setEndPoint(wrapper.fragment.goalPoint);
	
					}
					// State 2 means a single goal is highlighted. Tapping empty map or loading
					// another floor drops it back to state 1.
					wrapper.fragment.navState = 2;
				}
			}
		}
	}

}
