package com.fenrovia.mymap;

/**
 * Refreshes the building list shown in the cloud picker.
 * 
 */
class LoadedRunnable implements Runnable {
	final LoadListener wrapper;

	LoadedRunnable(LoadListener wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public void run() {
		// The picker is filled from the building manager's current list.
		wrapper.fragment.cloudPicker.setBuildings(((MainActivity) wrapper.fragment
				.getActivity()).mapClient.getBuildings());
	}
}
