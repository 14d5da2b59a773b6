package com.fenrovia.mymap;

/**
 * Fills in the refreshed list of maps and stops the refresh indicator.
 * 
 */
class RefreshDoneRunnable implements Runnable {
	final DataLoadListener wrapper;
	
	RefreshDoneRunnable(DataLoadListener wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public void run() {
		wrapper.wrapper.fragment.cloudPicker.setBuildings(((MainActivity) wrapper.wrapper.fragment.getActivity()).mapClient.getBuildings());
		// The spinner is stopped only after the list has been replaced.
		wrapper.wrapper.fragment.cloudPicker.refreshLayout.setRefreshing(false);
	}
}
