/*
 * Callbacks the scanner's handlers call; onSightings gets copied readings, and onGroupsReady gets
 * readings grouped by zone.
 */
package com.fenrovia.engine;

import java.util.List;

interface SightingListener {

	public void onStarted();
	public void onSightings( List sightings );
	public void onSightingsRemoved( List sightingsRemoved );
	public void onGroupsReady( List grouped );
	
}
