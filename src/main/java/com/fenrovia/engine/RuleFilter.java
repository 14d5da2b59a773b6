package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Accept and reject rules applied to sightings
 */

public class RuleFilter {
	
	/**
	 * Rules are checked in insertion order, and the first match per item wins.
	 */
	List rules = new ArrayList();
	
	public RuleFilter() {
		;
	}
	
	public RuleFilter addRule( long beaconKey, String serialPrefix, int acceptYesNo  ) {
		
		rules.add( new BeaconFilterRule( this, beaconKey, serialPrefix, acceptYesNo ) );
		return this;
	}
	
	List applyRules( List input ) {		
		
		List outputYes = new ArrayList();
		
		//Handle yesses first
		for( SmoothedReading item : (List<SmoothedReading>)input ) {
			for( BeaconFilterRule r : (List<BeaconFilterRule>)rules ) {			
				
				//Accept rule
				if( r.mode == 1 ) {
					
					// A beaconId of 0 matches any key.
					boolean keyOk = ( r.beaconId == (long)0 ? true : ( r.beaconId == item.source.beaconKey) );
					// A null prefix matches any serial; a serial shorter than 8 characters makes
					// substring throw.
					boolean serialOk = ( r.macPrefix == null ? true : ( item.source.serial.substring( 0, 8 ).equals( (String)r.macPrefix ) ));
									
					if( keyOk && serialOk ) {
						//Add if item key in list
						outputYes.add( item );
						break;
					}
					
				}
				
			}
		}
		
		//Now the noes, removing items from resultset if present
		List outputYesNo = new ArrayList( outputYes );
		
		// The loop walks a copy so removal from outputYesNo is independent of it.
		for( SmoothedReading item : new ArrayList<SmoothedReading>( outputYes ) ) {
				
			for( BeaconFilterRule r : (List<BeaconFilterRule>)rules ) {

				//Reject rule
				if( r.mode == 0 ) {
					
					boolean keyOk = ( r.beaconId == (long)0 ? true : ( r.beaconId == item.source.beaconKey ));
					boolean serialOk = ( r.macPrefix == null ? true : ( item.source.serial.substring( 0, 8 ).equals( (String)r.macPrefix )  ));
									
					if( keyOk && serialOk ) {
						// A reject removes only items an accept rule let through; with no accept
						// rules the result is empty.
						outputYesNo.remove( item );
						break;
					}
					
				}
				
			}
		}	
		
		return outputYesNo;		
		
	}

	public List applyRulesLimit( List input, int sightingLimit ) {
		
		List output = applyRules( input );
		
		//Limit to the first sightingLimit items
    	if( output.size() >= sightingLimit ) {
    		
    		// Returns a view of the list, not a copy; a limit below 0 makes subList throw.
    		return output.subList( 0, sightingLimit ); 
    	}
    	
		return output;
		
	}
}
