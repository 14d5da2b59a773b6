package com.fenrovia.mymap;

import android.content.DialogInterface;

/**
 * Let the user sign into the SAILS map service if he needs to.
 * 
 */
class DialogCancelListener implements DialogInterface.OnClickListener {

	final MapFragment fragment;

	DialogCancelListener(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// goto login activity
		fragment.restartSignIn();
	}
}
