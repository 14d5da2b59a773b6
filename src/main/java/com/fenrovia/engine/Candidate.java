package com.fenrovia.engine;

class Candidate {
		
	/*
	 * Scratch class within the LocationEngine for ranking candidates
	 */

	public final int index;
	public final FloorMap zone;
	public int matchCount = 0;
	public double score = 0d;
		
	Candidate( int idx, FloorMap zone ) {
		this.index = idx;
		this.zone = zone;
	}


}
