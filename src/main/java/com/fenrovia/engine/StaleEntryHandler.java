/*
 * Runs a message loop every 20 ms over the scanner's primaryDevices. Each tick smooths every
 * reading, then resets and drops those not updated within staleTimeoutMs, and points
 * primaryDevices at the list of fresh ones. When a listener is set, it posts a DebugLogRunnable to
 * the UI thread while the status view is not INVISIBLE. Once primaryTimedOut is set and more than
 * uiIntervalMs has passed, it also hands the listener copies of the readings. start() begins the
 * loop, and stop() makes the next message do nothing, which ends it.
 */
package com.fenrovia.engine;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class StaleEntryHandler extends Handler {
	
	//All as milliseconds
	int refreshIntervalMs = 20; //every 20ms
	static int uiIntervalMs = 1000; //every 1000ms
	/**
	 * 9000 ms: a reading last updated 9500 ms ago is reset and dropped, while one updated 8000 ms
	 * ago is kept.
	 */
	static int staleTimeoutMs =  3 * 3000;
		
	private WeakReference engineRef = null;
	private boolean running = false;
	/**
	 * Also passed to DebugLogRunnable as its timestamp, so the status text shows the time of the
	 * last listener delivery.
	 */
	long lastUiUpdate = 0L;
	
	StaleEntryHandler( BluetoothScanner engine ) {		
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
		
		
		
		/*
		 * Skipped if not running
		 */
		
		if( running ) {
			
			BluetoothScanner engine = (BluetoothScanner)engineRef.get();
			
	        if( engine != null ){
	        		        	
	        	//See which are stale
	        	List<SmoothedReading> newList = new ArrayList();
	        	
	        	// The lock is taken on the list that was current when the tick began. The field is
	        	// pointed at newList inside it, so the copy below and later ticks lock the new
	        	// list.
	        	synchronized( engine.primaryDevices ) {
			        for( SmoothedReading reading : engine.primaryDevices  ) {
			        	 reading.smooth();
			        	 
				         if(( System.currentTimeMillis() - reading.getTimestamp()) > staleTimeoutMs ){
				           	reading.resetRaw();
				        	 //Do not re-add
				         } else {
				        	newList.add( reading );  
				         }
				                	
			         }
			        
			        //Keep only the fresh readings
			        engine.primaryDevices = newList;
	        	}   
		        
		         //Log debugging details to status view
		         if( engine.listener != null ) {
		
		        	 
		        	 if( engine.statusView != null && engine.statusView.getVisibility() != View.INVISIBLE ) {
		        		 
				        	//Copy stored data list
				        	List<SmoothedReading> mySightings = Collections.synchronizedList( new ArrayList(engine.primaryDevices) );
		
				        	//Writes info to Status Panel
				        	((Activity) engine.host.context).runOnUiThread( 
				        			new DebugLogRunnable( this, mySightings, this.lastUiUpdate, engine ) );
		        	 }
				        	
				     // With ticks every 20 ms and uiIntervalMs at 1000, the listener gets about
				     // one delivery per second.
				     if((engine.primaryTimedOut) && ( (System.currentTimeMillis() - this.lastUiUpdate) > uiIntervalMs ) ) {
				    	 
				        	//Output a list of copies
				        	List sightingsCopy = Collections.synchronizedList( new ArrayList());
				        	
				        	synchronized( engine.primaryDevices ) {
				        		for( SmoothedReading reading : engine.primaryDevices ) {
				        			// Copies let the listener keep the readings while this handler
				        			// goes on smoothing and resetting the originals.
				        			sightingsCopy.add( reading.copy() );
				        		}
				        	}
				        	
				        	engine.listener.onSightings( sightingsCopy );
					         
					         lastUiUpdate = System.currentTimeMillis();
				     }
				     
		         }	        	
		         
	         }
			
	        // Rescheduling depends only on running, so the loop keeps ticking even after the
	        // scanner has been collected.
	        this.scheduleNext( this.refreshIntervalMs );
		}
		
	}

	
}
