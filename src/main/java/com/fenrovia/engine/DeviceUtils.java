package com.fenrovia.engine;

import android.os.Looper;

/**
 * Minimal device/environment probes.
 */
public final class DeviceUtils {

  private static final String[] KNOWN_SDK_NAMES = { "google_sdk", "sdk" };

  /**
   * Returns {@code true} when the calling thread is the application's
   * main thread.
   */
  public static boolean isMainThread() {
    // Compares thread identity against the main looper's thread, so it works from any thread
    // without a looper of its own.
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }
}
