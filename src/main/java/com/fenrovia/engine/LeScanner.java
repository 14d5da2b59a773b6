/*
 * Starts and stops the API 18 Bluetooth LE scan through the owner's adapter and callback, doing
 * nothing while either is null.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;

@TargetApi(18)
class LeScanner {

	final BluetoothScanner scanner;

	LeScanner(BluetoothScanner owner) 
	{
		this.scanner = owner;
	}
	
	void startLeScanning()
	{
        if(this.scanner.adapter != null && this.scanner.leCallback != null) 
        {
        	this.scanner.adapter.startLeScan(this.scanner.leCallback); 
        }		
	}

	/**
	 * Stopping needs the same callback object that started the scan.
	 */
	void stopLeScanning()
	{
        if(this.scanner.adapter != null && this.scanner.leCallback != null) 
        {
        	this.scanner.adapter.stopLeScan(this.scanner.leCallback); 
        }		
	}	
}
