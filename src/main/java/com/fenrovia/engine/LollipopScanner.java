/*
 * Starts and stops the API 21 Bluetooth LE scan using the owner's leScanner, settings and
 * callback, skipping the call while scanner or callback is null.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;

@TargetApi(21)
class LollipopScanner
{
    final BluetoothScanner scanner;

    LollipopScanner(BluetoothScanner owner)
    {
        scanner = owner;
    }

    void startScan()
    {
        if (scanner.leScanner != null && scanner.scanCallback != null)
        {
            // A null filter list reports every advertising device.
            scanner.leScanner.startScan(null, scanner.scanSettings, scanner.scanCallback);
        }
    }

    void stopScan()
    {
        if (scanner.leScanner != null && scanner.scanCallback != null)
        {
            scanner.leScanner.stopScan(scanner.scanCallback);
        }
    }
}
