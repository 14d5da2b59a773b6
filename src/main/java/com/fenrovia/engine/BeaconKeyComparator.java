/*
 * Orders beacons by ascending beaconKey. LocationEngine binary-searches floor beacon lists with
 * this comparator, so those lists must be sorted by it.
 */
package com.fenrovia.engine;

import java.util.Comparator;

public class BeaconKeyComparator implements Comparator {
	
    @Override
    public int compare( Object b1, Object b2 ){

    	return compareBeaconKey( (Beacon)b1, (Beacon)b2 );
    }
    
    public int compareBeaconKey( Beacon b1, Beacon b2 ){
    	
    	return (b1.getBeaconKey() > b2.getBeaconKey() ? 1 
				: b1.getBeaconKey() == b2.getBeaconKey() ? 0 
				: -1);
    	
    }

}
