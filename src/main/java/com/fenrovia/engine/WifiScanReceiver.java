package com.fenrovia.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives WiFi scan results, keeps a short history of them and feeds
 * the buffered results to the positioning engine.
 */
class WifiScanReceiver extends BroadcastReceiver {

    /**
     * The engine that owns the helper timer, the scan log and the WiFi manager used on every
     * receive.
     */
    final PositioningEngine owner;
    public List scanHistory;
    public List scanBuffer;
    public int rssiThreshold = -70;
    private int scanCount = 0;

    WifiScanReceiver(PositioningEngine engine) {
        this.owner = engine;
    }

    /**
     * Must run before the first broadcast is handled, since onReceive reads both lists without a
     * null check; also restarts the scan timer immediately.
     */
    public void reset() {
        scanCount = 0;
        scanBuffer = new ArrayList();
        scanHistory = new ArrayList();
        owner.scanReceiverHelper.start(0);
        owner.sightingBuffer.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        List<ScanResult> scanResults;
        List buffered;
        int remaining;

        if (owner.scanReceiverHelper.running) {
            // Fetch the latest batch of WiFi scan results from the system
            scanResults = owner.wifiManager.getScanResults();

            // Convert the current scan results and keep them on the engine
            owner.locationResult = owner.updateFloorFromWifi(scanResults);

            // After the first batch, history and buffer hold exactly one entry here, so feeding
            // then removing index 0 keeps each at a single previous scan.
            if (scanCount >= 1) {
                // Feed the buffered history, then drop its oldest entry
                owner.feedScanResults(scanHistory);
                scanHistory.remove(0);
                scanBuffer.remove(0);
            } else if (scanCount >= 1 && scanCount < 1) {
                // Pad the buffer by repeating the last entry
                buffered = (List) scanBuffer.get(scanBuffer.size() - 1);
                for (remaining = scanCount; remaining < 1; remaining++) {
                    scanBuffer.add(buffered);
                }
                owner.feedScanResults(scanBuffer);
                for (remaining = scanCount; remaining < 1; remaining++) {
                    scanBuffer.remove(scanCount);
                }
            }

            // Add the current scan results to history and buffer
            scanHistory.add(scanResults);
            scanBuffer.add(scanResults);
            scanCount++;

            // Mark the requested scan as handled
            owner.scanReceiverHelper.scanned = false;

            // If still running, schedule the next WiFi scan cycle
            if (owner.scanReceiverHelper.running) {
                // A zero delay triggers the next startScan at once; the timer itself otherwise
                // waits three seconds.
                owner.scanReceiverHelper.scheduleNext(0L);
            }
        }
    }
}
