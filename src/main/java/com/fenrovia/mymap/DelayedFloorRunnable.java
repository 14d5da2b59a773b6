package com.fenrovia.mymap;

/**
 * Moves the sliding panel to the floor the user is located on.
 * 
 */
class DelayedFloorRunnable implements Runnable {
	final PositioningListener wrapper;

	DelayedFloorRunnable(PositioningListener wrapper) {
		this.wrapper = wrapper;
	}

	@Override
	public void run() {
		// The panel is shown first so that the pager position change is visible.
		wrapper.fragment.slidingTransferInfo.show();
		wrapper.fragment.slidingTransferInfo.setPagerPositionByLocatingFloorName(MainActivity.mapManager.getDirectionText());
	}

}
