package com.fenrovia.engine;

import java.util.List;

/**
 * Routes scanner callbacks into the engine. Sightings go to onBeaconSightings, removals update the
 * nearest beacon, and ready groups go to onBeaconList.
 */
class EngineListener implements SightingListener {
	final PositioningEngine engine;
	
	EngineListener(PositioningEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public void onStarted() {
	}
	
	@Override
	public void onSightings(List sightings) {
		this.engine.onBeaconSightings(sightings);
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
