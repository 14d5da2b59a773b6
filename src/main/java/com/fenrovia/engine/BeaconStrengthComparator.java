/*
 * Orders beacons by descending strength, so sorting a list with it puts the strongest beacon
 * first.
 */
package com.fenrovia.engine;

import java.util.Comparator;

public class BeaconStrengthComparator implements Comparator {
	
    @Override
    public int compare( Object b1, Object b2 ){

    	return compareStrength( (Beacon)b1, (Beacon)b2 );
    
    }

    public int compareStrength( Beacon b1, Beacon b2 ){
    	
    	return (b1.strength > b2.strength ? -1 
				: b1.strength == b2.strength ? 0 
						: 1);
    	
    }

}
