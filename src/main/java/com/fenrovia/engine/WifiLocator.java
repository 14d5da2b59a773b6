package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WifiLocator {
	
	/**
	 * Rebuilt on every call. It holds a text trace of the last floor decision.
	 */
	public static String debugLog;
	private static LocationResult lastResult;
	
	static int minSightings = 1;//minimal sightings on building level
	static int minChoiceCount = 1;//minimal sightings on floor level
	static int windowSize = 5;
	/**
	 * Readings at or below this level do not count as sightings or matches.
	 */
	static int minRssi = -95;
	/**
	 * Base threshold for the pairwise floor comparison. The bands run from -70 up to -20 in steps
	 * of 10.
	 */
	static int floorRssi = -70;
	
	private static LocationResult cachedResult = null;
	private static int decayMs = 7000;
	private static long lastTime = 0;
	private static int unusedCount = 0;
	private static FloorMap cachedFloor = null;
	
	/**
	 * @param info IndoorMap object that pointing to a building, preloaded with rssi signature
	 * @param scans Incoming ScanResult
	 * @return LocationResult of floor level prediction
	 */
	static LocationResult locate(IndoorMap info, List scans) {
		LocationResult ret;

		// Time since the previous call. It drives how fast the weight of lastResult decays or
		// grows. On the first call it is the full clock value.
		long period = System.currentTimeMillis() - lastTime;
		lastTime = System.currentTimeMillis();
		
		debugLog="NOT IN THIS BUILDING";
		
		boolean isInBuilding = isInBuilding(info, scans);
		
		if(!isInBuilding){
			Log.i("WiFi Not in this building", Boolean.toString(isInBuilding));
			ret = new LocationResult(0, null, 0.0f, isInBuilding);
			return ret;
		}

		//a floor is already chosen: report its position in the floor list
		if(info.getCurrentFloor() != null){
			int n = 0;
			// n ends at the index of the current floor, or at the list size if that floor is
			// absent.
			for (Iterator i = info.floors.iterator(); i.hasNext() && i.next() != info.getCurrentFloor(); n++);
			ret = new LocationResult(n, info.getCurrentFloor(), 0.0f, true);
			return ret;
		}

		//overlapping algorithm
		FloorCandidate firstPick;
		FloorCandidate secondPick;
		List choices = scoreFloors(info,scans);
		Collections.sort(choices, new ScoreComparator() );

		
		  if(lastResult != null){
			  debugLog += "Choose:" + floorLabel(lastResult.floor.index) + "\r\n";
			  debugLog += "possiblity:" + Float.toString(Math.round(lastResult.weight * 100.0f) / 100.0f);
		  }
		 
		if(choices.size() == 0)	
		{
			//not in this building or no signature to test
			ret = new LocationResult(0, null, 0.0f, false);
		}
		else if (choices.size() == 1){
			FloorCandidate only = (FloorCandidate)choices.get(0);
			// A lone floor is accepted only with more than minChoiceCount matches, or when it has
			// fewer known APs than that.
			if ( only.matchCount > minChoiceCount || only.floor.wifiAps.size() < minChoiceCount){
				if (!only.floor.isBusy()){
					try {
						only.floor.loadAll((Handler) null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			lastResult = new LocationResult(only.index, only.floor, 1.0f, true);
			lastResult.weight = 1.0f;
			ret = lastResult;
			}
			else{
				ret = new LocationResult(0, null, 0.0f, false);
			}
		}
		else
		{	
		firstPick = (FloorCandidate)choices.get(0);
		secondPick = (FloorCandidate)choices.get(1);

		if (!secondPick.floor.isBusy()){
			try {
				secondPick.floor.loadAll((Handler) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			if(lastResult == null)
			{
				lastResult = new LocationResult(firstPick.index, firstPick.floor, (float)firstPick.matchCount, true);
				lastResult.weight = 1.0f;
				// A narrow lead over the runner-up starts the result at weight 0.3 instead of 1.
				if(firstPick.score - secondPick.score < 0.3){
					lastResult.weight = 0.3f;
				}
				ret = lastResult;
			}
			else
			{
				// Weight falls by one full unit for every decayMs (7 s) that has passed since the
				// last call.
				lastResult.weight -= 1.0f * period / decayMs;
				double acc = 0.0;
				for (Iterator i = choices.iterator(); i.hasNext();){
					FloorCandidate anchor = (FloorCandidate)i.next();
					if (anchor.floor == lastResult.floor){
						acc = anchor.score;
					}
				}

				//the best floor is clearly ahead
				if (!(Math.abs(firstPick.score - secondPick.score) < 0.06) && secondPick.matchCount - firstPick.matchCount <= 3){
					if (firstPick.floor == lastResult.floor || acc >= firstPick.score){
						lastResult.weight += 2.0f * period / decayMs;
					}
					if (lastResult.weight > 1.0f) {
						lastResult.weight = 1.0f;
					}
					// At weight 0.2 or below, the held floor is dropped and the current leader is
					// taken at full weight.
					if (lastResult.weight > 0.2) {
						ret = lastResult;
					}
					else {
						//re-init
						Collections.sort(choices, new ScoreComparator());
						lastResult = new LocationResult(firstPick.index, firstPick.floor, (float)firstPick.matchCount, true);
						lastResult.weight = 1.0f;
						ret = lastResult;
					}
				}
				else{
					//ambiguous: keep the last result
					lastResult.weight += 1.0f * period / decayMs;
					ret = lastResult;
				}
			}
		}
		return ret;
	}
	
	private static FloorCandidate compareFloors(FloorCandidate floor1, FloorCandidate floor2, List scans)
    {
        int hitsA = 0;
        int hitsB = 0;

        ScanResult as;
        BssidKey key;
        int i;
        int aix;
        int bix;
        int aHit;
        int bHit;

		for (Iterator iterator = scans.iterator(); iterator.hasNext();) {
			as = (ScanResult) iterator.next();
			// at every threshold the AP reaches, count a point for the floor
			// that hears it that strongly when the other floor does not
			if (as.level >= floorRssi) {
				key = new BssidKey(BssidKey.macToLong(as.BSSID), as.SSID);
				aix = Collections.binarySearch(floor1.floor.wifiAps, key);
				bix = Collections.binarySearch(floor2.floor.wifiAps, key);
				for (i = 50; i >= 0; i -= 10) {
					if (as.level >= floorRssi + i) {
						aHit = aix;
						if (aix >= 0
								&& ((BssidKey) floor1.floor.wifiAps.get(aix)).level < floorRssi + i)
							aHit = -1;
						bHit = bix;
						if (bix >= 0
								&& ((BssidKey) floor2.floor.wifiAps.get(bix)).level < floorRssi + i)
							bHit = -1;
						if ((aHit >= 0 && bHit >= 0)
								|| (aHit < 0 && bHit < 0))
							continue;
						// At this point exactly one hit is non-negative, so this comparison picks
						// that floor.
						if (aHit > bHit)
							hitsA++;
						else
							hitsB++;
					}
				}
			}
		}
        
        int matchesA = floor1.matchCount;
        int matchesB = floor2.matchCount;
        // A floor with no matches gets score 0, which also avoids dividing by zero.
        if (matchesA == 0){
        	matchesA = 1;
        	hitsA = 0;
        }
        if (matchesB == 0){
        	matchesB = 1;
        	hitsB = 0;
        }
        floor1.score = (double) hitsA/matchesA;
        floor2.score = (double) hitsB/matchesB;

        if (hitsA >= hitsB)
            return floor1;
        else
            return floor2;
    }

	/**
	 * @param in a numeric index of floor
	 * @return B01 ~ B09 or B10 and below for basements, Lobby for 0,
	 *         F01 ~ F09 or F10 and above for upper floors
	 */
	private static String floorLabel(int in){
		String ret = null;
		
		if(in <= -10)
			ret = "B" + Integer.toString(-in);
		else if(in > -10 && in < 0)
			ret = "B0" + Integer.toString(-in);
		else if(in == 0)
			ret = "Lobby";
		else if(in < 10 && in > 0)
			ret = "F0" + Integer.toString(in);
		else if(in >= 10)
			ret = "F" + Integer.toString(in);	
		return ret;
	}
	
    /**
     * Returns whether or not the given set of readings appears to be in the
     * building at all, by examining if enough of them are > some threshold, thus having
     *  enough "sightings"
     */

	static boolean isInBuilding(IndoorMap info, List scans)
    {
        int sightings = 0;
        for (Iterator i = scans.iterator(); i.hasNext(); )
        {
        	ScanResult as = (ScanResult)i.next();
            int ix = 0;

            ix = Collections.binarySearch(info.beacons, new BssidKey(BssidKey.macToLong(as.BSSID), as.SSID));
            if (ix < 0)
            	continue;
            BssidKey bssid = (BssidKey)info.beacons.get(ix);
            if (bssid.level > (double)minRssi && (double)as.level > (double)minRssi)
                sightings++;
            // Exits early once enough sightings are found.
            if (sightings >= minSightings)
                break;
        }
        if (sightings < minSightings)
            return false;
        else
            return true;
    }
    
    /**
     * Scores every floor by how many of the readings it hears above the rssi threshold,
     * then compares the floors pairwise.
     */
	static List scoreFloors(IndoorMap info, List scans)
    {
		List choices = new ArrayList();
        int fix = 0;

        for (Iterator i = info.floors.iterator(); i.hasNext();) {
			FloorMap aFloor = (FloorMap) i.next();
			int bix = 0;
			int matchCount = 0;
			ScanResult as;
			for (Iterator j = scans.iterator(); j.hasNext();) {
				as = (ScanResult) j.next();
				if (as.level > minRssi) {
					bix = Collections.binarySearch(aFloor.wifiAps,
							new BssidKey(BssidKey.macToLong(as.BSSID),
									as.SSID));
					if (bix >= 0
							&& ((BssidKey) aFloor.wifiAps.get(bix)).level > (double) minRssi)
						matchCount++;
				}
			}
			FloorCandidate fc = new FloorCandidate(fix, aFloor);
			fc.matchCount = matchCount;
			choices.add(fc);
			fix++;
		}
        
        int ix = 0;
        // Throws if the building has no floors.
        FloorCandidate max = (FloorCandidate)choices.get(0);

        // Chains the comparisons so the running winner meets each later floor. Each comparison
        // overwrites the score of both floors in the pair, so earlier floors keep the score from
        // their last comparison.
        for (Iterator i = choices.iterator(); i.hasNext(); )
        {
        	//compare the running winner with the next floor
            i.next();
            if (ix == choices.size() - 1)
                break;
            ix++;
            FloorCandidate t1 = (FloorCandidate)choices.get(ix);
            max = compareFloors(max, t1, scans);
        }
        
        debugLog="LEVEL2 MATCHED\r\n";
    	for(int i=0;i<choices.size();i++)
    	{
    		debugLog+=floorLabel(((FloorCandidate)choices.get(i)).floor.index) + 
    				" mc:" + Integer.toString(((FloorCandidate)choices.get(i)).matchCount) + 
    				" score:" + Double.toString(Math.round(((FloorCandidate)choices.get(i)).score * 100) / (double) 100) + "\r\n";
    	}

        return choices;
    }
		
}
