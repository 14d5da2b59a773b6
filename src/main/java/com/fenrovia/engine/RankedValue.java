/*
 * Orders values ascending: compareValue returns 1 when this value is larger, otherwise -1.
 */
package com.fenrovia.engine;

public class RankedValue
	implements Comparable
{

	public int compareValue(RankedValue s)
	{
		if(value > s.value)
		    return 1;
		else
		    return -1;
	}

	@Override
	public int compareTo(Object x)
	{
	    return compareValue((RankedValue)x);
	}

	public double value;
}
