package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

// Fixed-interval timer using WeakReference
// Uses a WeakReference so the Handler does not hold a strong
// reference to its owner CourseTracker.
class CourseUpdateHandler extends Handler {
    /**
     * Weak so that a message waiting in the queue does not keep the CourseTracker reachable.
     */
    private WeakReference ownerRef;
    public boolean active;             // Timer running flag
    public int interval;               // Timer interval in milliseconds
    long tickCount;                    // Number of ticks elapsed
    long startTime;                    // Start time for drift compensation
    double lastValue;                  // Cached last computed value


    /**
     * Nothing is sent until scheduleNext is called; the constructor only sets starting values.
     */
    CourseUpdateHandler (CourseTracker owner) {
        active = false;
        interval = 100;
        tickCount = 0;
        startTime = java.lang.System.nanoTime();
        lastValue = 0;
        ownerRef = new WeakReference(owner);
    }


    public void scheduleNext(long delay) {
        // Removing pending messages first guarantees at most one tick is queued, even if start and
        // update both schedule one.
        removeMessages(0); // Cancel any pending message
        // Message code 0 is the only one used, which is what removeMessages(0) relies on.
        sendMessageDelayed(obtainMessage(0), delay);
    }


    @Override
    public void handleMessage(Message msg) {
        // When the owner has been collected, it keeps polling every 10 ms rather than stopping. It
        // also falls through to the null check, so update() is never called on a null owner.
        if (ownerRef.get() == null) {
            scheduleNext(10);
        }

        if (ownerRef.get() != null) {
            ((CourseTracker) ownerRef.get()).update();
        }
    }
}
