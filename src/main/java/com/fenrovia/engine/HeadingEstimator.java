package com.fenrovia.engine;

// Heading estimation and shift detection
// Integrates gyroscope data to estimate heading, tracks shifts
// through dual-rate analysis (fast vs. slow average),
// and fuses compass data with gyro-derived heading.
public class HeadingEstimator {
    private float[] magneticUnit;
    private double elapsed;
    private double pitchRate;
    private double filteredRate;
    private double alpha;
    private double sampleInterval;
    private double changeRate;
    double magneticMagnitude;  // Magnitude of the magnetic field vector
    float inclination;
    double yawRate;
    double slowAverage;    // Long-term yaw rate average
    double calibratedCompassHeading;
    double fastAverage;    // Averaged compass heading change rate
    double shiftDelta;     // fastAverage - slowAverage (shift detector)
    private float[] gravity;
    private float[] angularVel;
    private float[] magnetic;
    private float rawHeading;
    private double gravityMag;
    private float tiltAngle;
    private float[] gravityUnit;
    final HeadingCalibrator owner;
    int sampleCount;       // Number of sensor samples processed
    double smoothedMagnitude;
    float smoothedInclination;
    long lastTime, currentTime;
    private double prevFiltered;
    double headingDeg;     // Gyro-integrated heading (degrees)
    private float headingAccum;
    private double angleStep;
    private double filteredHeading;
    public double complementaryHeading; // Filtered heading with setpoint applied
    private double lastAngle;
    public double offsetAngle;
    float magneticHeading; // Raw compass heading
    private float previousHeading;
    long prevTime, updateTime;
    boolean noSensors;
    private double shiftThreshold;
    public boolean shifted;
    long lastSample;       // Timestamp of the last heading correction
    long lastShiftTime;


    public HeadingEstimator (HeadingCalibrator parent) {
        owner = parent;
        // -1 so the first setSensorData brings it to 0, the first-sample signal for
        // updateComplementaryHeading.
        sampleCount = -1;
        // Starting points of the 0.9/0.1 average below; 35 lies inside the ranges checkShift
        // accepts.
        smoothedMagnitude = 35;  // Initial estimate
        smoothedInclination = 35;
        lastTime = java.lang.System.nanoTime();
        currentTime = java.lang.System.nanoTime();
        prevFiltered = 0;
        headingDeg = 0;
        // Replaced by the compass heading plus setpoint on the first updateComplementaryHeading
        // call.
        headingAccum = 90;        // Initial heading offset
        angleStep = 0;
        filteredHeading = 0;
        complementaryHeading = 0;
        lastAngle = 0;
        offsetAngle = 0;
        magneticHeading = 0;
        previousHeading = 0;
        prevTime = java.lang.System.nanoTime();
        updateTime = java.lang.System.nanoTime();
        noSensors = false;
        shiftThreshold = 200;
        shifted = false;
        lastSample = java.lang.System.currentTimeMillis();
        lastShiftTime = java.lang.System.currentTimeMillis();
    }


    // Integrate gyroscope data to estimate heading
    // Accounts for device tilt via gravity vector.
    void integrateGyro() {
        // Combine angular velocity components according to the tilt of gravity
        double ratio = Math.sqrt(Math.pow(gravity[0], 2) + Math.pow(gravity[1], 2)) / gravityMag;
        // The weights make ratio squared plus cosTilt squared equal 1, so the two gyro axes blend
        // by tilt. A ratio slightly above 1 from float rounding would make this NaN.
        double cosTilt = Math.sqrt(1 - Math.pow(ratio, 2));

        // For example, gravity (0, 0, 9.81) gives ratio 0 and uses angularVel[2] alone; (0, 9.81,
        // 0) uses angularVel[1] alone.
        pitchRate = ratio * angularVel[1] + cosTilt * angularVel[2];

        // Deadband small noise to zero
        if (Math.abs(pitchRate) < 0.17) {
            // Rates under 0.17 in magnitude count as zero, so the heading does not creep while the
            // device is still.
            filteredRate = 0;
        } else {
            filteredRate = pitchRate;
        }

        currentTime = java.lang.System.nanoTime();
        elapsed = (currentTime - lastTime) / 1e9;

        // Skips integration on the first sample, where prevFiltered and lastTime do not yet belong
        // to a real previous reading. angleStep still holds its earlier value there.
        if (sampleCount > 0) {
            // Trapezoidal integration of angular velocity
            angleStep = -Math.toDegrees((filteredRate + prevFiltered) * elapsed * 0.5);
            // Negated so a positive rate lowers the heading; rates 0.2 and 0.3 over 0.1 s give
            // about -1.43 degrees.
            headingAccum = (float) (headingAccum + angleStep);

            // Heading with offset applied
            headingDeg = Math.toDegrees(Math.atan2(
                Math.sin(Math.toRadians(headingAccum + owner.offset)),
                Math.cos(Math.toRadians(headingAccum + owner.offset))
            ));
        }

        // dt is zero when two calls share a nanoTime stamp. In that case this gives NaN or
        // infinity, and the value feeds slowAverage.
        yawRate = angleStep / elapsed; // Angular rate (degrees per second)

        prevFiltered = filteredRate;
        lastTime = currentTime;
    }


    // Set heading from a reference angle
    void setHeading(double angle) {
        // The offset lives on the calibrator and is added to headingAccum on every integration.
        owner.offset = angle;
        // Clears the accumulator so that from now on the heading is offset plus integrated change
        // from zero.
        headingAccum = 0;
        headingDeg = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(angle)), Math.cos(Math.toRadians(angle))));
    }


    // Main sensor data ingestion
    // Stores the sensor vectors, normalizes gravity and magnetic field,
    // computes the angle between them and derives headings from the
    // compass value.
    void setSensorData(float[] gravVec, float[] magneticField, float[] angularVelocity, float heading) {
        // Store raw sensor data
        gravity = gravVec.clone();
        // Copies are kept, so later changes to the caller's arrays do not reach this estimator.
        magnetic = magneticField.clone();
        angularVel = angularVelocity.clone();
        rawHeading = heading;

        // sampleCount reaches 0 on the first call after construction or reset, which
        // updateComplementaryHeading uses as the first-sample signal.
        sampleCount++;

        // Normalize gravity vector and compute its magnitude
        gravityMag = Math.sqrt(Math.pow(gravity[0], 2) + Math.pow(gravity[1], 2) + Math.pow(gravity[2], 2));
        // An all-zero gravity vector gives gravityMag 0 and NaN or infinite components here.
        gravityUnit = new float[3];
        // Gravity vector normalized and flipped
        gravityUnit[0] = (float) (-(gravity[0] / gravityMag));
        // Negated before the dot product, so tiltAngle is measured from the direction opposite the
        // reported vector.
        gravityUnit[1] = (float) (-(gravity[1] / gravityMag));
        gravityUnit[2] = (float) (-(gravity[2] / gravityMag));

        // Magnetic field magnitude, smoothed
        magneticMagnitude = (float) Math.sqrt(Math.pow(magnetic[0], 2) + Math.pow(magnetic[1], 2) + Math.pow(magnetic[2], 2));
        // For example, from 35 a steady reading of 50 reaches about 44.8 after 10 samples.
        smoothedMagnitude = 0.9 * smoothedMagnitude + 0.1 * magneticMagnitude;

        // Magnetic field unit vector
        magneticUnit = new float[3];
        magneticUnit[0] = (float) (magnetic[0] / magneticMagnitude);
        magneticUnit[1] = (float) (magnetic[1] / magneticMagnitude);
        magneticUnit[2] = (float) (magnetic[2] / magneticMagnitude);

        // Tilt angle: angle between gravity and magnetic field vectors
        tiltAngle = (float) (Math.acos(
            gravityUnit[0] * magneticUnit[0] +
            gravityUnit[1] * magneticUnit[1] +
            gravityUnit[2] * magneticUnit[2]
        ) / Math.PI) * 180;

        // Magnetic (compass) heading in degrees
        magneticHeading = (float) Math.toDegrees(rawHeading);

        // Compass heading plus setpoint, wrapped to -180..180
        calibratedCompassHeading = Math.atan2(
            Math.sin((magneticHeading + owner.setpoint) * Math.PI / 180),
            Math.cos((magneticHeading + owner.setpoint) * Math.PI / 180)
        ) / Math.PI * 180;

        updateTime = java.lang.System.nanoTime();
    }


    // Complementary filter: fuse compass heading with gyro integration
    // The complementary filter blends them with alpha = 0.02 weight.
    void updateComplementaryHeading() {
        // Initialize on first sample
        if (sampleCount == 0) {
            // Seeds the integrated heading from the compass so the gyro starts from a real
            // direction.
            headingAccum = (float) (magneticHeading + owner.setpoint);
            filteredHeading = magneticHeading;
            angleStep = 0;
        }

        // For example, filtered 10 with no step and compass 20 gives 0.98*10 + 0.02*20 = 10.2.
        alpha = 0.02; // Compass influence weight (98% gyro, 2% compass)

        // Handle angle wrapping for normalization
        if (filteredHeading - magneticHeading > 180) {
            // For example, filtered 175 against compass -175 becomes -185, so the blend averages
            // across the wrap.
            filteredHeading -= 360;
        } else if (filteredHeading - magneticHeading < -180) {
            filteredHeading += 360;
        }

        // Complementary filter: blend gyro-integrated heading with compass
        filteredHeading = (1 - alpha) * (filteredHeading + angleStep) + alpha * magneticHeading;

        // Filtered heading plus setpoint, wrapped to -180..180
        complementaryHeading = Math.atan2(
            Math.sin((filteredHeading + owner.setpoint) * Math.PI / 180),
            Math.cos((filteredHeading + owner.setpoint) * Math.PI / 180)
        ) / Math.PI * 180;
    }


    // Check for a shift by comparing two averages:
    // the compass heading change rate and the gyro yaw rate.
    // A shift is also reported when the smoothed magnetic field magnitude
    // or the smoothed inclination leave their expected ranges.
    // Detection is rate-limited to once every 3 seconds.
    boolean checkShift() {
        noSensors = false;
        if (owner.engine.hasMagnetometer && owner.engine.hasGyro) {
            // Full sensor data available: use dual-rate analysis
            sampleInterval = (updateTime - prevTime) / 1e9;

            // Compute rate of compass heading change (only if same sign to avoid wrap issues)
            if (magneticHeading * previousHeading > 0) {
                // Runs only when both headings share a sign; otherwise changeRate keeps its
                // previous value, as with a 0 heading.
                changeRate = (magneticHeading - previousHeading) / sampleInterval;
            }

            // Exponential moving averages of compass change rate and gyro yaw rate
            fastAverage = 0.9 * fastAverage + 0.1 * changeRate / 13.0;
            slowAverage = 0.95 * slowAverage + 0.05 * yawRate;

            // Shift indicator: difference between fast and slow averages
            shiftDelta = fastAverage - slowAverage;

            // Rate-limit shift detection to once per 3 seconds
            if (java.lang.System.currentTimeMillis() - lastShiftTime > 3000) {
                // First method: rate differential exceeds threshold
                if (Math.abs(shiftDelta) > shiftThreshold) {
                    // lastShiftTime moves only when a shift is flagged, so a flagged shift holds
                    // for at least 3000 ms.
                    shifted = true;
                    lastShiftTime = java.lang.System.currentTimeMillis();

                // Second method: magnitude and inclination within expected ranges
                } else if (Math.abs(smoothedMagnitude - 50) < 35 && Math.abs(smoothedInclination - 35) < 30) {
                    // Accepted ranges: smoothedMagnitude strictly between 15 and 85,
                    // smoothedInclination strictly between 5 and 65.
                    shifted = false;
                } else {
                    shifted = true;
                    lastShiftTime = java.lang.System.currentTimeMillis();
                }
            }

            // These advance on every call, even when the 3000 ms limit skips detection.
            previousHeading = magneticHeading;
            prevTime = updateTime;

        } else if (owner.engine.hasMagnetometer && !owner.engine.hasGyro) {
            // Heading but no motion sensor: use magnetic field magnitude
            if (java.lang.System.currentTimeMillis() - lastShiftTime > 3000) {
                if (Math.abs(smoothedMagnitude - 50) < 35 && Math.abs(smoothedInclination - 35) < 30) {
                    shifted = false;
                } else {
                    shifted = true;
                    lastShiftTime = java.lang.System.currentTimeMillis();
                }
            }

        } else if (!owner.engine.hasMagnetometer && !owner.engine.hasGyro) {
            // Neither sensor ready: flag missing data
            noSensors = true;
        }

        // With a gyro but no magnetometer no branch runs, so shifted keeps its value and noSensors
        // stays false.
        return shifted;
    }
}
