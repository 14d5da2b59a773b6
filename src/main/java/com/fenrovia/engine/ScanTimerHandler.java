package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that periodically triggers a WiFi scan cycle.
 * Calls startScan() on the owner's WifiManager every 3 seconds,
 * retrying shortly while the owner is not available.
 */
class ScanTimerHandler extends Handler {

    WeakReference ownerRef;
    public boolean running = true;
    public int intervalMs = 500;
    public long lastScanTime = 0;
    /**
     * Set when a scan is requested and cleared by the WiFi receiver once results arrive.
     */
    boolean scanned = false;

    /**
     * Held weakly so a pending message does not keep the engine alive.
     */
    ScanTimerHandler(PositioningEngine engine) {
        ownerRef = new WeakReference(engine);
    }

    public void stop() {
        this.running = false;
    }

    public void start(int delayMs) {
        this.running = true;
        this.scheduleNext(delayMs);
    }

    /**
     * Removing pending messages first keeps at most one scan message queued.
     */
    public void scheduleNext(long delayMs) {
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), delayMs);
    }

    @Override
    public void handleMessage(Message message) {
        // A message already queued when stop() ran must not start another scan cycle.
        if (!running) {
            return;
        }
        // Keeps polling every 100 ms rather than stopping, so the loop continues until stop() and
        // a later message.
        if (ownerRef.get() == null) {
            // Owner has been garbage collected, try again in a moment
            scheduleNext(100L);
            return;
        }

        if (((PositioningEngine) ownerRef.get()).wifiManager != null) {
            ((PositioningEngine) ownerRef.get()).wifiManager.startScan();
        }

        // Records the time of the scan request, not of the results.
        lastScanTime = System.currentTimeMillis();
        scanned = true;
        // Scan again in three seconds
        scheduleNext(3000L);
    }
}
