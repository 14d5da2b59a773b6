package com.fenrovia.engine;

import java.util.List;

/**
 * Runs on the UI thread to fill the status view with one line per sighting.
 */
class DebugLogRunnable implements Runnable {
		
	/*
	 * Writes the sighting list to the status view
	 */
	
	final List sightings;
	/**
	 * The last sightings report time, not the time of this run.
	 */
	final long timestamp;
	final BluetoothScanner engine;
	final StaleEntryHandler owner;

	DebugLogRunnable( StaleEntryHandler uiHandler, List sightingList, long updateTime, BluetoothScanner host ) {
		
		this.owner = uiHandler;
		this.sightings = sightingList;
		this.timestamp = updateTime;
		this.engine = host;
		
	}
	
	public void run() {

		// Lines use CRLF endings; the final line is the timestamp alone.
		String dblog = "\r\n";
		
        for( SmoothedReading nextBeacon : (List<SmoothedReading>)sightings ) {
        	
        	dblog += Long.toString( nextBeacon.source.beaconKey )  + " , " + 
        			nextBeacon.source.serial + " , " +
        			Integer.toString( (int)nextBeacon.getSmoothed() ) + " , " +
        			Long.toString( nextBeacon.source.updatedAt ) + "\r\n" ;
        }
        
        //Add timestamp so we can see that refreshing
        dblog += Long.toString(timestamp);
        
        //Inject into active layout and display 
        engine.statusView.setText( dblog );
		
	}
	
}
