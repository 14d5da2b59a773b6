/*
 * Ranks candidates best first: a higher score comes first, and on equal scores a higher matchCount
 * wins. For example, two scores of 0.4 with matchCounts 3 and 5 put the 5 first.
 */
package com.fenrovia.engine;

import java.util.Comparator;

class CandidateComparator implements Comparator {
	
	@Override
    public int compare( Object c1, Object c2 ){

		return compareCandidates( (Candidate)c1, (Candidate)c2 );

    }

	public int compareCandidates( Candidate c1, Candidate c2 ) {
		
		/*
		 * Descending score, then descending match count.
		 */
		
    	return ( c1.score > c2.score  ? -1 : 
    		(  c1.score == c2.score ? (c2.matchCount - c1.matchCount) 
    				: 1) ); 

		
	}
	
}
