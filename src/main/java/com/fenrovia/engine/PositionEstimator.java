/*
 * Tracks a position estimate with a variance, moving it by dead reckoning and correcting it with
 * Wi-Fi fixes. moveBy and moveByAltitude project the position along a great circle by distance
 * times host.getScale() and record each step in a bounded history. onWifiScan and onLocations rank
 * access points by signal, ask host.routeTracker for a fix and pass accepted fixes to update.
 * update blends each fix by inverse variance and can replay later steps from the matching history
 * sample. Moves do nothing until a first fix sets variance, and UpdateHandler drives smooth
 * periodically.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PositionEstimator {
  private List history;
  float heading;
  float sensorY;
  float sensorZ;
  double latitude;
  private double weight;
  double anchorLongitude;
  double anchorLatitude;
  boolean initialized;

    PositioningEngine host;
  private double smoothing;
  private double variance;
  UpdateHandler updateHandler;
  double longitude;
  private long lastFixTime;
  private static double varianceStep = 0.5;
  private static int minRssi = -70;
  private static double varianceGrowth = 2.0;
  /**
   * history holds at most this many samples, and the oldest is dropped first.
   */
  private final int maxHistory;

    PositionEstimator(PositioningEngine engine) {
    maxHistory = 20;
    history = new ArrayList();
    heading = 0.0F;
    sensorY = 0.0F;
    sensorZ = 0.0F;
    lastFixTime = 0L;
    anchorLongitude = Double.NaN;
    latitude = Double.NaN;
    longitude = Double.NaN;
    anchorLatitude = Double.NaN;
    variance = Double.NaN;
    smoothing = 0.3D;
    initialized = false;
    updateHandler = new UpdateHandler(this);
      host = engine;
  }

  /**
   * Computes 1 / (0.001988558 + 0.003026522 · level^2.430997); level 0 gives about 502.9 and level
   * 10 gives about 1.22, and update truncates the result to a long millisecond interval.
   */
  static double rssiToDistance(double level) {
    return 1.0D / (1.988558D * Math.pow(10.0D, -3.0D)
      + 3.026522D * Math.pow(10.0D, -3.0D) * Math.pow(level, 2.430997D * Math.pow(10.0D, 0.0D)));
  }

  /**
   * Scans linearly for the sample whose time is closest to ts; on a tie the earlier sample wins
   * because the test is strict, and an empty history gives null.
   */
  private PositionSample findNearest(long ts) {
    long best = Long.MAX_VALUE;
    PositionSample result = null;

    for (PositionSample h : (List<PositionSample>) history) {
      long delta = Math.abs(ts - h.time);
      if (delta < best) {
        best = delta;
        result = h;
      }
    }

    return result;
  }

  /**
   * Returns the end point of the sample's step on a sphere of radius 6378137 m, as a MapPoint with
   * x as longitude and y as latitude; the angular distance is offset / 6378137.
   */
  private MapPoint projectPoint(PositionSample sample) {
    double offset = sample.distance * host.getScale();
    double bearing = Math.toRadians(sample.heading);
    double lat1 = Math.toRadians(sample.latitude);
    double lon1 = Math.toRadians(sample.longitude);
    double lat2 = Math.asin(Math.sin(lat1) * Math.cos(offset / 6378137.0D) + Math.cos(lat1) * Math.cos(bearing) * Math.sin(offset / 6378137.0D));
    double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.cos(lat1) * Math.sin(offset / 6378137.0D), Math.cos(offset / 6378137.0D) - Math.sin(lat1) * Math.sin(lat2));
    double startLat = sample.latitude;
    double startLon = sample.longitude;
    double endLat = Math.toDegrees(lat2);
    double endLon = Math.toDegrees(lon2);
    return new MapPoint(endLon, endLat);
  }

  /**
   * Clearing variance to NaN makes the next update re-seed everything, and weight is left
   * unchanged.
   */
  void reset() {
    anchorLongitude = Double.NaN;
    anchorLatitude = Double.NaN;
    variance = Double.NaN;
    latitude = Double.NaN;
    longitude = Double.NaN;
    history.clear();
  }

  /**
   * variance is not touched, so while it is NaN, moves still do nothing and the next update
   * overwrites these values.
   */
  void setAnchor(double lat, double lon) {
    anchorLatitude = lat;
    anchorLongitude = lon;
    latitude = lat;
    longitude = lon;
  }

  /**
   * The sample is recorded before moving, so it holds the start point that update replays from;
   * for example, distance 1 at scale 1 heading 0 on the equator moves latitude by about 0.00000898
   * degrees.
   */
  void moveBy(float distance) {
    if (Double.isNaN(variance)) return;
    lastFixTime = System.currentTimeMillis();
    PositionSample sample = new PositionSample(this, lastFixTime, longitude, latitude, host.getHeading(), distance, variance);

    history.add(sample);

    if (history.size() > maxHistory)
    {
      history.remove(0);
    }
    float offset = (float) (distance * host.getScale());
    double bearing = Math.toRadians(host.getHeading());
    double lat1 = Math.toRadians(latitude);
    double lon1 = Math.toRadians(longitude);
    double lat2 = Math.asin(Math.sin(lat1) * Math.cos(offset / 6378137.0D) + Math.cos(lat1) * Math.cos(bearing) * Math.sin(offset / 6378137.0D));
    double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.cos(lat1) * Math.sin(offset / 6378137.0D), Math.cos(offset / 6378137.0D) - Math.sin(lat1) * Math.sin(lat2));
    latitude = Math.toDegrees(lat2);
    longitude = Math.toDegrees(lon2);
    // Each step adds 0.5 to the uncertainty.
    variance += varianceStep;
  }

  /**
   * Clamps to [0, 1]; for example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
   */
  void setWeight(double value) {
    weight = value;

    if (weight > 1.0D) weight = 1.0D;
    if (weight < 0.0D) weight = 0.0D;
  }

  /**
   * Same as moveBy, except the bearing comes from host.getCovariance(), and that value is what the
   * sample stores in its heading field.
   */
  void moveByAltitude(float altitude) {
    if (Double.isNaN(variance)) return;
    lastFixTime = System.currentTimeMillis();
    PositionSample sample = new PositionSample(this, lastFixTime, longitude, latitude, host.getCovariance(), altitude, variance);

    history.add(sample);

    if (history.size() > maxHistory)
    {
      history.remove(0);
    }
    float offset = (float) (altitude * host.getScale());
    double bearing = Math.toRadians(host.getCovariance());
    double lat1 = Math.toRadians(latitude);
    double lon1 = Math.toRadians(longitude);
    double lat2 = Math.asin(Math.sin(lat1) * Math.cos(offset / 6378137.0D) + Math.cos(lat1) * Math.cos(bearing) * Math.sin(offset / 6378137.0D));
    double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.cos(lat1) * Math.sin(offset / 6378137.0D), Math.cos(offset / 6378137.0D) - Math.sin(lat1) * Math.sin(lat2));
    latitude = Math.toDegrees(lat2);
    longitude = Math.toDegrees(lon2);
    variance += varianceStep;
  }

  /**
   * scan is a list of scan batches. Unique (mac, SSID) pairs are collected first, and each pair
   * that is found in currentFloorNode.wifiAps is averaged over the batches.
   */
  void onWifiScan(List scan) {
    List aps = new ArrayList();
    List distances = new ArrayList();
    List<BssidKey> result = new ArrayList();

    for (List levels : (List<List>) scan) {
      for (ScanResult r : (List<ScanResult>) levels) {
        long mac = BssidKey.macToLong(r.BSSID);
        boolean found = false;

        for (BssidKey a : result) {
          if ((a.mac == mac) && (a.ssid.equals(r.SSID))) {
            found = true;
            break;
          }
        }
        if (!found) result.add(new BssidKey(mac, r.SSID));
      }
    }

    int aps_in_scan = result.size();

    for (int i = 0; i < aps_in_scan; ++i) {
      // binarySearch needs wifiAps sorted by BssidKey's ordering.
      int index = Collections.binarySearch(host.currentFloorNode.wifiAps, new BssidKey(((BssidKey) result.get(i)).mac, ((BssidKey) result.get(i)).ssid));
      if (index < 0) continue;

      double total = 0.0D;
      int count = 0;

      for (List levels : (List<List>) scan) {
        for (ScanResult r : (List<ScanResult>) levels) {
          long mac = BssidKey.macToLong(r.BSSID);
          if ((!((BssidKey) result.get(i)).ssid.equals(r.SSID)) ||
            (((BssidKey) result.get(i)).mac != mac)) continue;

          total += r.level;
          ++count;

          // Only the first matching result in each batch counts toward the average.
          break;
        }

      }

      if (count == 0) continue;

      double avg = total / count;

      // Keeps distances descending with aps at the same index; for averages -50 and -60, -55 gets
      // index -2 and is inserted at 1, and an equal average is dropped.
      int px = Collections.binarySearch(distances, Double.valueOf(avg), new  DescendingDoubleComparator());

      if (px >= 0) continue;

      distances.add(-px - 1, Double.valueOf(avg));
      aps.add(-px - 1, host.currentFloorNode.wifiAps.get(index));

    }

    host.snapToNearestAp();
    RouteResult fix = host.routeTracker.computeFingerprintRoute(aps, distances);
    host.routeResult = fix;

    // A fix is accepted when searchRadius is not above 1000 and both targets are neither NaN nor
    // zero.
    if ((!(fix.searchRadius > 1000.0D)) &&
      (!Double.isNaN(fix.targetX)) && (!Double.isNaN(fix.targetY)) &&
      (fix.targetX != 0.0D) && (fix.targetY != 0.0D)) {
      host.latitude = fix.targetX;
      host.longitude = fix.targetY;

      // Backdating by 700 ms lets findNearest match a step taken within that time, so the later
      // steps are replayed from the correction.
      update(System.currentTimeMillis() - 700L, host.longitude, host.latitude, fix.searchRadius);
    }
  }

  public double getVariance() {
    return variance;
  }

  /**
   * Iterates a copy of the list and ranks each source by smoothed reading, descending; a reading
   * equal to one already ranked is skipped.
   */
  void onLocations(List scan)
  {
    List rawScan = new ArrayList(scan);
    List aps = new ArrayList();
    List strengths = new ArrayList();

    for (SmoothedReading r : (List<SmoothedReading>) rawScan) {
      int index = Collections.binarySearch(strengths, Double.valueOf(r.getSmoothed()), new DescendingDoubleComparator());
      if (index >= 0) continue;
      strengths.add(-index - 1, Double.valueOf(r.getSmoothed()));
      aps.add(-index - 1, r.source);
    }

    host.snapToNearestAp();
    RouteResult fix = host.routeTracker.computeRoute(aps, strengths);
    host.routeResult = fix;

    if ((!(fix.searchRadius > 1000.0D)) &&
      (!Double.isNaN(fix.targetX)) && (!Double.isNaN(fix.targetY)) &&
      (fix.targetX != 0.0D) && (fix.targetY != 0.0D)) {
      host.latitude = fix.targetX;
      host.longitude = fix.targetY;

      // Uses the current time, so the fix is fused directly unless a history sample is newer.
      update(System.currentTimeMillis(), host.longitude, host.latitude, fix.searchRadius);
    }
  }

  /**
   * A NaN variance stays NaN.
   */
  void inflateVariance()
  {
    variance += varianceGrowth;
  }

  /**
   * With weight 0.3, an anchor at 10 and a latitude at 20 give 0.3·10 + 0.7·20 = 17; weight 1
   * keeps the anchor, and weight 0 jumps to the estimate.
   */
  void smooth()
  {
    anchorLatitude = (weight * anchorLatitude + (1.0D - weight) * latitude);
    anchorLongitude = (weight * anchorLongitude + (1.0D - weight) * longitude);
    if (host.overlay != null) host.overlay.onReady();
  }

  /**
   * The lon parameter is written to latitude and lat to longitude. The first fix seeds everything.
   * Without a host location, the fix is smoothed. With no matching or only older history, it is
   * blended directly. Otherwise the matched sample is corrected and every later step is replayed.
   */
  void update(long ts, double lon, double lat, double variance)
  {
    if (Double.isNaN(this.variance)) {
      latitude = lon;
      longitude = lat;
      anchorLatitude = lon;
      anchorLongitude = lat;
      this.variance = variance;
      return;
    }

    if (!host.hasLocation()) {
      // Keeps 30% of the old value; for example, 10 and 20 give 17.
      latitude = (latitude *smoothing + (1.0D - smoothing) * lon);
      longitude = (longitude * smoothing + (1.0D - smoothing) * lat);
      this.variance = host.scaledDistance(anchorLongitude, anchorLatitude, longitude, latitude);
      // The tick interval follows the distance between the estimate and the anchor.
      updateHandler.setInterval((long)rssiToDistance(this.variance));
      return;
    }

    PositionSample nearest = findNearest(ts);
    boolean newer = false;

    if (history.size() > 0) {
      newer = ts > ((PositionSample)history.get(history.size() - 1)).time;
    }

    if ((nearest == null) || (newer)) {
      // Inverse-variance blend: an old variance of 2 and a new one of 6 weight the old value 0.75
      // and the fix 0.25, and the variance becomes 12/8 = 1.5.
      latitude = (variance / (this.variance + variance) * latitude + this.variance / (this.variance + variance) * lon);
      longitude = (variance / (this.variance + variance) * longitude + this.variance / (this.variance + variance) * lat);
      this.variance = (this.variance * variance / (this.variance + variance));
      return;
    }

    PositionSample prev = null;
    boolean updated = false;
    MapPoint reference = null;

    for (PositionSample h : (List<PositionSample>) history) {
      // Each sample after the corrected one starts where the previous step ended and takes the
      // previous variance plus 0.5.
      if (updated) {
        h.longitude = reference.x;
        h.latitude = reference.y;
        h.variance = (prev.variance + varianceStep);
        reference = projectPoint(h);
        prev = h;
      }

      if ((h == nearest) || (updated)) {
        if (h == nearest) {
          updated = true;
          h.latitude = (variance / (h.variance + variance) * h.latitude + h.variance / (h.variance + variance) * lon);
          h.longitude = (variance / (h.variance + variance) * h.longitude + h.variance / (h.variance + variance) * lat);
          h.variance = (h.variance * variance / (h.variance + variance));
          reference = projectPoint(h);
        }

        prev = h;
      }
    }

    if (reference == null)
      return;
    // reference is the end of the last replayed step, so it becomes the current position.
    latitude = reference.y;
    longitude = reference.x;
    this.variance = prev.variance;
  }
}
