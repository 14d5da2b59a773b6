/*
 * Forwards a click on another view to the floor spinner through performClick, so that view opens
 * the same floor drop-down as the spinner.
 */
package com.fenrovia.mymap;

import android.view.View;
import android.widget.Spinner;

/**
 * Opens the floor spinner when clicked.
 * 
 */
class SpinnerClickListener implements View.OnClickListener {

	final MapFragment fragment;
	final Spinner spinner;

	SpinnerClickListener(MapFragment fragment, Spinner spinner) {
		this.fragment = fragment;
		this.spinner = spinner;
	}

	@Override
	public void onClick(View v) {
		spinner.performClick();
	}
}
