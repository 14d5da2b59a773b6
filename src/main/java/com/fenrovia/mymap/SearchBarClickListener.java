package com.fenrovia.mymap;

import android.view.View;

/**
 * Opens the search panel when the search bar is clicked.
 * 
 */
class SearchBarClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		// The panel is ready only once the search table and its lists are built from the loaded
		// building.
		if (MainActivity.searchPanel.ready) {
			// A click before then is dropped, not queued.
			MainActivity.searchPanel.show();
		}
	}
}
