package com.fenrovia.mymap;

import com.fenrovia.floormap.Callback;

/**
 * Draws the list of cloud maps after refreshing.  If there is an error, the
 * login error appears.
 * 
 */
class DataLoadListener implements Callback {
	final RefreshListener wrapper;

	DataLoadListener(RefreshListener wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public void onSuccess(String result) {
		// Both callbacks touch views, so each is posted to the UI thread.
		wrapper.fragment.getActivity().runOnUiThread(new RefreshDoneRunnable(this));
	}

	@Override
	public void onError(String message) {
		wrapper.fragment.getActivity().runOnUiThread(new LoadErrorRunnable(this, message));
	}
}
