package com.fenrovia.engine;

import java.util.Iterator;
import java.util.List;

// FIR filter-based stroke detection and course finding
// Uses a 32-tap FIR filter to process accelerometer magnitude signals
// for stroke detection, then maps stroke frequency to distance traveled.
// Finds the nearest floor segment using perpendicular projection.
public class CourseTracker {
    private long strokeTime;
    boolean reversed;
    boolean foundSegment;
    boolean intersects;
    List bestSegment;
    float sumX, sumY, sumZ;

    // 32-tap FIR filter coefficients
    final double[] firCoefficients = {0.003, 0.278, 0.556, 0.828, 1.083, 1.308, 1.492, 1.621, 1.682, 1.664,
                                       1.560, 1.371, 1.102, 0.770, 0.394, 0.001, -0.382, -0.728, -1.018, -1.236,
                                       -1.378, -1.445, -1.445, -1.392, -1.300, -1.183, -1.053, -0.918, -0.780, -0.638,
                                       -0.489, -0.326};

    private int bufferIndex = 0;
    private double filtered = 0;      // Current filter output value
    private float strokeCount = 0;     // Accumulated stroke count
    private boolean hasNewRate = false;
    private final int bufferSize = 32;
    private double[] buffer = new double[32]; // Circular buffer for FIR filter
    private boolean rising = true;     // Waveform state machine for stroke peak detection
    private double scale = 24.5575;    // Stroke frequency to speed conversion
    private double offset = -0.265487;
    private double bias = -5.84071;
    double correction = 0;             // Additive correction term
    private float frequency = 0;       // Current stroke frequency (Hz)
    private float speedOutput = 0;     // Output of the linear speed model
    private float lateralSpeed = 0;    // Speed projected onto the matched segment
    private int lastCount = 0;
    private long lastTimeNano = java.lang.System.nanoTime();
    private float distance = 0;        // Accumulated distance traveled
    float courseAngle = 0;             // Bearing of the matched segment
    float tolerance = 1.2f;
    private final float limit = 5.0f;
    float speed = 0;                   // Speed derived from the latest stroke
    long lastUpdate = java.lang.System.currentTimeMillis();
    float threshold = 10;              // Stroke detection amplitude threshold
    float factor = 1.7200F;            // Speed calibration factor
    int count = 0;                     // Accelerometer sample count
    private CourseUpdateHandler timer = new CourseUpdateHandler(this);
    PositioningEngine state;


    CourseTracker (PositioningEngine caller) {
        state = caller;
    }


    // FIR filter: convolve input signal with coefficient set.
    // Math: y[n] = sum(h[k] * x[n-k]) for k=0..31
    // Uses a circular buffer to maintain the sliding window of inputs.
    double filter(double input) {
        // Wrap circular buffer index
        if (bufferIndex == bufferSize) {
            bufferIndex = 0;
        }
        buffer[bufferIndex] = input;
        int idx = bufferIndex;
        double result = 0;

        // Apply FIR convolution with current buffer contents
        for (int i = 0; i < bufferSize; i++) {
            result += firCoefficients[i] * buffer[idx];
            idx--;
            if (idx == -1) {
                idx = bufferSize - 1; // Wrap backward through buffer
            }
        }

        bufferIndex++;
        filtered = result;
        detectStroke();
        return filtered;
    }


    void stop() {
        timer.active = false;
    }


    // Accumulate accelerometer samples between filter updates
    void accumulate(float x, float y, float z) {
        sumX += x;
        sumY += y;
        sumZ += z;
        count++;
    }


    void start(int delay) {
        timer.active = true;
        timer.scheduleNext(delay);
    }


    // Stroke detection via threshold crossings
    void detectStroke() {
        boolean detected = false;

        // Simple state machine: detect peak when signal crosses threshold
        if (this.rising) {
            if (filtered > threshold) {
                this.rising = false;
                detected = true;
            }
        } else {
            if (filtered < -this.threshold) {
                this.rising = true;
                detected = true;
            }
        }

        if (detected) {
            // Each crossing adds half a count, so one full up and down cycle makes one whole
            // count. The check against lastCount makes the rate update only when the integer part
            // changes.
            this.strokeCount = (float) (this.strokeCount + 0.5);

            if (this.strokeCount != 0 && (int) this.strokeCount != this.lastCount) {
                // Convert stroke interval to stroke frequency
                strokeTime = java.lang.System.nanoTime();
                // frequency is the inverse of the seconds since the last counted stroke. For
                // example, 0.5 s gives 2 Hz. The first interval runs from construction time.
                this.frequency = (float) (1e9 / (float) (strokeTime - this.lastTimeNano));

                // Linear speed model: speed = factor * (scale * freq + offset) + bias + correction
                this.speedOutput = (float) (this.factor * (this.scale * this.frequency + this.offset) + this.bias + this.correction);

                this.distance += this.speedOutput;
                this.lastCount = (int) this.strokeCount;
                this.lastTimeNano = this.strokeTime;
                this.hasNewRate = true;
                this.lastUpdate = java.lang.System.currentTimeMillis();
                this.speed = this.speedOutput / 100 * this.frequency;
            }
        }
    }


    // Read and reset the stroke rate result
    float consumeRate() {
        this.hasNewRate = false;
        return this.strokeCount;
    }


    // Main update loop (called at fixed interval by CourseUpdateHandler)
    // Performs:
    // 1. Notify the motion model of the tick
    // 2. Compute vector magnitude of the averaged accelerometer samples
    // 3. Run FIR filter on the magnitude minus gravity
    // 4. Find nearest floor segment
    // 5. If stroke detected: pass the step to the motion model
    // 6. Re-schedule for next tick with timing compensation
    void update() {
        if (this.timer.active) {
            // Notify the motion model of the tick
            state.estimator.smooth();

            double magnitude;
            long delayNs;
            ++this.timer.tickCount;

            // When no accelerometer samples arrived since the last tick, the previous magnitude is
            // reused so the filter still gets one input per tick.
            if (this.count == 0) {
                magnitude = this.timer.lastValue;
            } else {
                // Magnitude of the averaged accelerometer vector
                magnitude = Math.pow(Math.pow((this.sumX / this.count), 2) + Math.pow((this.sumY / this.count), 2) + Math.pow((this.sumZ / this.count), 2), 0.5);
                this.sumX = 0; this.sumY = 0; this.sumZ = 0;
                this.count = 0;
                this.timer.lastValue = magnitude;
            }

            while (true) {
                if (state.currentFloorNode != null && state.currentFloorNode.isLoaded()) {
                    // Subtracting 9.8 removes gravity so the filter sees motion around zero, which
                    // the plus and minus threshold check relies on.
                    this.filter(magnitude - 9.8);
                    this.findCourse();

                    if (this.hasNewRate) {
                        this.consumeRate();
                        if (this.strokeCount != 0) {
                            if (state.solver.triLocationEnabled) {
                                if (state.hasGyro && state.hasMagnetometer) {
                                    state.nearestFound = true;
                                    state.estimator.moveBy((float) (this.speedOutput / 100.0));
                                } else {
                                    state.estimator.inflateVariance();
                                }
                            } else {
                                // Follow floor map course
                                state.snapToNearestAp();
                                if (state.hasGyro && state.hasMagnetometer && !state.solver.ready) {
                                    if (this.reversed) {
                                        // Heading aligned with the matched segment
                                        state.estimator.moveByAltitude((float) (-this.lateralSpeed / 100.0));
                                    } else {
                                        state.estimator.moveBy((float) (this.speedOutput / 100.0));
                                    }
                                } else {
                                    state.estimator.inflateVariance();
                                }
                            }
                        }
                    }
                }

                // Timing compensation: if we're running late, reset clock;
                // if we're ahead, re-schedule to compensate
                delayNs = this.timer.tickCount * 20000000L + this.timer.startTime - java.lang.System.nanoTime();

                // A delay within 3 ms, or late by less than 1 s, processes another tick in this
                // same call to catch up. A tick more than 1 s late re-bases the clock instead.
                if (delayNs <= 3000000L) {
                    if (delayNs >= -1000000000L) {
                        ++this.timer.tickCount;
                        continue;
                    }
                    // Lost sync: reset timing
                    this.timer.startTime = java.lang.System.nanoTime();
                    this.timer.tickCount = 0L;
                }

                // Schedule next tick at exact interval
                this.timer.scheduleNext(delayNs / 1000000 - 5);
                return;
            }
        }
    }


    boolean isRunning() {
        return this.timer.active;
    }


    // Find the nearest floor segment to the current position
    // Projects the position perpendicularly onto each candidate segment,
    // keeps the closest one within the limit, then computes the speed
    // projected onto the segment direction and its bearing.
    boolean findCourse() {
        this.bestSegment = null;
        this.foundSegment = false;
        this.intersects = false;
        this.reversed = false;
        double bestDistance = 1e6;

        if (state.currentFloorNode == null) {
            return this.reversed;
        }

        // Iterate over the routes of the current floor node
        Iterator segmentIterator = state.currentFloorNode.rssiTracks.iterator();

        while (segmentIterator.hasNext()) {
            List segment = (List) segmentIterator.next();

            // Filter segments by the active mode flags
            boolean checkPoints;
            if (!state.hasFlag(32) && !state.hasFlag(128)) {
                // Without flags 32 or 128, a route qualifies when flags 2 and 8 are both clear, or
                // when its first matcher's sampleCount is 0. With either of those flags, only
                // routes whose first matcher has sampleCount 1 qualify.
                checkPoints = (!state.hasFlag(2) && !state.hasFlag(8)) || ((PositionMatcher) segment.get(0)).sampleCount == 0;
            } else {
                checkPoints = ((PositionMatcher) segment.get(0)).sampleCount == 1;
            }

            if (!checkPoints) {
                continue;
            }

            double startLat = ((PositionMatcher) segment.get(0)).baseX;
            double startLng = ((PositionMatcher) segment.get(0)).baseY;
            double endLat = ((PositionMatcher) segment.get(segment.size() - 1)).baseX;
            double endLng = ((PositionMatcher) segment.get(segment.size() - 1)).baseY;

            // Compute perpendicular slope
            double slopeSegment;
            double slopePerp;
            // Equal start and end X gives a segment parallel to the second axis. Double.MAX_VALUE
            // marks an infinite slope so no division by zero happens.
            if (startLat == endLat) {
                slopeSegment = Double.MAX_VALUE;
                slopePerp = 0;
            } else {
                slopeSegment = (endLng - startLng) / (endLat - startLat);
                if (slopeSegment == 0) {
                    slopePerp = Double.MAX_VALUE;
                } else {
                    slopePerp = -1 / slopeSegment;
                }
            }

            // Check for line intersection with position perpendicular line
            double intersectLat = Double.MAX_VALUE;
            double intersectLng = Double.MAX_VALUE;
            boolean isIntersection = false;

            if (slopeSegment == Double.MAX_VALUE || slopeSegment == 0) {
                // Segment is vertical or horizontal: special case
                if (slopeSegment == 0) {
                    // Horizontal segment: check if position latitude falls within range
                    if ((state.getLatitude() - startLat) * (state.getLatitude() - endLat) <= 0) {
                        intersectLat = state.getLatitude();
                        intersectLng = startLng;
                        isIntersection = true;
                    }
                } else {
                    // Vertical segment: check if position longitude falls within range
                    if ((state.getLongitude() - startLng) * (state.getLongitude() - endLng) <= 0) {
                        intersectLat = startLat;
                        intersectLng = state.getLongitude();
                        isIntersection = true;
                    }
                }
            } else {
                // General case: solve for line intersection
                // Point-slope: y1 = slopeSegment * x1 + intercept1
                double intercept1 = startLng - slopeSegment * startLat;
                // Perpendicular line through the position
                double perpIntercept = state.getLongitude() - state.getLatitude() * slopePerp;
                double perpStartLng = startLng - slopePerp * startLat + state.getLatitude() * slopePerp;
                double perpEndLng = endLng - slopePerp * endLat + state.getLatitude() * slopePerp;

                // Only intersect if position lies between perpendicular line endpoints
                if ((state.getLongitude() - perpStartLng) * (state.getLongitude() - perpEndLng) <= 0) {
                    // Solve for intersection
                    intersectLat = (perpIntercept - intercept1) / (slopeSegment - slopePerp);
                    intersectLng = (slopeSegment * perpIntercept - slopePerp * intercept1) / (slopeSegment - slopePerp);
                    isIntersection = true;
                }
            }

            double distToSegment;
            if (isIntersection) {
                this.intersects = true;
                distToSegment = state.scaledDistance(state.getLatitude(), state.getLongitude(), intersectLat, intersectLng);

                // If within the limit and closer than previous best, remember it
                if (distToSegment <= limit && distToSegment < bestDistance) {
                    this.bestSegment = segment;
                    this.foundSegment = true;
                } else {
                    distToSegment = bestDistance;
                }
            } else {
                distToSegment = bestDistance;
            }
            bestDistance = distToSegment;
        }

        if (this.foundSegment) {
            double segStartLat = ((PositionMatcher) this.bestSegment.get(0)).baseX;
            double segStartLng = ((PositionMatcher) this.bestSegment.get(0)).baseY;
            double segEndLat = ((PositionMatcher) this.bestSegment.get(this.bestSegment.size() - 1)).baseX;
            double segEndLng = ((PositionMatcher) this.bestSegment.get(this.bestSegment.size() - 1)).baseY;
            double segLength = Math.sqrt(Math.pow(segStartLat - segEndLat, 2) + Math.pow(segStartLng - segEndLng, 2));

            // Project the speed onto the segment direction
            double speedAlongSeg = (segStartLat - segEndLat) / segLength * (this.speedOutput * Math.cos((90 - state.getAccuracy()) / 180 * Math.PI));
            this.lateralSpeed = (float) (((segStartLng - segEndLng) / segLength * (this.speedOutput * Math.sin((90 - state.getAccuracy()) / 180 * Math.PI))) + speedAlongSeg);

            // Compute course angle of segment between the endpoints
            this.courseAngle = (float) PositioningEngine.bearing(segStartLat, segStartLng, segEndLat, segEndLng);
            state.setCovarianceWeight(this.courseAngle);

            // Check whether the angle is aligned with the segment within the tolerance
            if (Math.abs(Math.sin((state.getAccuracy() - this.courseAngle) * Math.PI / 180)) < Math.sin(tolerance * Math.PI / 180)) {
                this.reversed = true;
            }
        }

        return this.reversed;
    }
}
