package com.fenrovia.engine;

// Tacking and heading correction
// Decides when to re-anchor the WindEstimator heading to the course
// angle or the reference angle.
// Works with WindEstimator for heading data.
public class TackController {
    double steerHeading;
    double headingError;     // Angle between gyro heading and filtered heading
    public double setpoint = 0;
    double offset = 0;       // Heading offset (degrees)
    double referenceAngle = 1000; // Reference angle
    public WindEstimator wind;         // Embedded wind estimator
    boolean turning = false;
    boolean steered = false;
    long lastTurnTime = 0;
    long turnStartTime = java.lang.System.currentTimeMillis();
    double tackAngle = 22.5;  // Current tack cone angle in degrees
    boolean turnArmed = false;
    boolean headingMode = true;  // true = follow filtered heading, false = follow gyro heading
    long startTime = java.lang.System.currentTimeMillis();
    public int tackCount = 0;
    PositioningEngine engine;


    TackController (PositioningEngine caller) {
        engine = caller;
        wind = new WindEstimator(this); // Initialize wind estimator
    }


    // Compares the gyro heading with the filtered heading and decides
    // whether to reset the heading to the given angle
    private void steerTowards(float angularDiff) {
        // Brings the gyro heading to within 180 degrees of trueWindDirection before subtracting.
        // For example, 170 against -170 becomes -190, which gives an error of 20 rather than 340.
        double tempAngle = wind.headingDeg;

        // Normalize to -180..180 range
        if (tempAngle - wind.trueWindDirection > 180) {
            tempAngle = tempAngle - 360;
        } else if (tempAngle - wind.trueWindDirection < -180) {
            tempAngle = tempAngle + 360;
        }

        headingError = Math.abs(tempAngle - wind.trueWindDirection);

        // The wide branch needs both an error between 90 and 180 and a small slowAverage. With an
        // error of 90 or more and a slowAverage of 20 or more, neither branch runs and no state
        // changes.
        if (headingError >= 90 && headingError <= 180 && Math.abs(wind.slowAverage) < 20) {
            // Wide disagreement: wait more than 8 seconds and require a recent course update
            lastTurnTime = java.lang.System.currentTimeMillis();
            tackAngle = 60; // Wider cone during tack
            turning = true;
            if (!turnArmed) {
                turnStartTime = java.lang.System.currentTimeMillis();
                turnArmed = true;
            }
            // The heading is reset only after the disagreement has lasted more than 8000 ms since
            // turnArmed was set, and only when courseTracker updated within the last 2000 ms.
            if (lastTurnTime - turnStartTime > 8000 && lastTurnTime - engine.courseTracker.lastUpdate < 2000) {
                wind.setHeading(angularDiff); // Set new heading direction
                wind.lastSample = java.lang.System.currentTimeMillis();
                tackAngle = 11.25; // Resume normal tack cone
                steered = true;
                turning = false;
            }
        } else if (headingError < 90) {
            // Small disagreement: reset heading if it is within 45 degrees of the angle
            if (!turning) {
                // Re-anchors only when the gyro heading is already within 45 degrees of the
                // target. Otherwise the sample time and steered are still refreshed without moving
                // the heading.
                if (Math.cos(Math.toRadians(wind.headingDeg - angularDiff)) > Math.cos(Math.toRadians(45))) {
                    wind.setHeading(angularDiff);
                }
                wind.lastSample = java.lang.System.currentTimeMillis();
                steered = true;
                tackAngle = 11.25;
            } else {
                tackAngle = 11.25;
                turning = false;
            }
            turnArmed = false;
        }
    }


    /**
     * Clears steered first so the result reports only whether steerTowards re-anchored the heading
     * during this call. The heading is anchored to referenceAngle when slowAverage has magnitude
     * from 11 up to below 80 and windSource is enabled, and to courseAngle when slowAverage is
     * below 11. A detected shift, or a heading outside the tack cone either way, clears turning
     * and turnArmed.
     */
    private boolean evaluateTack() {
        this.steered = false;

        if (!wind.checkShift()) {
            if (Math.abs(wind.slowAverage) >= 11) {
                if (engine.solver.triLocationEnabled && Math.abs(wind.slowAverage) < 80) {
                    // High turn rate: use reference angle
                    if (Math.cos(Math.toRadians(wind.trueWindDirection - referenceAngle)) > Math.cos(Math.toRadians(tackAngle))) {
                        steerTowards((float) this.referenceAngle);
                    } else if (Math.cos(Math.toRadians(wind.trueWindDirection - referenceAngle)) < -Math.cos(Math.toRadians(tackAngle))) {
                        steerTowards((float) this.referenceAngle - 180);
                    } else {
                        this.turnArmed = false; this.turning = false;
                    }
                } else {
                    this.turnArmed = false; this.turning = false;
                }
            } else {
                // Low turn rate: use course angle
                if (Math.cos(Math.toRadians(wind.trueWindDirection - engine.courseTracker.courseAngle)) > Math.cos(Math.toRadians(tackAngle))) {
                    steerTowards(engine.courseTracker.courseAngle);
                } else if (Math.cos(Math.toRadians(wind.trueWindDirection - engine.courseTracker.courseAngle)) < -Math.cos(Math.toRadians(tackAngle))) {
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


    // Main tacking update
    // Picks the heading to follow and adjusts the tack cone.
    void update() {
        boolean tacked = false;

        if (engine.hasMagnetometer && engine.hasGyro) {
            // Both motion and heading sensors available
            if (engine.nearestFound) {
                tacked = evaluateTack();
            }

            if (this.headingMode) {
                this.steerHeading = wind.trueWindDirection; // Follow the filtered heading
                // The cone returns to 22.5 only after 7000 ms from startTime have passed and only
                // on ticks that did not tack.
                if ((java.lang.System.currentTimeMillis() - this.startTime) > 7000 && !tacked) {
                    tackAngle = 22.5; // Widen tack cone after initial calibration
                }
            } else {
                this.steerHeading = wind.headingDeg; // Free-heading mode
            }

            // Process a tack maneuver
            if (tacked) {
                // After the first tack, steerHeading follows headingDeg. headingMode becomes true
                // again only through reset().
                this.headingMode = false; // Switch to the gyro heading
                tackAngle = 11.25;
                tackCount++;
            } else if ((java.lang.System.currentTimeMillis() - wind.lastSample) > 25000) {
                tackAngle = 22.5; // Widen cone if no tack for 25 seconds
            }

        } else if (engine.hasMagnetometer && !engine.hasGyro) {
            // Heading sensor only, no motion sensor
            steerHeading = wind.trueWindAngle;
        }
    }


    // Reset tacking state to initial conditions
    public void reset() {
        // A sampleCount of -1 makes the next setSensorData bring it to 0, so updateTrueWind
        // re-seeds from the compass on that sample.
        wind.sampleCount = -1;
        tackAngle = 22.5;
        offset = 0;
        headingMode = true;
        startTime = java.lang.System.currentTimeMillis();
        turnStartTime = java.lang.System.currentTimeMillis();
        // Resetting every nanoTime stamp keeps the next integration and rate intervals from
        // spanning the time before the reset.
        wind.lastTime = java.lang.System.nanoTime();
        wind.currentTime = java.lang.System.nanoTime();
        wind.prevTime = java.lang.System.nanoTime();
        wind.updateTime = java.lang.System.nanoTime();
        wind.lastSample = java.lang.System.currentTimeMillis();
    }


    // Check whether the initial heading mode has settled
    public boolean isSettled() {
        boolean settled = false;

        // Settled once the heading has been steered or has already left the initial mode.
        // Otherwise the first call with no shift flagged forces headingMode off.
        if (!this.headingMode || steered) {
            // Heading is either steered or already left the initial mode
            settled = true;
        } else if (!wind.shifted) {
            headingMode = false;
            settled = true;
        }

        return settled;
    }
}
