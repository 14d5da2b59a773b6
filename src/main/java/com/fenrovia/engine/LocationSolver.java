package com.fenrovia.engine;

import com.fenrovia.engine.core.util.CoordinateConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Estimates the device position from smoothed readings by a gradient descent over range rings.
 */
public class LocationSolver
{
	PositioningEngine engine;
	int bestIndex;
    FloorMap bestFloor;
    
    /**
     * Each combination lists four reading indices into the chosen set. The default is the single
     * combination of the four strongest-ranked readings, 0 to 3.
     */
    List combos = defaultCombos();

    List scratchA = new ArrayList(),
         scratchB = new ArrayList(),
         rings = new ArrayList();
    
    /**
     * Starts at 5 on every estimate and is raised to 25 when a new heading was taken from recent
     * movement.
     */
    int updateWeight; // Weight of the current update to the location filter

    /**
     * Set by selectBestSet when the first reading of a set is stronger than -40; that set's source
     * position is then published directly.
     */
    boolean strongSignal = false;

    public boolean ready = false;
    boolean initialized = false;
    /**
     * Trilateration heading and dead-reckoning mode: HeadingCalibrator then re-anchors to the
     * trilateration bearing and CourseTracker steps on the sensor heading instead of the path.
     */
    boolean triLocationEnabled = false;
    List scratchC = new ArrayList(),
         scratchD = new ArrayList();
    double lastLongitude, lastLatitude;

    /**
     * Instantiates a new LocationSolver.
     * @param eng Positioning engine to publish info to
     */
    LocationSolver(PositioningEngine eng)
    {
    	this.engine = eng;
    }

    /**
     * Builds the default combination list, holding one entry [0, 1, 2, 3].
     */
    private static List defaultCombos()
    {
    	List defs = new ArrayList();
    	List sub = new ArrayList();
    	sub.add(Integer.valueOf(0));
    	sub.add(Integer.valueOf(1));
    	sub.add(Integer.valueOf(2));
    	sub.add(Integer.valueOf(3));
        defs.add(sub);
        return defs;
    }

    /**
     * Computes an iteration of the gradient descent.
     * @param xx The current X coordinate in the descent
     * @param yy The current Y coordinate in the descent
     * @param ringList The list of rings we are descending
     * @return An array containing [newX, newY, xDiff1, xDiff2, yDiff1, yDiff2]
     */
    private double[] gradientStep(double xx, double yy, List ringList)
    {
        // Weighted sums of squared residuals at the current point and one unit east, west, north
        // and south, used as finite differences.
        double center = 0, east = 0, west = 0, north = 0, south = 0;
        int weights = 0;
        RangeRing ring;
        int weight;

        // The update clause runs after each body, so the centre sum and the weight total use the
        // weight computed for that ring.
        for (Iterator i = ringList.iterator(); i.hasNext(); center += weight * Math.pow(ring.residual(xx, yy), 2), weights += weight)
        {
            ring = (RangeRing)i.next();
            weight = 1;

            // The weight is the product of one factor per reading, so two readings at -45 give 32
            // * 32 = 1024. A level above 0 or below -90 matches no band and leaves its factor at
            // 1.
            for (int j = 0; j < 2; j++)
                if (ring.levels[j] >= -90 && ring.levels[j] <= -80)
                	weight *= 1;
                else if (ring.levels[j] > -80 && ring.levels[j] <= -70)
                	weight *= 3;
                else if (ring.levels[j] > -70 && ring.levels[j] <= -60)
                	weight *= 6;
                else if (ring.levels[j] > -60 && ring.levels[j] <= -50)
                	weight *= 13;
                else if (ring.levels[j] > -50 && ring.levels[j] <= -40)
                	weight *= 32;
                else if (ring.levels[j] > -40 && ring.levels[j] <= -30)
                	weight *= 81;
                else if (ring.levels[j] > -30 && ring.levels[j] <= -20)
                	weight *= 190;
                else if (ring.levels[j] > -20 && ring.levels[j] <= -10)
                	weight *= 510;
                else if (ring.levels[j] > -10 && ring.levels[j] <= 0)
                	weight *= 980;
            east += weight * Math.pow(ring.residual(xx + 1, yy), 2);
            west += weight * Math.pow(ring.residual(xx - 1, yy), 2);
            north += weight * Math.pow(ring.residual(xx, yy + 1), 2);
            south += weight * Math.pow(ring.residual(xx, yy - 1), 2);
        }

        // Weighted RMS residual. An empty ring list gives 0/0, which is NaN.
        center = Math.sqrt(center / weights);
        east = Math.sqrt(east / weights);
        west = Math.sqrt(west / weights);
        north = Math.sqrt(north / weights);
        south = Math.sqrt(south / weights);
        double eastDiff = (east - center) / 1;
        double westDiff = (center - west) / 1;
        double northDiff = (north - center) / 1;
        double southDiff = (center - south) / 1;
        // Thirty times the second difference, used as the curvature in a Newton-like step along
        // each axis.
        double eastDim = ((30 * (eastDiff - westDiff)) / 1);
        double northDim = ((30 * (northDiff - southDiff)) / 1);

        // An axis only moves when the slopes on both sides share a sign, meaning the point is not
        // yet at a minimum along that axis.
        if (eastDiff * westDiff > 0 && northDiff * southDiff > 0)
        {
            xx -= eastDiff / eastDim;
            yy -= northDiff / northDim;
        }
        else if (eastDiff * westDiff > 0 && northDiff * southDiff <= 0)
            xx -= eastDiff / eastDim;
        else if (eastDiff * westDiff <= 0 && northDiff * southDiff > 0)
            yy -= northDiff / northDim;
        return new double[]
        {
            xx, yy, eastDiff, westDiff, northDiff, southDiff
        };
    }

    /**
     * Selects the set of readings with the highest average signal strength,
     * or the first set whose strongest reading is very strong.
     */
    FloorMap selectBestSet(List sets)
    {
        // Cleared on every call so a strong reading or a floor from an earlier scan is not reused.
        strongSignal = false;
        bestFloor = null;
        bestIndex = 0;

        if (sets.size() == 0)
            return null;
        // Starts at the lowest double so the first non-empty set always wins.
        double bestAverage = -Double.MAX_VALUE;
        for (int i = 0; i < sets.size(); i++)
        {
            double average = 0.0D;
            //if there is readings
			if (((List)sets.get(i)).size() >= 1){
				//if there is strong signal
				if (((SmoothedReading)((List)sets.get(i)).get(0)).getSmoothed() > -40){
				 // The first set whose leading reading is stronger than -40 ends the search. Its
				 // reading's source position goes to the filter with weight 1.0.
				 strongSignal = true;
			     bestIndex = i;
			     bestFloor = ((SmoothedReading)((List)sets.get(i)).get(0)).source.zone;
			     engine.longitude = ((SmoothedReading)((List)sets.get(i)).get(0)).source.longitude;
			     engine.latitude = ((SmoothedReading)((List)sets.get(i)).get(0)).source.latitude;
			     //publish the position to the location filter.
			     engine.estimator.update(System.currentTimeMillis(), engine.latitude, engine.longitude, 1.0D);
			     break;
				}
			for (Iterator iterator = ((List)sets.get(i)).iterator(); iterator.hasNext();){
				//average signal
                SmoothedReading obj = (SmoothedReading)iterator.next();
                average += obj.getSmoothed();
            }
			 // Sets with no readings are skipped, so they never reach this division.
			 average /= ((List)sets.get(i)).size();
            //if the signal is stronger
            if (average > bestAverage)
            {   //use current choice
                bestIndex = i;
                bestFloor = ((SmoothedReading)((List)sets.get(i)).get(0)).source.zone;
                bestAverage = average;
            }
           }
        }
        // Returns null only when no set has any readings. Otherwise it returns the floor of the
        // best set, or of the strong set.
        return bestFloor;
    }
    
    /**
     * Estimates what the current location of the device is based on average rssi readings.
     * @return true if we found a location estimate, false otherwise
     */
    boolean estimateLocation(List sets)
    {
        rings.clear();
        // Default filter weight. It is raised to 25 below when the heading is refreshed.
        updateWeight = 5;
        boolean foundLocation = false;
        // Convergence thresholds for the four one-sided slopes. They are all equal.
        final double start = 0.02D;
        final double rate = 0.02D;
        final double error = 0.02D;
        // If there are no readings return
        if (sets.size() == 0)
            return false;
        //get latitude and longitude from every combination of four readings
        int count = 0;
        double latSum = 0.0;
        double lonSum = 0.0;
        for (Iterator it = combos.iterator(); it.hasNext();){
            List combo = (List)it.next();
                //if there are enough readings for the combination
                if (((List)sets.get(bestIndex)).size() >= combo.size() && ((List)sets.get(bestIndex)).size() >= ((Integer)combo.get(3)).intValue() + 1){
                    double x1 = ((SmoothedReading)((List)sets.get(bestIndex)).get(((Integer)combo.get(0)).intValue())).lastX;
                    double y1 = ((SmoothedReading)((List)sets.get(bestIndex)).get(((Integer)combo.get(0)).intValue())).lastY;
                    double x2 = ((SmoothedReading)((List)sets.get(bestIndex)).get(((Integer)combo.get(1)).intValue())).lastX;
                    double y2 = ((SmoothedReading)((List)sets.get(bestIndex)).get(((Integer)combo.get(1)).intValue())).lastY;
                    double x3 = ((SmoothedReading)((List)sets.get(bestIndex)).get(((Integer)combo.get(2)).intValue())).lastX;
                    double y3 = ((SmoothedReading)((List)sets.get(bestIndex)).get(((Integer)combo.get(2)).intValue())).lastY;
                    double x4 = ((SmoothedReading)((List)sets.get(bestIndex)).get(((Integer)combo.get(3)).intValue())).lastX;
                    double y4 = ((SmoothedReading)((List)sets.get(bestIndex)).get(((Integer)combo.get(3)).intValue())).lastY;
                    double rssi1 = ((SmoothedReading)((List)sets.get(bestIndex)).get(((Integer)combo.get(0)).intValue())).getSmoothed();
                    double rssi2 = ((SmoothedReading)((List)sets.get(bestIndex)).get(((Integer)combo.get(1)).intValue())).getSmoothed();
                    double rssi3 = ((SmoothedReading)((List)sets.get(bestIndex)).get(((Integer)combo.get(2)).intValue())).getSmoothed();
                    double rssi4 = ((SmoothedReading)((List)sets.get(bestIndex)).get(((Integer)combo.get(3)).intValue())).getSmoothed();
                    //generate 6 rings
                    RangeRing r1 = new RangeRing(this, x1, y1, x2, y2, rssi1, rssi2);
                    RangeRing r2 = new RangeRing(this, x2, y2, x3, y3, rssi2, rssi3);
                    RangeRing r3 = new RangeRing(this, x3, y3, x4, y4, rssi3, rssi4);
                    RangeRing r4 = new RangeRing(this, x4, y4, x1, y1, rssi4, rssi1);
                    RangeRing r5 = new RangeRing(this, x1, y1, x3, y3, rssi1, rssi3);
                    RangeRing r6 = new RangeRing(this, x2, y2, x4, y4, rssi2, rssi4);
                    rings.add(r1);
                    rings.add(r2);
                    rings.add(r3);
                    rings.add(r4);
                    rings.add(r5);
                    rings.add(r6);
                    //get the centre of 4 access points
                    double posX = (x1 + x2 + x3 + x4) / 4;
                    double posY = (y1 + y2 + y3 + y4) / 4;
                    double[] arr;

					//counting steps in gradient descent
					int steps = 0;
                    //descend until converged and the result is a valid coordinate
                    while (true){
                    	arr = gradientStep(posX, posY, rings);
                    	double eastDiff = arr[2];
                    	double westDiff = arr[3];
                    	double northDiff = arr[4];
                    	double southDiff = arr[5];
                    	// Stops at a minimum on both axes, when all slopes are small, or after 500
                    	// steps; a converted coordinate out of range is not counted.
                    	if ((eastDiff * westDiff <= 0.0D && northDiff * southDiff <= 0.0D) ||
                            (Math.abs(eastDiff) < start && Math.abs(westDiff) < rate && Math.abs(northDiff) < error && Math.abs(southDiff) < error) || steps > 500){
                    		//convert back to coordinate in global cs.
                    		double lon = CoordinateConverter.xToLongitude(posX, (byte)22);
                    		double lat = CoordinateConverter.yToLatitude(posY, (byte)22);
                    		if (Math.abs(lon) < 180 && Math.abs(lat) < 90){
                    			count++;
                    			//calculate the average of location estimates
                    			latSum += lat;
                    			lonSum += lon;
                    			foundLocation = true;
                    			break;
                    		}
                    		if (steps > 500)
                    			break;
                    	}
                    	posX = arr[0];
                    	posY = arr[1];
                    	steps++;
                    }
            }
         }
        if (count == 0)
            return false;
        //publish the averaged estimate
        engine.longitude = lonSum/count;
        engine.latitude = latSum/count;
        if (!initialized)
        {
            lastLongitude = engine.longitude;
            lastLatitude = engine.latitude;
        }
        // The heading is refreshed only when both longitude and latitude changed, and only if
        // movement was seen within 1.5 s.
        if (lastLongitude != engine.longitude && lastLatitude != engine.latitude)
        {   //update the heading only if the device moved recently
            if (System.currentTimeMillis() - engine.courseTracker.lastUpdate < 1500L)
            {
            	//take a bearing from the last position
                engine.headingCalibrator.referenceAngle = engine.bearing(lastLongitude, lastLatitude, engine.longitude, engine.latitude);
                updateWeight = 25;
            }
            lastLongitude = engine.longitude;
            lastLatitude = engine.latitude;
        }
        //preserve the location result
        //initialise the location filter with the first estimate
        if (!initialized)
        {
            engine.estimator.setAnchor(engine.latitude, engine.longitude);
            initialized = true;
        }
        else
            engine.estimator.update(System.currentTimeMillis(), engine.latitude, engine.longitude, updateWeight);
        return foundLocation;
    }

}
