package com.fenrovia.engine;

// Gyro calibration and heading correction
// Decides when to re-anchor the HeadingEstimator heading to the course
// angle or the reference angle.
// Works with HeadingEstimator for heading data.
public class HeadingCalibrator {
    double steerHeading;
    double headingError;     // Angle between gyro heading and filtered heading
    public double setpoint = 0;
    double offset = 0;       // Heading offset (degrees)
    /**
     * The cone tests go through cosines, so any value works as an angle here, this 1000 included.
     */
    double referenceAngle = 1000; // Reference angle
    public HeadingEstimator headingEstimator;         // Embedded headingEstimator estimator
    boolean turning = false;
    boolean steered = false;
    long lastTurnTime = 0;
    long turnStartTime = java.lang.System.currentTimeMillis();
    /**
     * Set to 11.25, 22.5 or 60 elsewhere in this class; cone tests compare against its cosine.
     */
    double boundaryAngle = 22.5;  // Current boundary cone angle in degrees
    boolean turnArmed = false;
    boolean headingMode = true;  // true = follow filtered heading, false = follow gyro heading
    long startTime = java.lang.System.currentTimeMillis();
    public int gyroCalibrationCount = 0;
    PositioningEngine engine;


    /**
     * The estimator gets a back reference to this calibrator, whose offset and setpoint it reads.
     */
    HeadingCalibrator (PositioningEngine caller) {
        engine = caller;
        headingEstimator = new HeadingEstimator(this); // Initialize headingEstimator estimator
    }


    // Compares the gyro heading with the filtered heading and decides
    // whether to reset the heading to the given angle
    private void steerTowards(float angularDiff) {
        // Brings the gyro heading to within 180 degrees of complementaryHeading before subtracting.
        // For example, 170 against -170 becomes -190, which gives an error of 20 rather than 340.
        double tempAngle = headingEstimator.headingDeg;

        // Normalize to -180..180 range
        if (tempAngle - headingEstimator.complementaryHeading > 180) {
            tempAngle = tempAngle - 360;
        } else if (tempAngle - headingEstimator.complementaryHeading < -180) {
            tempAngle = tempAngle + 360;
        }

        // After the wrap above this lies between 0 and 180, so headingError <= 180 below always
        // holds.
        headingError = Math.abs(tempAngle - headingEstimator.complementaryHeading);

        // The wide branch needs both an error between 90 and 180 and a small slowAverage. With an
        // error of 90 or more and a slowAverage of 20 or more, neither branch runs and no state
        // changes.
        if (headingError >= 90 && headingError <= 180 && Math.abs(headingEstimator.slowAverage) < 20) {
            // Wide disagreement: wait more than 8 seconds and require a recent course update
            lastTurnTime = java.lang.System.currentTimeMillis();
            // A 60 degree cone keeps later ticks inside the cone tests of evaluateCalibration,
            // which otherwise clear turnArmed and restart the 8000 ms wait.
            boundaryAngle = 60; // Wider cone during a calibration
            turning = true;
            if (!turnArmed) {
                turnStartTime = java.lang.System.currentTimeMillis();
                turnArmed = true;
            }
            // The heading is reset only after the disagreement has lasted more than 8000 ms since
            // turnArmed was set, and only when courseTracker updated within the last 2000 ms.
            if (lastTurnTime - turnStartTime > 8000 && lastTurnTime - engine.courseTracker.lastUpdate < 2000) {
                headingEstimator.setHeading(angularDiff); // Set new heading direction
                // Refreshing lastSample also restarts the 25000 ms count after which update widens
                // the cone.
                headingEstimator.lastSample = java.lang.System.currentTimeMillis();
                boundaryAngle = 11.25; // Resume normal boundary cone
                steered = true;
                turning = false;
            }
        } else if (headingError < 90) {
            // Small disagreement: reset heading if it is within 45 degrees of the angle
            if (!turning) {
                // Re-anchors only when the gyro heading is already within 45 degrees of the
                // target. Otherwise the sample time and steered are still refreshed without moving
                // the heading.
                if (Math.cos(Math.toRadians(headingEstimator.headingDeg - angularDiff)) > Math.cos(Math.toRadians(45))) {
                    headingEstimator.setHeading(angularDiff);
                }
                headingEstimator.lastSample = java.lang.System.currentTimeMillis();
                steered = true;
                boundaryAngle = 11.25;
            } else {
                boundaryAngle = 11.25;
                turning = false;
            }
            // Any small disagreement disarms, so the 8000 ms wait of the wide branch starts over
            // next time.
            turnArmed = false;
        }
    }


    /**
     * Clears steered first so the result reports only whether steerTowards re-anchored the heading
     * during this call. The heading is anchored to referenceAngle when slowAverage has magnitude
     * from 11 up to below 80 and trilateration is enabled, and to courseAngle when slowAverage is
     * below 11. A detected shift, or a heading outside the boundary cone either way, clears turning
     * and turnArmed.
     */
    private boolean evaluateCalibration() {
        this.steered = false;

        if (!headingEstimator.checkShift()) {
            if (Math.abs(headingEstimator.slowAverage) >= 11) {
                if (engine.solver.triLocationEnabled && Math.abs(headingEstimator.slowAverage) < 80) {
                    // High turn rate: use reference angle
                    if (Math.cos(Math.toRadians(headingEstimator.complementaryHeading - referenceAngle)) > Math.cos(Math.toRadians(boundaryAngle))) {
                        // For example, with boundaryAngle 22.5 the cosine of the difference must
                        // exceed about 0.924, that is, lie within 22.5 degrees either side.
                        steerTowards((float) this.referenceAngle);
                    } else if (Math.cos(Math.toRadians(headingEstimator.complementaryHeading - referenceAngle)) < -Math.cos(Math.toRadians(boundaryAngle))) {
                        // Heading within the cone around the opposite direction: 170 against
                        // reference 0 gives cos -0.985, below -0.924, so the target is -180.
                        steerTowards((float) this.referenceAngle - 180);
                    } else {
                        this.turnArmed = false; this.turning = false;
                    }
                } else {
                    this.turnArmed = false; this.turning = false;
                }
            } else {
                // Low turn rate: use course angle
                if (Math.cos(Math.toRadians(headingEstimator.complementaryHeading - engine.courseTracker.courseAngle)) > Math.cos(Math.toRadians(boundaryAngle))) {
                    steerTowards(engine.courseTracker.courseAngle);
                } else if (Math.cos(Math.toRadians(headingEstimator.complementaryHeading - engine.courseTracker.courseAngle)) < -Math.cos(Math.toRadians(boundaryAngle))) {
                    // As with the reference angle, a heading near the opposite direction steers to
                    // the course angle minus 180.
                    steerTowards(engine.courseTracker.courseAngle - 180);
                } else {
                    this.turnArmed = false; this.turning = false;
                }
            }
        } else {
            this.turnArmed = false; this.turning = false;
        }

        return this.steered;
    }


    // Main calibration update
    // Picks the heading to follow and adjusts the boundary cone.
    void update() {
        boolean calibrated = false;

        // With no magnetometer, steerHeading keeps its previous value.
        if (engine.hasMagnetometer && engine.hasGyro) {
            // Both motion and heading sensors available
            if (engine.nearestFound) {
                // Calibration is tried only when the engine reports nearestFound; otherwise
                // calibrated stays false.
                calibrated = evaluateCalibration();
            }

            if (this.headingMode) {
                this.steerHeading = headingEstimator.complementaryHeading; // Follow the filtered heading
                // The cone returns to 22.5 only after 7000 ms from startTime have passed and only
                // on ticks that did not calibrate.
                if ((java.lang.System.currentTimeMillis() - this.startTime) > 7000 && !calibrated) {
                    boundaryAngle = 22.5; // Widen boundary cone after initial calibration
                }
            } else {
                this.steerHeading = headingEstimator.headingDeg; // Free-heading mode
            }

            // Process a calibration
            if (calibrated) {
                // After the first calibration, steerHeading follows headingDeg. headingMode becomes true
                // again only through reset().
                this.headingMode = false; // Switch to the gyro heading
                boundaryAngle = 11.25;
                // Counts every tick on which evaluateCalibration reported a re-anchor.
                gyroCalibrationCount++;
            } else if ((java.lang.System.currentTimeMillis() - headingEstimator.lastSample) > 25000) {
                // lastSample is refreshed by steerTowards and reset, so these 25000 ms count from
                // the last anchoring.
                boundaryAngle = 22.5; // Widen cone if no calibration for 25 seconds
            }

        } else if (engine.hasMagnetometer && !engine.hasGyro) {
            // Heading sensor only, no motion sensor
            steerHeading = headingEstimator.calibratedCompassHeading;
        }
    }


    // Reset calibration state to initial conditions
    public void reset() {
        // A sampleCount of -1 makes the next setSensorData bring it to 0, so updateComplementaryHeading
        // re-seeds from the compass on that sample.
        headingEstimator.sampleCount = -1;
        boundaryAngle = 22.5;
        // Clears the offset but not headingAccum, so headingDeg jumps by the old offset on the
        // next integration.
        offset = 0;
        headingMode = true;
        startTime = java.lang.System.currentTimeMillis();
        turnStartTime = java.lang.System.currentTimeMillis();
        // Resetting every nanoTime stamp keeps the next integration and rate intervals from
        // spanning the time before the reset.
        headingEstimator.lastTime = java.lang.System.nanoTime();
        headingEstimator.currentTime = java.lang.System.nanoTime();
        headingEstimator.prevTime = java.lang.System.nanoTime();
        headingEstimator.updateTime = java.lang.System.nanoTime();
        headingEstimator.lastSample = java.lang.System.currentTimeMillis();
    }


    // Check whether the initial heading mode has settled
    public boolean isSettled() {
        boolean settled = false;

        // Settled once the heading has been steered or has already left the initial mode.
        // Otherwise the first call with no shift flagged forces headingMode off.
        if (!this.headingMode || steered) {
            // Heading is either steered or already left the initial mode
            settled = true;
        } else if (!headingEstimator.shifted) {
            // isSettled changes state: once headingMode is false, update stops following
            // complementaryHeading.
            headingMode = false;
            settled = true;
        }

        return settled;
    }
}
