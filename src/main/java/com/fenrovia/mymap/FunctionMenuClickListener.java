package com.fenrovia.mymap;

import android.view.View;

/**
 * Opens the function menu, or closes it when it is open.
 * 
 */
class FunctionMenuClickListener implements View.OnClickListener {

	final MapFragment fragment;

	FunctionMenuClickListener(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// The fragment decides whether this opens or closes the menu.
		fragment.toggleFunctionMenu();
	}
}
