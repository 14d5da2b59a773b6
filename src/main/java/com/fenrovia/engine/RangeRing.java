package com.fenrovia.engine;

/**
 * A class that represents a range between two Access Points.
 */
class RangeRing
{
	final LocationSolver owner;
    double[] levels;
    float exponent;
    double levelDiff;
    double distance;
    double ratio;
    double centerX;
    double centerY;
    double radius;

    /**
     * Instantiates range ring between two access points.
     * @param solver The solver owning this ring
     * @param x1 The first X coordinate
     * @param y1 The first Y coordinate
     * @param x2 The second X coordinate
     * @param y2 The second Y coordinate
     * @param rssi1 The reading at first access point
     * @param rssi2 The reading at second access point
     */
    RangeRing(LocationSolver solver, double x1, double y1, double x2, double y2, double rssi1, double rssi2)
    {
        owner = solver;
        levels = new double[2];
        exponent = 0.5F;
        levels[0] = rssi1;
        levels[1] = rssi2;
        levelDiff = levels[0] - levels[1];
        distance = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
        // Log-distance model. With exponent 0.5 the divisor is 5, so a 5 dB difference gives ratio
        // 10.
        ratio = Math.pow(10D, levelDiff / (10F * exponent));
        // avoid dividing by zero below when both readings are equal
        if (ratio == 1)
            ratio = 1.0001D;
        // Centre and radius of the circle of points whose distances to the two positions have the
        // ratio above.
        centerX = (x2 - ratio * x1) / (1 - ratio);
        centerY = (y2 - ratio * y1) / (1 - ratio);
        radius = Math.abs((Math.sqrt(ratio) / (1 - ratio)) * distance);
    }

    /**
     * Returns the distance between the coordinate (x,y) and the ring.
     * @param xx The X coordinate
     * @param yy The Y coordinate
     * @return distance between ring circumference and (x,y)
     */
    double residual(double xx, double yy)
    {
        // Unsigned distance from the point to the circle edge. It is zero anywhere on the circle.
        return Math.abs(Math.sqrt((xx - centerX) * (xx - centerX) + (yy - centerY) * (yy - centerY)) - radius);
    }
}
