/*
 * Runs a repeating tick: each message calls smooth and snapToNearestAp on the estimator, then
 * reposts itself after intervalMs, until stop clears running or the weakly held estimator is gone.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class UpdateHandler extends Handler {
  WeakReference owner;
  /**
   * Static, so setInterval on any instance changes the delay for all.
   */
  static long intervalMs;
  private boolean running = false;

  UpdateHandler(PositionEstimator engine) {
    owner = new WeakReference(engine);
  }

  public void stop() {
    running = false;
  }

  public void setInterval(long ms) {
    intervalMs = ms;
  }

  public void start(long interval) {
    running = true;
    intervalMs = interval;
    scheduleNext(0L);
  }

  public void scheduleNext(long delay) {
    // Keeps at most one pending tick.
    removeMessages(0);
    sendMessageDelayed(obtainMessage(0), delay);
  }

  public void handleMessage(Message msg)
  {
    PositionEstimator estimator = (PositionEstimator)owner.get();
    if ((estimator == null) || (!running)) return;

    estimator.smooth();
    estimator.host.snapToNearestAp();
    scheduleNext(intervalMs);
  }
}
