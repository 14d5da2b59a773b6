package com.fenrovia.engine;

import java.util.List;

/**
 * Routes scanner callbacks into the engine. Sightings go to onWifiScan, removals update the
 * nearest beacon, and ready groups go to onBeaconList.
 */
class EngineListener implements ScanCallback2 {
	final PositioningEngine engine;
	
	EngineListener(PositioningEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public void onStarted() {
	}
	
	@Override
	public void onSightings(List sightings) {
		this.engine.onWifiScan(sightings);
	}

	@Override
	public void onSightingsRemoved(List sightings) {
		this.engine.updateNearestBeacon(sightings);
	}

	@Override
	public void onGroupsReady(List readyGroups) {
		this.engine.onBeaconList(readyGroups);
	}
}
