package com.fenrovia.mymap;

import android.content.DialogInterface;

/**
 * Fills the cloud picker with the building list when the dialog is shown.
 * 
 */
class DialogShowListener implements DialogInterface.OnShowListener {

	final MapFragment fragment;

	DialogShowListener(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// The list is refilled from the building manager each time the dialog is shown.
		fragment.cloudPicker.setBuildings(((MainActivity) fragment.getActivity()).mapClient.getBuildings());
	}

}
