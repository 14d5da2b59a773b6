/*
 * Shows the fragment's error dialog builder when run, so the builder must already be configured.
 */
package com.fenrovia.mymap;

/**
 * Shows an error message.
 * 
 */
class ShowDialogRunnable implements Runnable {
	final MapFragment fragment;

	ShowDialogRunnable(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.errorDialogBuilder.show();
	}
}
