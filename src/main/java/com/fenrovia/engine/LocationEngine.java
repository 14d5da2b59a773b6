/*
 * Decides which floor of an IndoorMap the device is on from smoothed beacon readings. locate first
 * checks that enough readings match the map's connector beacons. If the map already has a current
 * floor, locate returns it. Otherwise it scores each floor with rankCandidates, which counts
 * matches and then runs pairwise pickBetter comparisons over RSSI thresholds, and sorts the
 * results. All state is static, so one previous result and its decaying confidence carry over
 * between calls. That choice is kept until its confidence drops to 0.20 or below. debugLog
 * collects text that StatusUpdater copies to debugView.
 */
package com.fenrovia.engine;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationEngine {


	//Rules engine applied to rssi values in combination with map topology
	
	static int minSightings = 1;
	/**
	 * With the value 1, a lone candidate with at most one match is rejected if its zone lists any
	 * wifi AP.
	 */
	static int minChoiceCount = 1;
	static int windowSize = 5;
	
	/**
	 * A reading, and the stored bestRssi it matches, must beat this to count in hasEnoughSightings
	 * and in rankCandidates' match counts.
	 */
	static int minRssi = -95;
	/**
	 * Base of pickBetter's thresholds, which run from floorRssi+50 (-50) down to floorRssi (-100)
	 * in steps of 5.
	 */
	static int floorRssi = -100; //ignore anything below this
	
	
	public static TextView debugView = null;
	public static String debugLog = null;
	public static Activity activity = null;
	
	/**
	 * The choice locate keeps between calls; confidence decay and recovery apply only to this
	 * object.
	 */
	private static BeaconLocationResult previousResult = null;
	private static BeaconLocationResult currentResult = null;
	/**
	 * A gap of 5000 ms between calls removes a full 1.0 of confidence.
	 */
	private static int intervalMs = 5 * 1000; //interval over which confidence decays by 1
	/**
	 * Starts at 0, so elapsed on the first call is the whole clock value. That call never reaches
	 * the decay step because previousResult is still null.
	 */
	private static long lastTime = 0L;
	private static int sampleCount = 0;
	private static FloorMap currentZone = null;
	
	


	/**
	 * lastTime is refreshed before the early returns, so elapsed always measures the gap since the
	 * previous call of any kind.
	 */
	static BeaconLocationResult locate( IndoorMap map, List currentSightings ) {
		
	    long elapsed = System.currentTimeMillis() - lastTime;
		lastTime = System.currentTimeMillis();
		BeaconLocationResult result = null;
		debugLog = "NOT IN THIS BUILDING";
		
		boolean footprintHit = hasEnoughSightings( map, currentSightings );
				
		if( !footprintHit ) {
			
			Log.i( "Not in this building", Boolean.toString(footprintHit) );
			result = new BeaconLocationResult(0, null, 0f, false );
			return result;
		} else if( map.getCurrentFloor() != null ) {
			
			//Current floor is set, report its index
			int index = 0;
			// Finds the current floor's position in map.floors by identity and reports it as the
			// level.
			for( FloorMap f : (List<FloorMap>)map.floors ) {
				if( f == map.getCurrentFloor() ) {
					break;
				} else {
					index++;
				}
			}
			// This path leaves previousResult and its confidence untouched.
			result = new BeaconLocationResult(index, map.getCurrentFloor(), 0f, true );
			
			return result;
		}
		
		List candidates = rankCandidates( map, currentSightings ); 
		

		//Sort
		Collections.sort( (List<Candidate>)candidates, new CandidateComparator() );
		
		
		// This text reports the choice kept from the previous call, before this call decides. It
		// is shown only when both activity and debugView are set.
		if( previousResult != null ) {
			debugLog = debugLog + "Choose:" + levelName(previousResult.zone.index) + "\r\n";
			debugLog = debugLog + "possiblity:" + Float.toString( Math.round(previousResult.confidence * 100) / 100f ); 
			
			if( activity != null && debugView != null ) activity.runOnUiThread( new StatusUpdater() );
		}
		
		if( candidates.size() == 0 ) {
			
			result = new BeaconLocationResult( 0, null, 0f, false );
			
		} else if( candidates.size() == 1 ) {
			
			// Example with minChoiceCount 1: one match in a zone that has wifi APs gives a
			// not-found result, while two matches are accepted.
			if( ((Candidate)candidates.get(0)).matchCount <= minChoiceCount && 
					((Candidate)candidates.get(0)).zone.wifiAps.size() >= minChoiceCount ) {  
			
				result = new BeaconLocationResult( 0, null, 0f, false );
				
			} else {
				
				// Loading starts only when the zone is not busy. Failures are printed and
				// swallowed, so locate still returns a result.
				if( !((Candidate)candidates.get(0)).zone.isBusy() ) {
					try {
						((Candidate)candidates.get(0)).zone.loadAll( (Handler) null );
					} catch( Exception e) {
						e.printStackTrace();
					}
				}
				
				// A lone accepted candidate replaces the kept choice outright, with confidence
				// reset to 1.
				previousResult = new BeaconLocationResult( ((Candidate)candidates.get(0)).index, 
						((Candidate)candidates.get(0)).zone, 1f, true );
				
				previousResult.confidence = 1.0f;
				
				result = previousResult;
			}
			
		} else {
			
			
			// With two or more candidates, the runner-up (index 1 after sorting) is the zone
			// preloaded.
			if( !((Candidate)candidates.get(1)).zone.isBusy() ) {
				try {
					((Candidate)candidates.get(1)).zone.loadAll( (Handler) null );
				} catch( Exception e) {
					e.printStackTrace();
				}
			}
			
			if( previousResult == null ) {
				
				// The first multi-candidate decision takes the top-ranked candidate and passes its
				// matchCount as the score.
				previousResult = new BeaconLocationResult( ((Candidate)candidates.get(0)).index, 
						((Candidate)candidates.get(0)).zone, ((Candidate)candidates.get(0)).matchCount, true );
				
				previousResult.confidence = 1.0f;
				result = previousResult;
				
			} else {
			
				//Confidence decays with elapsed time and recovers while the previous zone still leads
				previousResult.confidence -= (float) elapsed / intervalMs;
				
				for( Candidate nextResult : (List<Candidate>)candidates ) {
					if( nextResult.zone == previousResult.zone ) {
						int matchCount = nextResult.matchCount;
						double score = nextResult.score;
					}
				}
				// Adds 0.6 times the decay when the top two candidates have the same matchCount
				// (or the second has more), since the lead is not clear.
				if( (( (Candidate)candidates.get(0) ).matchCount - ( (Candidate)candidates.get(1) ).matchCount) <= 0 ) {
					previousResult.confidence += 0.6 * (float) elapsed / intervalMs; 
				}
				// Worked example with 1000 ms between calls: the decay removes 0.2. If the kept
				// zone leads, this adds 0.4; a tie adds another 0.12. A kept zone that leads
				// therefore gains confidence, while one that neither leads nor ties loses 0.2 per
				// second.
				if( ( (Candidate)candidates.get(0) ).zone == previousResult.zone ) {
					previousResult.confidence += elapsed * 2f / intervalMs;
				}
				
				// Only an upper cap is needed, since a value at or below 0.20 is replaced just
				// below.
				if( previousResult.confidence > 1.0f ) previousResult.confidence = 1.0f;
				
				// Starting from 1.0 and losing 0.2 per second, the kept zone is dropped after
				// about four seconds of not leading.
				if( previousResult.confidence > 0.20d ) {
					
					result = previousResult;
					
				} else {
					
					//Re-sort and pick the top candidate
					Collections.sort( (List<Candidate>)candidates, new CandidateComparator() );
					
					// The switch takes the top candidate and resets confidence to 1.
					previousResult = new BeaconLocationResult( ((Candidate)candidates.get(0)).index, 
							((Candidate)candidates.get(0)).zone, ((Candidate)candidates.get(0)).matchCount, true );
					
					previousResult.confidence = 1.0f;
					result = previousResult;
				}
			}
		}
		
		return result;
		
	}

	/**
	 * For each reading at or above floorRssi, looks the beacon up in both zones' btAps. At each
	 * threshold from -50 to -100 that the reading reaches, a zone gets a point if its stored
	 * bestRssi also reaches that threshold, and an extra point if it is the only one of the two
	 * that does. Example: a reading of -62 reaches the eight thresholds -65 to -100. If z1's
	 * bestRssi is -70 and z2 lacks the beacon, z1 gains 2 at each of -70 to -100, giving 14, and
	 * nothing at -65.
	 */
	private static Candidate pickBetter( Candidate z1, Candidate z2, List currentSightings ) {
		
		int zHitsA = 0;
		int zHitsB = 0;
		
		for( SmoothedReading input : (List<SmoothedReading>)currentSightings ) {
			
			//Skip weak readings
			if( input.getSmoothed() < floorRssi ) continue;
			
			// Both btAps lists must be sorted by beaconKey for these searches to be valid; a
			// negative index means the zone lacks the beacon.
			int i1 = Collections.binarySearch( z1.zone.btAps, input.source, new BeaconKeyComparator() ); 
			int i2 = Collections.binarySearch( z2.zone.btAps, input.source, new BeaconKeyComparator() );
			
			//Score both zones at rising RSSI thresholds
			for( int j = 50; j >= 0; j -= 5  ) {
				
				if( input.getSmoothed() < (floorRssi + j) ) continue;
				
				//Reset each iteration
				int hitA = i1;
				if( i1 >= 0 ) { 
					if( ( (Beacon)z1.zone.btAps.get( i1 ) ).bestRssi < ( floorRssi + j ) ) {
						hitA = -1;
					} else {
						zHitsA += 1;
					}
				}
				
				int hitB = i2;
				if( i2 >= 0 ) { 
					if( ( (Beacon)z2.zone.btAps.get( i2 ) ).bestRssi < ( floorRssi + j ) ) {
						hitB = -1;
					} else {
						zHitsB += 1;
					}
				}
				
				//Only one zone has this beacon above the threshold
				if( ((hitA < 0) || (hitB < 0)) && ((hitA >= 0) || (hitB >= 0)) ) {
					
					// Exactly one of the two is a valid index here, so the larger value marks the
					// zone that holds the beacon.
					if( hitA > hitB ) {	zHitsA += 1; } else { zHitsB += 1; }
					
				}
				
			} //end intervals loop

		} //End match loop
		
		int mc1 = z1.matchCount; 
		int mc2 = z2.matchCount;
		 
	    // A zone with no match above minRssi in rankCandidates cannot score on weaker readings
	    // alone.
	    zHitsA = mc1 == 0 ? 0 : zHitsA;
	    zHitsB = mc2 == 0 ? 0 : zHitsB;
	    
	    // Scores are normalised by the count of all readings, including those skipped as too weak.
	    z1.score = (double)zHitsA / currentSightings.size();
	    z2.score = (double)zHitsB / currentSightings.size();
		
	    // Ties go to z1, which rankCandidates passes as the running winner, so earlier floors win
	    // ties.
	    return zHitsA >= zHitsB ? z1 : z2;
		
	}
	
	/**
	 * Formats a floor number as a label: -12 gives "B12", -3 gives "B03", 0 gives "Lobby", 4 gives
	 * "F04" and 15 gives "F15". Every int falls into one of the branches.
	 */
	private static String levelName( int level ) {
		
		String label = null;
		
		if( level <= -10 ) {
			label = "B" + Integer.toString( -level );
		} else if( level > -10 && level < 0 ) {
			label = "B0" + Integer.toString( -level );
		} else if( level == 0 ) {
			label = "Lobby" ;
		} else if( level < 10 && level > 0 ) {
			label = "F0" + Integer.toString( level ) ;
		} else if( level >= 10 ) {
			label = "F" + Integer.toString( level ) ;
		}
		
		return label;
	}

	/**
	 * Counts readings whose beacon appears in the map's connectors list (sorted by beaconKey)
	 * where both the stored bestRssi and the smoothed reading are strictly above minRssi. Counting
	 * stops once minSightings is reached. generalAreaMatch is never set true, so the result is
	 * just whether that count reached minSightings; an empty list returns false.
	 */
	static boolean hasEnoughSightings( IndoorMap zone, List currentSightings ) {
		
		boolean generalAreaMatch = false;
		int allMatches = 0;
		
		for( SmoothedReading input : (List<SmoothedReading>)currentSightings ) {
			
				
				//Check these had ever been seen on the building detector 
				int masterIndex = Collections.binarySearch( zone.connectors, input.source, new BeaconKeyComparator() ); 
				if( masterIndex < 0 ) continue;
		    	
				//BOTH must match for this to be eligible
				if( ( ( (Beacon)zone.connectors.get( masterIndex ) ).bestRssi > minRssi ) && 
		    			( input.getSmoothed() > minRssi ) ) {
					
		    		allMatches++;
				}
				
				if( allMatches >= minSightings ) {
					break;
				}
			
		}

		return allMatches >= minSightings ? true : generalAreaMatch ; //returns false if not enough sightings		
		
	}

	/**
	 * Builds one Candidate per floor, in map order. matchCount counts readings not below minRssi
	 * whose beacon the floor stores with bestRssi above minRssi. The list is then folded through
	 * pickBetter: the winner so far is compared with floor 1, then floor 2, and so on. Each score
	 * therefore comes from a floor's latest comparison, and the winner's score is overwritten each
	 * time it is compared. With a single floor no comparison runs and its score stays 0.
	 */
	static List rankCandidates( IndoorMap zone, List currentSightings ) {
		
		List candidates = new ArrayList();
		
		int next = 0;
		for( FloorMap detector : (List<FloorMap>)zone.floors ) {
			
			//Count of matching APs
			int zoneHits = 0;
			
			for( SmoothedReading input : (List<SmoothedReading>)currentSightings ) {
				
				//Skip weak readings
				if( input.getSmoothed() < minRssi ) continue;
			
				//Check it was seen on this zone above minRssi
				int iLevel = Collections.binarySearch( detector.btAps, input.source, new BeaconKeyComparator() ); 
				if( iLevel >= 0 ) {
				    if( ( (Beacon)detector.btAps.get( iLevel ) ).bestRssi > minRssi ) {
				    	zoneHits++;
				    }
				}
					
			}
			
			Candidate candidate = new Candidate( next, detector );
			candidate.matchCount = zoneHits;
			candidates.add( candidate );
			next++;
		}			

		// Requires the map to have at least one floor, or get(0) throws.
		Candidate zHitsWinner = (Candidate)candidates.get( 0 );
		int i = 0;
		for( Candidate candidate : (List<Candidate>)candidates ) {
			
			if( i == candidates.size() - 1 ) {  
				break;  //we must be at the end
			} else {
				i++;
			}
			
			zHitsWinner = pickBetter( zHitsWinner, (Candidate)candidates.get( i ), currentSightings );
		}
                			
		// runnerUpScore is the highest score among the other zones, or 0 if none is above 0.
		double maxScore = zHitsWinner.score;
		double runnerUpScore = 0d;
		
		debugLog = "LEVEL2 MATCHED\r\n";
		
		for( int idx = 0; idx < candidates.size(); idx++ ) {
			
			if( (((Candidate)candidates.get(idx)).score > runnerUpScore) && (zHitsWinner.zone != ((Candidate)candidates.get(idx)).zone) ) {
				runnerUpScore = ((Candidate)candidates.get(idx)).score;
			}
			
			debugLog = debugLog + levelName( ((Candidate)candidates.get(idx)).zone.index ) + 
					" mc:" + Integer.toString( ((Candidate)candidates.get(idx)).matchCount ) + 
					" score:" + Double.toString( Math.round(((Candidate)candidates.get(idx)).score * 100) / (double)100 ) + "\r\n";
		}
		
		debugLog = debugLog + "Difference:" + Double.toString( Math.round((maxScore - runnerUpScore )*100) / (double)100 ) + "\r\n";
		
		return candidates;
			
	}
	
	
}
