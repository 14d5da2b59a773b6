/*
 * Point with fixed x and y; index starts at -1, label and feature start null.
 */
package com.fenrovia.engine;

public class MapPoint {
	public final double x, y;
	public int index = -1;
	public String label = null;
	public MapFeature location = null;
	
	public MapPoint(double x, double y) {
		this.y = y;
		this.x = x;
	}
}
