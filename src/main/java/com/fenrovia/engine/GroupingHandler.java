package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class GroupingHandler extends Handler {
	

	//All as milliseconds
	int refreshIntervalMs = 20; //every 20ms
	static int groupIntervalMs = 700; //every 700ms
	/**
	 * Secondary readings go stale after 5208 ms (4 * 1302).
	 */
	static int staleTimeoutMs =  4 * 1302;

	private WeakReference engineRef = null;
	
	private boolean running = false;
	/**
	 * Never read or changed in this class.
	 */
	private int generation = 0;

	long lastGroupTime = 0L;
	
	GroupingHandler( BluetoothScanner engine ) {
		
		engineRef = new WeakReference( engine );
		
	}


	/*
	 * External controls for starting/stopping message pump
	 */
	
	public void stop() {
		running = false;
	}
	
	public void start( int delay ) {
		running = true;
		scheduleNext( delay );
	}
	
	public void scheduleNext( long delay ) {
		
		this.removeMessages(0);
		sendMessageDelayed( obtainMessage(0), delay );
		
	}



	@Override
	public void handleMessage( Message msg ){
		
		//Skipped if not running
		if( running ) {
			
			BluetoothScanner engine = (BluetoothScanner)engineRef.get();
			
	        if( engine != null ){
	        	
	        	//See which are stale and exclude
	        	List<SmoothedReading> newList = new ArrayList();
	        	
	        	// The stale readings leave the shared list under its lock, so the scanner's adds are
	        	// never made to a list that is then dropped.
	        	synchronized( engine.secondaryDevices ) {
			        for( SmoothedReading reading : engine.secondaryDevices  ) {
			         	
			        	reading.smooth();
	
			        	if(( System.currentTimeMillis() - reading.getTimestamp()) > staleTimeoutMs ){
				           	reading.resetRaw();
				        } else {
				        	newList.add(reading);
				        }
			        	
			        }
		        	//Keep only the fresh readings
		        	engine.secondaryDevices.retainAll(newList);
	        	}
		        
		        //Group input into clusters
		    	List<List<SmoothedReading>> groups = new ArrayList<List<SmoothedReading>>();
		    	// Published before it is filled, so readers may see a partly built list of groups.
		    	engine.pendingDevices = groups;
		    	
				//Group readings by zone index
		        for( SmoothedReading source : newList ) {
		        	
		        	boolean added = false;
		        	
					for( List<SmoothedReading> group : groups ) {
						
						//Insert in sorted order
						if( group.size() > 0 ) {
							// A group is defined by the zone index of its first element.
							if( source.source.zone.index == group.get( 0 ).source.zone.index ) {
								
								//Add in correct order
								int insertion = Collections.binarySearch( group, source, new DescendingValueComparator() );
								// binarySearch returns -(point)-1 when no equal element exists, so
								// this becomes the insertion point; an equal reading found at
								// insertion goes in right there.
								group.add( insertion >= 0 ? insertion : (( -insertion) -1 ), source );
								added = true;
								break;
							}
						
						}
						
					}
					
					//Start a new group
					if( !added ) {
						List<SmoothedReading> group = new ArrayList<SmoothedReading>();
						group.add( source );
						groups.add( group );
					}  
		        	
		        } //end each new sighting
			     
		        //Report groups at most every groupIntervalMs
	            if( engine.listener != null ) {
	            	
				     // Groups are reported at most every 700 ms, and only once secondaryTimedOut
				     // is set.
				     if(( engine.secondaryTimedOut ) && 
				    		 ( System.currentTimeMillis() - lastGroupTime > groupIntervalMs )) {
				    	 
			        	 engine.listener.onGroupsReady( engine.pendingDevices );
			        	 
			        	 lastGroupTime = System.currentTimeMillis();
			     
				     }
			     
	            }
		     
	        }
	        
	        this.scheduleNext( this.refreshIntervalMs );
		}
		
	}



	
}
