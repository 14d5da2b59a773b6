package com.fenrovia.engine;

import java.util.Comparator;

/**
 * Orders FloorCandidate objects by descending score, then by descending match count
 *
 */
class ScoreComparator implements Comparator
{
    public int compare(FloorCandidate b1, FloorCandidate b2)
    {
    	if(b1.score > b2.score)
    		return -1;
        else if(b1.score == b2.score){
        	// Ties on score go to more matches first.
        	return b2.matchCount - b1.matchCount;
        }
        else
        	return 1;       
    }

    @Override
	public int compare(Object fc1, Object fc2) {
		return compare((FloorCandidate)fc1, (FloorCandidate)fc2);
	}
}
