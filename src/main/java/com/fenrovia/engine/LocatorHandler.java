/*
 * Runs a self-rescheduling update loop for one map view. Each message reads the engine's position,
 * speed and heading, moves the locator marker and accuracy circle, follows or rotates the map when
 * the mode bits ask for it, and may switch the browsed floor. start() queues an immediate message,
 * while stop() only clears running, so an already queued message runs one more update but queues
 * no other. The view is held through a WeakReference.
 */
package com.fenrovia.engine;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.fenrovia.engine.geo.model.GeoPoint;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Handler that periodically updates the locator marker and circle from the engine's position.
 * Smooths the circle value exponentially and moves the map to the user while center lock is on.
 */
class LocatorHandler extends Handler {

    private final int MSG_UPDATE = 0;
    private WeakReference ownerRef;
    public boolean running = true;
    /**
     * Delay between ticks in milliseconds, raised to 100 when only one CPU core is counted.
     */
    public int intervalMs = 20;
    /**
     * Ticks since the map last moved to the user. It is set to 100 on an invalid position, so the
     * next valid fix under center lock recenters at once.
     */
    int stableCount = 0;
    boolean followEnabled = true;
    private float smoothedRadius = 0;

    LocatorHandler(FloorMapView view) {
        this.ownerRef = new WeakReference(view);
        if (this.countCpuCores() == 1) {
            this.intervalMs = 100;
        }
    }

    private int countCpuCores() {
        try {
            // Any failure, including the NullPointerException when listFiles returns null, counts
            // as one core.
            return (new File("/sys/devices/system/cpu/")).listFiles(new CpuCoreFilter(this)).length;
        } catch (Exception e) {
            return 1;
        }
    }

    public void stop() {
        this.running = false;
    }

    public void scheduleNext(long delayMs) {
        // Removing the pending message first keeps at most one update queued.
        this.removeMessages(MSG_UPDATE);
        this.sendMessageDelayed(this.obtainMessage(MSG_UPDATE), delayMs);
    }

    public void start() {
        this.running = true;
        this.scheduleNext(0);
    }

    @Override
    public void handleMessage(Message message) {
        FloorMapView mapView = (FloorMapView) ownerRef.get();
        if (mapView != null && mapView.engine != null && mapView.engine.isTracking()) {

            // Hide marker if no valid position data
            if (Double.isNaN(mapView.engine.getSpeed()) ||
                    Double.isNaN(mapView.engine.getCurrentLatitude()) ||
                    Double.isNaN(mapView.engine.getCurrentLongitude())) {
                mapView.locatorMarker.setBitmap((Bitmap) null);
                mapView.locatorCircle.setRadius(0.0F);
                this.stableCount = 100;
            } else if (mapView.engine.getDirectionText().equals(mapView.browseFloor)) {
                // Show marker if on current floor
                if (!mapView.getDynamicOverlays().contains(mapView.locatorOverlay)) {
                    mapView.getDynamicOverlays().add(mapView.locatorOverlay);
                }

                GeoPoint currentPos = new GeoPoint(mapView.engine.getCurrentLongitude(), mapView.engine.getCurrentLatitude());
                mapView.locatorMarker.setPoint(currentPos);

                mapView.locatorCircle.setCenter(currentPos);
                double speed = mapView.engine.getSpeed();
                double threshold = 0.98;
                // Exponential smoothing with 2% weight per tick on the product of speed and
                // scale.
                double d1 = smoothedRadius * threshold + (0.02 * speed * mapView.engine.getScale());
                // Example: radius 10, speed 1 and scale 50 give 9.8 + 1.0 = 10.8. The radius
                // drifts toward speed times scale, closing about half the gap every 34 ticks.
                smoothedRadius = (float) d1;
                mapView.locatorCircle.setRadius(smoothedRadius);

                float heading = (float) mapView.engine.getHeading();
                if (mapView.engine.isReady()) {
                    mapView.locatorMarker.setBitmap(mapView.locatorRotatedBitmap);
                    mapView.locatorMarker.setRotation(heading);
                } else {
                    mapView.locatorMarker.setBitmap(mapView.locatorBitmap);
                    mapView.locatorMarker.setRotation(heading);
                }

                if ((mapView.mode & FloorMapView.MODE_CENTER_LOCK) == FloorMapView.MODE_CENTER_LOCK) {
                    // Recenters at most once every 31 ticks, since the count restarts at 0 and is
                    // incremented at the end of each tick.
                    if (this.stableCount > 30) {
                        mapView.setAnimationMoveMapTo(currentPos);
                        this.stableCount = 0;
                    }
                    if (((mapView.mode & FloorMapView.MODE_ROTATE) == FloorMapView.MODE_ROTATE) && mapView.engine.isReady()) {
                        this.followEnabled = false;
                        if (mapView.engine.isAvailable()) {
                            // The map turns by the negative heading, so the heading points up.
                            mapView.setAnimatingToRotationAngle(-heading);
                        }
                    }
                } else {
                    this.followEnabled = true;
                }
            } else if (mapView.getDynamicOverlays().contains(mapView.locatorOverlay)) {
                // Off the user's floor the locator overlay is removed; selectFloor and
                // setLocatorMarkerVisible add it back.
                mapView.getDynamicOverlays().remove(mapView.locatorOverlay);
            }

            // Check if we need to auto-change the browse floor
            if (!mapView.engine.getDirectionText().equals(mapView.browseFloor) &&
                    ((mapView.mode & FloorMapView.MODE_AUTO_FLOOR) == FloorMapView.MODE_AUTO_FLOOR) &&
                    !mapView.engine.getDirectionText().equals("") &&
                    !Double.isNaN(mapView.engine.getCurrentLatitude()) &&
                    !Double.isNaN(mapView.engine.getCurrentLongitude())) {
                // With auto-floor on, a valid fix on a non-empty floor other than the browsed one
                // switches the view to that floor.
                mapView.ensureBrowseFloor();
            }

            ++this.stableCount;
            mapView.invalidate();
        }

        // Rescheduling also happens when the view is gone or not tracking, so polling continues
        // until stop() is called.
        if (this.running) {
            this.scheduleNext(this.intervalMs);
        }
    }
}
