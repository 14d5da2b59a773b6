package com.fenrovia.mymap;

import com.fenrovia.engine.MapFeature;

/**
 * Passes a selected map feature to the map fragment to show it as the destination.
 * 
 */
class RouteMarkerListener implements NodeSelectionListener {

	final ProjectLoadTask wrapper;

	RouteMarkerListener(ProjectLoadTask wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public void onNodeSelected(MapFeature feature) {
		// The feature is passed on as it arrives, and no null check is made here.
		wrapper.callback.fragment.showDestination(feature);
	}

}
