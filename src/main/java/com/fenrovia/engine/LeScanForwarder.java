/*
 * Adapts the platform LE scan callback by handing every found device, its signal strength and raw
 * scan record unchanged to a BluetoothScanner.
 */
package com.fenrovia.engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LeScanForwarder implements BluetoothAdapter.LeScanCallback {
	final BluetoothScanner target;
	
	LeScanForwarder(BluetoothScanner target) {
		this.target = target;
	}
	
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte scanRecord[]) {
		target.onDeviceFound(device, rssi, scanRecord);
	}
	
}
