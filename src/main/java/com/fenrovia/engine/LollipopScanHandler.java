/*
 * Drives the BluetoothLeScanner API on a repeating timer. start() posts the first message after
 * 100 ms. Each handleMessage then alternates between startScan for scanMs (638 ms) and stopScan
 * for pauseMs (400 ms), posting the next message each time. The leScanner is reached through a
 * weakly held scanner, while the callback and settings come from the host. stop() clears scanning
 * so a pending message returns without rescheduling. It also stops the scan on the same leScanner
 * the scan phase used.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopScanHandler extends Handler {
	
	final BluetoothScanner engine;
	/**
	 * Weak so this handler does not keep the scanner alive.
	 */
	WeakReference engineRef = null;
		
	boolean scanning = false;
	boolean scanPhase = false; //scan/pause 
	int scanMs = 638;
	int pauseMs = 400;
			
	LollipopScanHandler( BluetoothScanner host, BluetoothScanner scanner ) {
		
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
		
		this.removeMessages(0);
		// Removing the queued message first keeps one timer pending even if start() is called
		// while a cycle runs.
		this.sendMessageDelayed(this.obtainMessage(0), delayMs);
		
	}
	
	void stop() {
		this.scanning = false;
		
		//Stop the scanner the scan phase started on
		BluetoothScanner scanner = (BluetoothScanner)this.engineRef.get();
        if (scanner != null && scanner.leScanner != null && this.engine.scanCallback != null) {  
        	scanner.leScanner.stopScan( this.engine.scanCallback );
        }
        
	}
	
	@Override
	public void handleMessage( Message msg ){
				
		//if it was already canceled, just drop thru
		if( !scanning ) return;
		
		BluetoothScanner scanner = (BluetoothScanner)this.engineRef.get();
		// If the scanner has been collected, no next message is posted, so the cycle ends until
		// start() is called again.
		if( scanner == null ) return;
		
		if( !scanPhase ) {
			//Start scan phase
	        if (scanner.leScanner != null && this.engine.scanCallback != null) {  
	    		// A null filter list applies no filtering, so every advertisement found goes to
	    		// the host's scanCallback under its scanSettings.
	    		scanner.leScanner.startScan( null, this.engine.scanSettings, this.engine.scanCallback );
	        } 
			this.scanPhase = true;
			this.scheduleNext(this.scanMs);
			
		} else {
			//Start pause phase
	        if (scanner.leScanner != null && this.engine.scanCallback != null) {  
	    		scanner.leScanner.stopScan( this.engine.scanCallback );
	        }
			this.scanPhase = false;
			this.scheduleNext(this.pauseMs);
		}

	}

	
}
