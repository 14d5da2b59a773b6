package com.fenrovia.mymap;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Refreshes the list of maps in the cloud when the user pulls the current list of cloud maps out.
 * 
 */
class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	final MapFragment fragment;

	RefreshListener(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onRefresh() {
		((MainActivity) fragment.getActivity()).mapClient.loadBuildings(new DataLoadListener(this));
	}

}
