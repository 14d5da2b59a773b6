/*
 * Adapts Android BLE scan callbacks for the scanner. Each scan result is forwarded to
 * BluetoothScanner.onDeviceFound as the device, its RSSI and the raw advertisement bytes. Scan
 * failures are only logged under the tag ScanFailed, and nothing is passed back to the listener.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

/**
 * Callback for BLE scan results, delegating to the BluetoothScanner listener.
 */
class BleScanCallback extends ScanCallback {

    /**
     * Receives every sighting. It is set once in the constructor and never replaced.
     */
    final BluetoothScanner listener;

    BleScanCallback(BluetoothScanner listener1) {
        listener = listener1;
    }

    @Override
    @TargetApi(21)
    public void onScanFailed(int errorCode) {
        // Only the four listed failure codes are logged; any other code returns with no output.
        if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
            Log.e("ScanFailed", "SCAN_FAILED_ALREADY_STARTED");
        } else if (errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
            Log.e("ScanFailed", "SCAN_FAILED_INTERNAL_ERROR");
        } else if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            Log.e("ScanFailed", "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
        } else if (errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED) {
            Log.e("ScanFailed", "SCAN_FAILED_FEATURE_UNSUPPORTED");
        }
    }

    /**
     * getScanRecord can return null for some results; the sighting still counts, with no bytes.
     */
    @Override
    @TargetApi(21)
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        listener.onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
    }
}
