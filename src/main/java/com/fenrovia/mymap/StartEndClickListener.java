package com.fenrovia.mymap;

import android.view.View;

/**
 * Handles the start/end panel: a tap on the start or end name picks that
 * point from the search panel, the exchange icon swaps the points and the
 * button starts the route.
 */
class StartEndClickListener implements View.OnClickListener {
	final StartEndManager manager;

	StartEndClickListener(StartEndManager manager) {
		this.manager = manager;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// The flags tell showDestination which point the place chosen next becomes.
		if (id == R.id.startNameText) {
			manager.isPreviewing = true;
			manager.routeListener.show();
		} else if (id == R.id.endNameText) {
			manager.isPendingRefresh = true;
			manager.routeListener.show();
		} else if (id == R.id.exchange) {
			manager.swapPoints();
		} else if (id == R.id.navibutton) {
			manager.mapController.setStart(manager.getStart());
			manager.mapController.setDestination(manager.getEnd());
			manager.mapController.startNavigation();
		}
	}
}
