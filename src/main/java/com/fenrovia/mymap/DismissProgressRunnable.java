package com.fenrovia.mymap;

/**
 * Initializes the map controls, refreshes the UI and dismisses the loading dialog.
 * 
 */
class DismissProgressRunnable implements Runnable {
	final LocateCallback wrapper;

	DismissProgressRunnable(LocateCallback wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public void run() {
		// The controls are set up before the UI is refreshed, and the dialog is only dismissed
		// once both are done.
		wrapper.fragment.initMapControls();
		wrapper.fragment.refreshUi();
		wrapper.fragment.loadingDialog.dismiss();
	}
}
