/*
 * Result that LocationEngine.locate returns: level, zone, score and whether a location was found.
 * locate also sets confidence, from 0 to 1, on the result it keeps between calls.
 */
package com.fenrovia.engine;

public class BeaconLocationResult {
	
	final public int level;
	final public boolean found;
	final public FloorMap zone;
	final public float score; 	
	float confidence = 0f; //0-1
	public FloorMap alternateZone = null;
	
	BeaconLocationResult( int level, FloorMap zone, float score, boolean found ) {
		
		this.level = level;
		this.zone = zone;
		this.found = found;
		this.score = score;
	}

}
