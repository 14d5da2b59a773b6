package com.fenrovia.mymap;

import android.view.MotionEvent;
import android.view.View;

/**
 * Collapses the function menu when the map is touched.
 */
class MapTouchListener implements View.OnTouchListener {
	final MapTouchSetupRunnable wrapper;

	MapTouchListener(MapTouchSetupRunnable wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		wrapper.fragment.functionMenu.collapse();
		// Returning false leaves the touch unconsumed, so the map still pans and clicks.
		return false;
	}
}
