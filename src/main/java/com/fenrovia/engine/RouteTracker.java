/*
 * Matches signal readings against the current floor's stored tracks and uses a stage counter to
 * decide whether the best match may move the position estimate. computeRoute and
 * computeFingerprintRoute run the same pipeline over different track groups and advance the same
 * stage, threshold and off-route state, so calls to either continue one sequence. Stages 0 to 5
 * are initialization: at stages 1 to 5 a tight candidate cluster jumps to tracking, and finishing
 * stage 5 without one restarts at 0. From stage 6 on, candidates must lie within threshold of the
 * current position, and misses widen that threshold until a reset restarts initialization.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RouteTracker
{
  /**
   * Tracking search radii. lowSpeed applies only with both heading sensors, headingMode off, and
   * the course tracker reporting no intersection or no found segment; highSpeed applies otherwise,
   * unless a zone weight overrides it. computeFingerprintRoute uses the literals 3 and 40 instead.
   */
  static double highSpeed = 40.0D;
  static double lowSpeed = 3.0D;
  private static int initStageLimit = 5;
  /**
   * The 11th miss since the last accepted pass (count 11 > 10) abandons tracking and restarts
   * initialization.
   */
  private static int maxOffRoute = 10;
  private static int recoverStage = 5;
  /**
   * Threshold after a normal reset (5); recoverThreshold (20) replaces it in the same resets when
   * the course-tracker or heading-sensor conditions fail.
   */
  private static int initialThreshold = recoverStage;
  private static int recoverThreshold = 20;
  /**
   * Stages 0 to stageLimit are initialization; any higher stage is tracking.
   */
  private static int stageLimit = 5;
  /**
   * Spread of the accepted candidates from the last pass: 10000 when none were accepted, 0 for
   * exactly one.
   */
  private double deviation;
  /**
   * Set to 180 for every candidate, so its cosine is -1 and the heading test passes any finite
   * bearing difference.
   */
  private double maxTurn;
  private int stage = 0;
  /**
   * Greatest distance from the current position that a candidate may have while tracking; it grows
   * by 1 on each miss.
   */
  private double threshold = initialThreshold;
  /**
   * Misses since the last accepted tracking pass.
   */
  private int offRouteCount = 0;
  /**
   * Set when an initialization stage accepted a cluster, so the stage-5 step fixes the threshold
   * instead of restarting.
   */
  private boolean recovering = false;
  private boolean rerouting = false;
  private boolean wasOffRoute = false;
  /**
   * When set, the next pass jumps straight to stage 6 and clears the flag.
   */
  private boolean resumeTracking = false;
  Reading sensor;
  PositioningEngine engine;
  /**
   * Track group of the best match from the last accepted pass.
   */
  List routePath = null;
  private List candidateRoute = null;

  RouteTracker(PositioningEngine engine)
  {
    this.engine = engine;
  }

  /**
   * The returned searchRadius is 0.5 or 1 for initialization fixes, a speed- or zone-based value
   * for tracking fixes, and 3000 in every other case.
   */
  RouteResult computeRoute(List readings, List referenceReadings)
  {
    RouteResult result = new RouteResult(this);
    List matches = new ArrayList();
    for (List group : (List<List>) this.engine.currentFloorNode.rssiTracks)
    {
      // Only groups whose first matcher has sampleCount 1 are used; the fingerprint variant takes
      // sampleCount 0, so the two methods read disjoint groups.
      if (((PositionMatcher)group.get(0)).sampleCount == 1)
      {
        for (PositionMatcher matcher : (List<PositionMatcher>) group)
        {
          MatchResult match = matcher.matchReferenceTags(readings, referenceReadings);
          if (match.error != Double.MAX_VALUE)
          {
            match.items = group;
            match.owner = matcher;
            // keep the matches sorted
            int index = Collections.binarySearch(matches, match);
            // A non-negative index means a match equal under MatchResult's ordering is already
            // present, so the new one is dropped.
            if (index < 0)
              matches.add(-index - 1, match);
          }
        }
      }
    }
    // engine.candidates is refilled with the positions accepted in this pass.
    this.engine.candidates.clear();
    List accepted = new ArrayList();
    if (this.resumeTracking)
    {
      // Stage 6 (stageLimit + 1) is the first tracking stage, so a resumed pass skips
      // initialization entirely.
      this.stage = 6;
      this.resumeTracking = false;
    }
    int count = 0;
    // Only the first five matches in sorted order are examined; count includes rejected ones.
    for (MatchResult match : (List<MatchResult>) matches)
    {
      this.maxTurn = 180.0D;
      double headingCos = Math.cos((PositioningEngine.bearing(this.engine.getLatitude(), this.engine.getLongitude(), match.positionX, match.positionY) - this.engine.getHeading()) / 180.0D * Math.PI);
      double maxTurnCos = Math.cos(this.maxTurn / 180.0D * Math.PI);
      double distance = this.engine.scaledDistance(this.engine.getLatitude(), this.engine.getLongitude(), match.positionX, match.positionY);
      // During initialization every examined match is accepted without checks.
      if (this.stage <= stageLimit)
      {
        this.engine.candidates.add(new MapPoint(match.positionX, match.positionY));
        accepted.add(match);
      }
      else if (this.stage > stageLimit && headingCos >= maxTurnCos && distance > 0.1D && distance <= this.threshold)
      {
        // In tracking, a match must lie more than 0.1 and at most threshold from the current
        // position; with threshold 5, a match 3.2 away passes and ones 6 or 0.05 away do not.
        this.engine.candidates.add(new MapPoint(match.positionX, match.positionY));
        accepted.add(match);
      }
      count++;
      if (count == 5)
        break;
    }
    int found = 0;
    result.searchRadius = 3000.0D;
    double targetX = 0.0D;
    double targetY = 0.0D;
    this.deviation = 10000.0D;
    PositionMatcher segment = null;
    List path = null;
    if (!accepted.isEmpty())
    {
      if (accepted.size() >= 2)
      {
        double sum = 0.0D;
        int best = 0;
        double secondBestSum = 10000.0D;
        double bestSum = 10000.0D;
        for (int n = 0; n < accepted.size(); n++)
        {
          double x = ((MatchResult)accepted.get(n)).positionX;
          double y = ((MatchResult)accepted.get(n)).positionY;
          for (MatchResult other : (List<MatchResult>) accepted)
          {
            sum += Math.pow(this.engine.scaledDistance(x, y, other.positionX, other.positionY), 2.0D);
          }
          if (sum < bestSum)
          {
            best = n;
            secondBestSum = bestSum;
            bestSum = sum;
          }
          else if (sum < secondBestSum)
          {
            secondBestSum = sum;
          }
        }
        // Example: two accepted candidates 3 apart. At n=0 the sum is 0+9=9, so best=0 and
        // bestSum=9, and deviation is sqrt(9/1)=3, under the limit of 10 used below.
        this.deviation = Math.sqrt(bestSum / (accepted.size() - 1));
        double sumY = 0.0D;
        double sumX = 0.0D;
        for (MatchResult match : (List<MatchResult>) accepted)
        {
          sumX += match.positionX;
          sumY = match.positionY + sumY;
        }
        double meanX = sumX / accepted.size();
        double meanY = sumY / accepted.size();
        double spread = 0.0D;
        for (MatchResult match : (List<MatchResult>) accepted)
        {
          spread = Math.pow(this.engine.scaledDistance(meanX, meanY, match.positionX, match.positionY), 2.0D) + spread;
        }
        Math.sqrt(spread / accepted.size());
        // The chosen candidate is used only if its matched flag is nonzero; otherwise found stays
        // 0 even though deviation was already set from the cluster.
        if (((MatchResult)accepted.get(best)).matched != 0)
        {
          targetX = ((MatchResult)accepted.get(best)).positionX;
          targetY = ((MatchResult)accepted.get(best)).positionY;
          this.engine.offsetX = targetX;
          this.engine.offsetY = targetY;
          segment = ((MatchResult)accepted.get(best)).owner;
          path = ((MatchResult)accepted.get(best)).items;
          found = 1;
        }
        else
        {
          path = null;
          segment = null;
          targetY = 0.0D;
          targetX = 0.0D;
          found = 0;
        }
      }
      else if (accepted.size() == 1)
      {
        targetX = ((MatchResult)accepted.get(0)).positionX;
        targetY = ((MatchResult)accepted.get(0)).positionY;
        this.engine.offsetX = targetX;
        this.engine.offsetY = targetY;
        segment = ((MatchResult)accepted.get(0)).owner;
        path = ((MatchResult)accepted.get(0)).items;
        // A single match has no spread, so it always passes the deviation tests below.
        this.deviation = 0.0D;
        found = 1;
      }
    }
    long elapsed = System.currentTimeMillis() - this.engine.courseTracker.lastUpdate;
    if (this.stage <= stageLimit)
    {
      // At stage 0, a cluster with deviation under 10 only seeds the result with radius 0.5,
      // resets the estimator and sets rerouting; the stage then just advances to 1.
      if (this.stage == 0)
      {
        if (this.deviation < 10.0D)
        {
          result.searchRadius = 0.5D;
          result.targetX = targetX;
          result.targetY = targetY;
          result.segment = segment;
          this.routePath = path;
          this.engine.estimator.reset();
          this.engine.headingCalibrator.update();
          this.rerouting = true;
        }
      }
      else if (this.deviation < 10.0D)
      {
        // At stages 1 to 5, a cluster under 10 sets the stage to stageLimit, so the block below
        // fixes the threshold and the final increment lands on 6. For example, a good stage 0
        // followed by a good stage 1 means tracking from the third pass.
        result.searchRadius = 1.0D;
        result.targetX = targetX;
        result.targetY = targetY;
        result.segment = segment;
        this.routePath = path;
        this.engine.headingCalibrator.update();
        if (this.stage == 1)
          this.engine.estimator.reset();
        this.recovering = true;
        this.stage = stageLimit;
      }
      else if (!this.recovering)
      {
        this.engine.headingCalibrator.update();
      }
      // Reaching stageLimit without a recovery sets -1, so the final increment restarts
      // initialization at 0.
      if (this.stage == stageLimit)
      {
        if (this.recovering)
        {
          // The threshold becomes 5, or 20 when the course tracker is not running.
          this.threshold = initialThreshold;
          if (!this.engine.courseTracker.isRunning())
            this.threshold = recoverThreshold;
          this.recovering = false;
        }
        else
        {
          this.stage = -1;
          this.rerouting = false;
        }
      }
    }
    if (this.stage > stageLimit)
    {
      // While the heading calibrator has not settled, stages 6 and 7 alternate and the calibrator
      // is updated at each stage 6; once it settles at stage 7, the stage keeps rising.
      if (this.stage == stageLimit + 2 && !this.engine.headingCalibrator.isSettled())
        this.stage = stageLimit + 1;
      if (this.stage == stageLimit + 1)
        this.engine.headingCalibrator.update();
      // The match is accepted if found and its deviation is under 2*threshold with both gyro and
      // magnetometer, or under 10 when either sensor is missing or headingMode is on. With both
      // sensors the limit is 10 at threshold 5 and 40 at threshold 20. A found match that fails
      // this takes neither branch: the result keeps radius 3000 with zero targets, and no miss is
      // counted.
      if (found != 0 && (this.engine.hasGyro && this.engine.hasMagnetometer && this.deviation < 2.0D * this.threshold || (!this.engine.hasGyro || !this.engine.hasMagnetometer || this.engine.headingCalibrator.headingMode) && this.deviation < 10.0D))
      {
        speedLookup:
        {
          if (this.engine.hasMagnetometer && this.engine.hasGyro && !this.engine.headingCalibrator.headingMode)
          {
            // Either course-tracker condition failing gives lowSpeed; a found intersecting segment
            // gives highSpeed, whether reversed or not.
            if (!this.engine.courseTracker.intersects)
              result.searchRadius = lowSpeed;
            else if (!this.engine.courseTracker.foundSegment)
              result.searchRadius = lowSpeed;
            else if (!this.engine.courseTracker.reversed)
              result.searchRadius = highSpeed;
            else
              result.searchRadius = highSpeed;
            // a region containing the current position may override the radius
            Iterator iterator = this.engine.currentFloorNode.zones.iterator();
            MapFeature region;
            do
            {
              if (!iterator.hasNext())
                break speedLookup;
              region = (MapFeature)iterator.next();
            }
            while (!region.containsPoint(this.engine.getLatitude(), this.engine.getLongitude()));
            // Only the first zone containing the position counts, and a weight of 0 keeps the
            // speed-based radius.
            if (region.weight != 0.0D)
              result.searchRadius = region.weight;
          }
          else
          {
            result.searchRadius = highSpeed;
          }
        }
        result.targetX = targetX;
        result.targetY = targetY;
        result.segment = segment;
        this.routePath = path;
        if (this.wasOffRoute)
        {
          // After misses, the threshold resets to 5 only with both sensors, headingMode off and a
          // running course tracker; otherwise it resets to 20.
          if (this.engine.hasMagnetometer && this.engine.hasGyro && !this.engine.headingCalibrator.headingMode && this.engine.courseTracker.isRunning())
            this.threshold = initialThreshold;
          else
            this.threshold = recoverThreshold;
          this.offRouteCount = 0;
          this.wasOffRoute = false;
        }
      }
      else if (found == 0)
      {
        // Each miss widens the threshold by 1. From 5, ten misses give 15; the 11th makes it 16,
        // exceeds maxOffRoute and triggers the reset below.
        this.wasOffRoute = true;
        this.offRouteCount++;
        this.threshold += 1.0D;
        if (this.offRouteCount > maxOffRoute)
        {
          this.offRouteCount = 0;
          // Unlike the reset on recovery, this one does not check whether the course tracker is
          // running.
          if (this.engine.hasMagnetometer && this.engine.hasGyro && !this.engine.headingCalibrator.headingMode)
            this.threshold = initialThreshold;
          else
            this.threshold = recoverThreshold;
          this.wasOffRoute = false;
          // Setting -1 makes the increment below restart initialization at stage 0.
          this.stage = -1;
          this.rerouting = false;
        }
        result.searchRadius = 3000.0D;
        // The current position is returned as the target, in the same X/Y order that the matches
        // use with bearing and scaledDistance.
        result.targetX = this.engine.getLatitude();
        result.targetY = this.engine.getLongitude();
      }
    }
    // Every pass ends here, so the stage advances exactly once per call unless it was reset above.
    this.stage++;
    return result;
  }

  /**
   * Runs the same pipeline as computeRoute on the same shared state, but over groups whose first
   * matcher has sampleCount 0, matched with matchFingerprint.
   */
  RouteResult computeFingerprintRoute(List readings, List referenceReadings)
  {
    RouteResult result = new RouteResult(this);
    List matches = new ArrayList();
    for (List group : (List<List>) this.engine.currentFloorNode.rssiTracks)
    {
      if (((PositionMatcher)group.get(0)).sampleCount == 0)
      {
        for (PositionMatcher matcher : (List<PositionMatcher>) group)
        {
          MatchResult match = matcher.matchFingerprint(readings, referenceReadings);
          if (match.error != Double.MAX_VALUE)
          {
            match.items = group;
            match.owner = matcher;
            // keep the matches sorted
            int index = Collections.binarySearch(matches, match);
            // As in computeRoute, a match equal under the ordering to one already kept is dropped.
            if (index < 0)
              matches.add(-index - 1, match);
          }
        }
      }
    }
    this.engine.candidates.clear();
    List accepted = new ArrayList();
    if (this.resumeTracking)
    {
      this.stage = 6;
      this.resumeTracking = false;
    }
    int count = 0;
    for (MatchResult match : (List<MatchResult>) matches)
    {
      this.maxTurn = 180.0D;
      double headingCos = Math.cos((PositioningEngine.bearing(this.engine.getLatitude(), this.engine.getLongitude(), match.positionX, match.positionY) - this.engine.getHeading()) / 180.0D * Math.PI);
      double maxTurnCos = Math.cos(this.maxTurn / 180.0D * Math.PI);
      double distance = this.engine.scaledDistance(this.engine.getLatitude(), this.engine.getLongitude(), match.positionX, match.positionY);
      // The same five-match window and acceptance rules as computeRoute apply.
      if (this.stage <= stageLimit)
      {
        this.engine.candidates.add(new MapPoint(match.positionX, match.positionY));
        accepted.add(match);
      }
      else if (this.stage > stageLimit && headingCos >= maxTurnCos && distance > 0.1D && distance <= this.threshold)
      {
        this.engine.candidates.add(new MapPoint(match.positionX, match.positionY));
        accepted.add(match);
      }
      count++;
      if (count == 5)
        break;
    }
    int found = 0;
    result.searchRadius = 3000.0D;
    double targetX = 0.0D;
    double targetY = 0.0D;
    this.deviation = 10000.0D;
    PositionMatcher segment = null;
    List path = null;
    if (!accepted.isEmpty())
    {
      if (accepted.size() >= 2)
      {
        double sum = 0.0D;
        int best = 0;
        double secondBestSum = 10000.0D;
        double bestSum = 10000.0D;
        for (int n = 0; n < accepted.size(); n++)
        {
          double x = ((MatchResult)accepted.get(n)).positionX;
          double y = ((MatchResult)accepted.get(n)).positionY;
          for (MatchResult other : (List<MatchResult>) accepted)
          {
            sum += Math.pow(this.engine.scaledDistance(x, y, other.positionX, other.positionY), 2.0D);
          }
          if (sum < bestSum)
          {
            best = n;
            secondBestSum = bestSum;
            bestSum = sum;
          }
          else if (sum < secondBestSum)
          {
            secondBestSum = sum;
          }
        }
        // This is the root of bestSum over one less than the accepted count; with three accepted
        // and bestSum 8, deviation is 2.
        this.deviation = Math.sqrt(bestSum / (accepted.size() - 1));
        double sumY = 0.0D;
        double sumX = 0.0D;
        for (MatchResult match : (List<MatchResult>) accepted)
        {
          sumX += match.positionX;
          sumY = match.positionY + sumY;
        }
        double meanX = sumX / accepted.size();
        double meanY = sumY / accepted.size();
        double spread = 0.0D;
        for (MatchResult match : (List<MatchResult>) accepted)
        {
          spread = Math.pow(this.engine.scaledDistance(meanX, meanY, match.positionX, match.positionY), 2.0D) + spread;
        }
        Math.sqrt(spread / accepted.size());
        if (((MatchResult)accepted.get(best)).matched != 0)
        {
          targetX = ((MatchResult)accepted.get(best)).positionX;
          targetY = ((MatchResult)accepted.get(best)).positionY;
          this.engine.offsetX = targetX;
          this.engine.offsetY = targetY;
          segment = ((MatchResult)accepted.get(best)).owner;
          path = ((MatchResult)accepted.get(best)).items;
          found = 1;
        }
        else
        {
          path = null;
          segment = null;
          targetY = 0.0D;
          targetX = 0.0D;
          found = 0;
        }
      }
      else if (accepted.size() == 1)
      {
        targetX = ((MatchResult)accepted.get(0)).positionX;
        targetY = ((MatchResult)accepted.get(0)).positionY;
        this.engine.offsetX = targetX;
        this.engine.offsetY = targetY;
        segment = ((MatchResult)accepted.get(0)).owner;
        path = ((MatchResult)accepted.get(0)).items;
        this.deviation = 0.0D;
        found = 1;
      }
    }
    long elapsed = System.currentTimeMillis() - this.engine.courseTracker.lastUpdate;
    if (this.stage <= stageLimit)
    {
      if (this.stage == 0)
      {
        // Deviation under 10 is the initialization acceptance limit here too.
        if (this.deviation < 10.0D)
        {
          result.searchRadius = 0.5D;
          result.targetX = targetX;
          result.targetY = targetY;
          result.segment = segment;
          this.routePath = path;
          this.engine.estimator.reset();
          this.engine.headingCalibrator.update();
          this.rerouting = true;
        }
      }
      else if (this.deviation < 10.0D)
      {
        result.searchRadius = 1.0D;
        result.targetX = targetX;
        result.targetY = targetY;
        result.segment = segment;
        this.routePath = path;
        this.engine.headingCalibrator.update();
        if (this.stage == 1)
          this.engine.estimator.reset();
        this.recovering = true;
        this.stage = stageLimit;
      }
      else if (!this.recovering)
      {
        this.engine.headingCalibrator.update();
      }
      if (this.stage == stageLimit)
      {
        if (this.recovering)
        {
          this.threshold = initialThreshold;
          if (!this.engine.courseTracker.isRunning())
            this.threshold = recoverThreshold;
          this.recovering = false;
        }
        else
        {
          this.stage = -1;
          this.rerouting = false;
        }
      }
    }
    if (this.stage > stageLimit)
    {
      if (this.stage == stageLimit + 2 && !this.engine.headingCalibrator.isSettled())
        this.stage = stageLimit + 1;
      if (this.stage == stageLimit + 1)
        this.engine.headingCalibrator.update();
      if (found != 0 && (this.engine.hasGyro && this.engine.hasMagnetometer && this.deviation < 2.0D * this.threshold || (!this.engine.hasGyro || !this.engine.hasMagnetometer || this.engine.headingCalibrator.headingMode) && this.deviation < 10.0D))
      {
        speedLookup:
        {
          if (this.engine.hasMagnetometer && this.engine.hasGyro && !this.engine.headingCalibrator.headingMode)
          {
            // The literal radii 3 and 40 equal the initial lowSpeed and highSpeed but do not
            // follow later changes to those static fields.
            if (!this.engine.courseTracker.intersects)
              result.searchRadius = 3.0D;
            else if (!this.engine.courseTracker.foundSegment)
              result.searchRadius = 3.0D;
            else if (!this.engine.courseTracker.reversed)
              result.searchRadius = 40.0D;
            else
              result.searchRadius = 40.0D;
            // a region containing the current position may override the radius
            Iterator iterator = this.engine.currentFloorNode.zones.iterator();
            MapFeature region;
            do
            {
              if (!iterator.hasNext())
                break speedLookup;
              region = (MapFeature)iterator.next();
            }
            while (!region.containsPoint(this.engine.getLatitude(), this.engine.getLongitude()));
            if (region.weight != 0.0D)
              result.searchRadius = region.weight;
          }
          else
          {
            result.searchRadius = 40.0D;
          }
        }
        result.targetX = targetX;
        result.targetY = targetY;
        result.segment = segment;
        this.routePath = path;
        if (this.wasOffRoute)
        {
          if (this.engine.hasMagnetometer && this.engine.hasGyro && !this.engine.headingCalibrator.headingMode && this.engine.courseTracker.isRunning())
            this.threshold = initialThreshold;
          else
            this.threshold = recoverThreshold;
          this.offRouteCount = 0;
          this.wasOffRoute = false;
        }
      }
      else if (found == 0)
      {
        this.wasOffRoute = true;
        this.offRouteCount++;
        this.threshold += 1.0D;
        if (this.offRouteCount > maxOffRoute)
        {
          this.offRouteCount = 0;
          if (this.engine.hasMagnetometer && this.engine.hasGyro && !this.engine.headingCalibrator.headingMode)
            this.threshold = initialThreshold;
          else
            this.threshold = recoverThreshold;
          this.wasOffRoute = false;
          this.stage = -1;
          this.rerouting = false;
        }
        // A miss returns the same result as in computeRoute.
        result.searchRadius = 3000.0D;
        result.targetX = this.engine.getLatitude();
        result.targetY = this.engine.getLongitude();
      }
    }
    this.stage++;
    return result;
  }

  double getDeviation()
  {
    // Deviation from the most recent pass of either method.
    return this.deviation;
  }

  int getStage()
  {
    // The value after the last increment, which is the stage the next pass runs at unless
    // resumeTracking overrides it.
    return this.stage;
  }

  double getThreshold()
  {
    return this.threshold;
  }

  void reset()
  {
    // Restarts initialization at the next pass; threshold, off-route count and flags keep their
    // values.
    this.stage = 0;
  }
}
