package com.fenrovia.engine;

public class LocationResult {
	
	public FloorMap hint = null;
	/**
	 * Changed by WifiLocator as time passes. It is kept between 0.2 and 1 only on the branch where
	 * the leader is clear.
	 */
	float weight = 0;
	
	public final int index;//position of the floor in the building's floor list
	public final FloorMap floor;
	public final boolean found;//whether the location was found
	public final float confidence;
	
	/**
	 * Used for WiFi Locating results only... 
	 * @param curIndex position of the floor in the building's floor list
	 * @param curFloorPlan the matched floor, or null
	 * @param curConfidence confidence of the match
	 * @param given whether the location was found
	 */
	LocationResult(int curIndex, FloorMap curFloorPlan, float curConfidence, boolean given){
		index = curIndex;
		floor = curFloorPlan;
		found = given;
		confidence = curConfidence;
	}
}
