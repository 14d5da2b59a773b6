package com.fenrovia.engine;

/**
 * A helper to hold a FloorMap object with its match count and score
 */
class FloorCandidate
{
    public final int index;
    public final FloorMap floor;
    public int matchCount = 0;
    public double score = 0;

    FloorCandidate(int floorIndex, FloorMap floorMap)
    {
        index = floorIndex;
        floor = floorMap;
    }
}
