package com.fenrovia.mymap;

import com.fenrovia.floormap.Callback;

/**
 * Refreshes the cloud picker after a load; on error closes it and shows the login error.
 * 
 */
class LoadListener implements Callback {
	final MapFragment fragment;

	LoadListener(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSuccess(String result) {
		fragment.getActivity().runOnUiThread(new LoadedRunnable(this));
	}

	@Override
	public void onError(String message) {

		// Unlike onSuccess, this handler acts directly and is not posted to the UI thread.
		fragment.cloudPicker.dismiss();
		fragment.showLoginError(message);
	}
}
