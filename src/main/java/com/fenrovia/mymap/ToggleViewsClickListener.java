/*
 * Cancels navigation. It hides the cancel bar and floor indicator, brings back the search bar and
 * floor layout, then stops the navigation handler.
 */
package com.fenrovia.mymap;

import android.view.View;

/**
 * Switch menus on a navigation cancel.
 * 
 */
class ToggleViewsClickListener implements View.OnClickListener {

	final MapFragment fragment;

	ToggleViewsClickListener(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View arg0) {
		fragment.cancelNaviLayout.setVisibility(View.INVISIBLE);
		fragment.searchBar.setVisibility(View.VISIBLE);
		fragment.floorLayout.setVisibility(View.VISIBLE);
		fragment.floorIndicator.setVisibility(View.INVISIBLE);
		MainActivity.navigationHandler.stopNavigation();
	}

}
