/*
 * Holds one candidate position from a PositionMatcher with its match count and RSSI error, and
 * orders candidates by error so an ascending sort lists the smallest error first.
 */
package com.fenrovia.engine;

import java.util.List;

public class MatchResult
	implements Comparable
{

    int matchCount;
    List items;
    PositionMatcher owner;
	final PositionMatcher source;
	public final double positionX;
	public final double positionY;
	final int matched;
	public final double error;

	public int compareScore(MatchResult s)
	{
		// Math.pow(x, 0) is 1 for any count, so each score is 1/error.
		double me = Math.pow(matched, 0) / error;
		double other = Math.pow(s.matched, 0) / s.error;
		if(me < other)
			return 1;
		else
			return -1;
	}

	@Override
	public int compareTo(Object x)
	{
		return compareScore((MatchResult)x);
	}

	MatchResult(PositionMatcher source, double positionX, double positionY, int matched, double error)
	{
		this.source = source;
		this.positionX = positionX;
		this.positionY = positionY;
		this.matched = matched;
		this.error = error;
	}
}
