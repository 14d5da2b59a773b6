package com.fenrovia.mymap;

import android.view.View;

/**
 * Handles the start/end panel: the banner's "take me there" opens it, a tap
 * on the start or end name picks that point from the search panel or the
 * map, the exchange icon swaps the points and the button starts the route.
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
		// The banner's button opens the panel for the place it shows; while it
		// counts a category's places (state 1) it shows no place.
		if (id == R.id.arrangepath) {
			if (((MainActivity) manager.getContext()).mapFragment.navState != 1) {
				manager.refresh();
			}
		} else if (id == R.id.startNameText) {
			// isPreviewing marks the start as the point to fill; isPendingRefresh below marks the
			// end.
			manager.isPreviewing = true;
			manager.searchPanel.show();
		} else if (id == R.id.endNameText) {
			manager.isPendingRefresh = true;
			manager.searchPanel.show();
		} else if (id == R.id.exchange) {
			// Only swaps the points; the route is not started until the button is pressed.
			manager.swapPoints();
		} else if (id == R.id.navibutton) {
			// A route needs both points; the empty field still shows its prompt.
			if (manager.getStart() == null || manager.getEnd() == null) {
				return;
			}
			// Both points go to the controller before startNavigation, which routes between them.
			manager.mapController.setStart(manager.getStart());
			manager.mapController.setDestination(manager.getEnd());
			manager.mapController.startNavigation();
		}
	}
}
