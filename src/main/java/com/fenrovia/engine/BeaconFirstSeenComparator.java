/*
 * Orders beacons by ascending firstSeen time. compare casts both arguments to Beacon, so any other
 * type throws ClassCastException.
 */
package com.fenrovia.engine;

import java.util.Comparator;

public class BeaconFirstSeenComparator implements Comparator {
	
    @Override
    public int compare( Object b1, Object b2 ){
    	
    	return compareFirstSeen( (Beacon)b1, (Beacon)b2 );
    }
    
    public int compareFirstSeen( Beacon b1, Beacon b2 ){
    	
    	return (b1.firstSeen > b2.firstSeen ? 1 
    			: b1.firstSeen == b2.firstSeen ? 0 
    					: -1);
    	
    }

}
