/*
 * One accept or reject entry built by RuleFilter.addRule; a zero beaconId or a null macPrefix
 * matches any beacon.
 */
package com.fenrovia.engine;

public class BeaconFilterRule {
	
	final RuleFilter owner;
	
	final long beaconId;
	final String macPrefix; //8 chars
	final int mode; //accept or reject

	BeaconFilterRule( RuleFilter owner, long beaconId, String macPrefix, int acceptYesNo ) {
		
		this.owner = owner;
		this.beaconId = beaconId;
		this.macPrefix = macPrefix;
		this.mode = acceptYesNo;
		
	}

}
