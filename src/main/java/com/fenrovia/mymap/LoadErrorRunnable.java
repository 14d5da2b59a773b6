package com.fenrovia.mymap;

/**
 * Dismisses the refresh flag and shows an error message for a failed SAILS cloud load.
 * 
 */
class LoadErrorRunnable implements Runnable {
	final DataLoadListener wrapper;
	final String message;

	LoadErrorRunnable(DataLoadListener wrapper, String message) {
		this.wrapper = wrapper;
		this.message = message;
	}

	@Override
	public void run() {
		// The spinner is stopped before the error appears so it does not keep turning behind it.
		wrapper.wrapper.fragment.cloudPicker.refreshLayout.setRefreshing(false);
		wrapper.wrapper.fragment.showLoginError(message);
	}
}
