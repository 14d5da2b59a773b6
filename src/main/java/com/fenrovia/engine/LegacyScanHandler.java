/*
 * Drives the BluetoothAdapter startLeScan/stopLeScan API on a repeating timer. start() posts the
 * first message after 100 ms. Each handleMessage then flips scanPhase, either scanning for scanMs
 * (638 ms) or pausing for pauseMs (100 ms), and posts the next message. The LE callback comes from
 * the host. The adapter comes from the weakly held scanner during the cycle and from the host in
 * stop(). stop() halts the scan at once, and any pending message then returns without
 * rescheduling.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/*
 * Alternates BLE scan and pause phases using handler messages
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class LegacyScanHandler extends Handler {
	
	final BluetoothScanner engine;
	/**
	 * Weak so this handler does not keep the scanner alive.
	 */
	WeakReference engineRef = null;
	
	boolean scanning = false;
	boolean scanPhase = false; //scan/pause 
	int scanMs = 638;
	int pauseMs = 100;
			
	LegacyScanHandler( BluetoothScanner host, BluetoothScanner scanner ) {
		
		this.engine = host;
		this.engineRef = new WeakReference(scanner);
		
	}
	
	/*
	 * External controls for starting/stopping the scan cycle
	 */
	

	void start() {
		
		scanning = true;
		this.scheduleNext(100);
	}
	
	public void scheduleNext( long delayMs ) {
		
		// Removing the queued message first keeps one timer pending, so a second start() does not
		// run two interleaved cycles.
		this.removeMessages(0);
		this.sendMessageDelayed(this.obtainMessage(0), delayMs);
		
	}

	
	void stop() {
		this.scanning = false;
		
		//Stop scanner
        if (this.engine.adapter != null && this.engine.leCallback != null) {  
        	this.engine.adapter.stopLeScan( this.engine.leCallback );
        } 
		
	}
	
	@Override
	public void handleMessage( Message msg ){
				
		//if it was already canceled, just drop thru
		if( !scanning ) return;
		
		BluetoothScanner scanner = (BluetoothScanner)this.engineRef.get();
		// Returning without scheduleNext ends the cycle until start() is called again.
		if( scanner == null ) return;
		
		if( !scanPhase ) {
			//Start scan phase
	        if (scanner.adapter != null && this.engine.leCallback != null) {  
	    		scanner.adapter.startLeScan( this.engine.leCallback );
	        } 

			this.scanPhase = true;
			this.scheduleNext(this.scanMs);
			
		} else {
			//Start pause phase
	        if (scanner.adapter != null && this.engine.leCallback != null) {  
	    		scanner.adapter.stopLeScan( this.engine.leCallback );
	        }
			
			this.scanPhase = false;
			this.scheduleNext(this.pauseMs);
		}

	}

	
}
