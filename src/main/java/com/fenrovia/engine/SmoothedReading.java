package com.fenrovia.engine;

import com.fenrovia.engine.core.util.CoordinateConverter;

/**
 * Wraps a Beacon with an exponential moving average (EMA) of its readings.
 * A smoothing factor of 0.98 means 98% weight is given to the previous smoothed value
 * and only 2% to the new raw reading.
 */
public class SmoothedReading {

    private static double SMOOTHING_FACTOR = 0.98;
    double smoothedValue;
    private double smoothed = 0;
    private long timestamp;
    private double rawValue = 0;
    public Beacon source;
    double lastX;
    double lastY;

    /**
     * Converts the beacon's fields at zoom level 22 to pixel coordinates.
     */
    public SmoothedReading(Beacon source) {
        this.source = source;
        this.lastX = CoordinateConverter.longitudeToX(source.longitude, (byte) 22);
        this.lastY = CoordinateConverter.latitudeToY(source.latitude, (byte) 22);
    }

    /**
     * Copies all state but shares the same Beacon source.
     */
    public SmoothedReading copy() {
        SmoothedReading result = new SmoothedReading(this.source);
        result.lastX = this.lastX;
        result.lastY = this.lastY;
        result.smoothedValue = this.smoothedValue;
        result.smoothed = this.smoothed;
        result.rawValue = this.rawValue;
        result.timestamp = this.timestamp;
        return result;
    }

    public void setRawValue(double raw) {
        this.rawValue = raw;
        this.timestamp = System.currentTimeMillis();
    }

    public double getSmoothed() {
        return this.smoothed;
    }

    public void resetRaw() {
        this.rawValue = 0;
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    /**
     * Applies one step of exponential moving average smoothing:
     * smoothed = FACTOR * previous + (1 - FACTOR) * raw
     * While the smoothed value is still zero, it starts from the raw value.
     */
    public void smooth() {
        // A zero value seeds from the raw reading, so a true smoothed value of zero reseeds on the
        // next call.
        if (this.smoothed == 0) {
            this.smoothed = this.rawValue;
        }
        // Example: previous 10, raw 20 gives 0.98*10 + 0.02*20 = 10.2.
        this.smoothed = SmoothedReading.SMOOTHING_FACTOR * this.smoothed + (1 - SmoothedReading.SMOOTHING_FACTOR) * this.rawValue;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
