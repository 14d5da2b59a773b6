/*
 * Scores how closely a live sample of radio keys and RSSI readings fits the readings stored for
 * one point (baseX, baseY). Each of the four match methods walks the sample, pairs sampled keys
 * with the first equal stored key, and takes the first pair as an anchor. Each later pair adds the
 * squared gap between the sample's drop from its anchor reading and the stored drop from the
 * stored anchor reading, sometimes weighted by the stored RSSI. The root of the weighted mean
 * becomes the MatchResult error. An early rejection, or no pair beyond the anchor, gives error
 * Double.MAX_VALUE.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public  class PositionMatcher
{

	public boolean hasFix;
	/**
	 * Position of this stored point, set by the constructor. Results that pass the early checks
	 * report it, while rejected or empty-list results carry 0,0.
	 */
	public double baseX;
	public double baseY;
	public double latitude;
	public double longitude;
	public int sampleCount;

        /**
         * Each key list is read by index alongside the RSSI list of Double values below it, so the
         * key at index i pairs with the reading at index i. Both lists must keep the same length
         * and order.
         */
        public List fingerprintKeys = new ArrayList();
        public List fingerprintRssi = new ArrayList(); 
        /**
         * Holds Beacon entries matched on beaconKey by matchReferenceTags. Its first entry is the
         * one a sample must contain early to be considered at all.
         */
        public List referenceTags = new ArrayList();
        public List referenceRssi = new ArrayList();
        /**
         * The secondary and tertiary pairs feed the unweighted matchSecondary and matchTertiary,
         * which search the whole key list with no early rejection.
         */
        public List secondaryKeys = new ArrayList();
        public List secondaryRssi = new ArrayList();
        public List tertiaryKeys = new ArrayList();
        public List tertiaryRssi = new ArrayList();

	// Maps an RSSI in [-110, -10] to a weight in 1.25 steps; anything outside gives Double.MAX_VALUE
	double weightForRssi( double d )
	{
			// Bands are 0.625 wide and the weight rises 1.25 per band from 10 at -110. For
			// example, -65 falls in (-65.625, -65] and gives 98.75, so a stronger in-range signal
			// gets a larger weight.
			double rssi = d;
		    double weight = Double.MAX_VALUE;
		    if( rssi >= -110 && rssi <= -109.375 ) weight = 10.000000;
		    else if( rssi > -109.375 && rssi <= -108.750 ) weight = 11.250000;
		    else if( rssi > -108.750 && rssi <= -108.125 ) weight = 12.500000;
		    else if( rssi > -108.125 && rssi <= -107.500 ) weight = 13.750000;
		    else if( rssi > -107.500 && rssi <= -106.875 ) weight = 15.000000;
		    else if( rssi > -106.875 && rssi <= -106.250 ) weight = 16.250000;
		    else if( rssi > -106.250 && rssi <= -105.625 ) weight = 17.500000;
		    else if( rssi > -105.625 && rssi <= -105.000 ) weight = 18.750000;
		    else if( rssi > -105.000 && rssi <= -104.375 ) weight = 20.000000;
		    else if( rssi > -104.375 && rssi <= -103.750 ) weight = 21.250000;
		    else if( rssi > -103.750 && rssi <= -103.125 ) weight = 22.500000;
		    else if( rssi > -103.125 && rssi <= -102.500 ) weight = 23.750000;
		    else if( rssi > -102.500 && rssi <= -101.875 ) weight = 25.000000;
		    else if( rssi > -101.875 && rssi <= -101.250 ) weight = 26.250000;
		    else if( rssi > -101.250 && rssi <= -100.625 ) weight = 27.500000;
		    else if( rssi > -100.625 && rssi <= -100.000 ) weight = 28.750000;
		    else if( rssi > -100.000 && rssi <= -99.375 ) weight = 30.000000;
		    else if( rssi > -99.375 && rssi <= -98.750 ) weight = 31.250000;
		    else if( rssi > -98.750 && rssi <= -98.125 ) weight = 32.500000;
		    else if( rssi > -98.125 && rssi <= -97.500 ) weight = 33.750000;
		    else if( rssi > -97.500 && rssi <= -96.875 ) weight = 35.000000;
		    else if( rssi > -96.875 && rssi <= -96.250 ) weight = 36.250000;
		    else if( rssi > -96.250 && rssi <= -95.625 ) weight = 37.500000;
		    else if( rssi > -95.625 && rssi <= -95.000 ) weight = 38.750000;
		    else if( rssi > -95.000 && rssi <= -94.375 ) weight = 40.000000;
		    else if( rssi > -94.375 && rssi <= -93.750 ) weight = 41.250000;
		    else if( rssi > -93.750 && rssi <= -93.125 ) weight = 42.500000;
		    else if( rssi > -93.125 && rssi <= -92.500 ) weight = 43.750000;
		    else if( rssi > -92.500 && rssi <= -91.875 ) weight = 45.000000;
		    else if( rssi > -91.875 && rssi <= -91.250 ) weight = 46.250000;
		    else if( rssi > -91.250 && rssi <= -90.625 ) weight = 47.500000;
		    else if( rssi > -90.625 && rssi <= -90.000 ) weight = 48.750000;
		    else if( rssi > -90.000 && rssi <= -89.375 ) weight = 50.000000;
		    else if( rssi > -89.375 && rssi <= -88.750 ) weight = 51.250000;
		    else if( rssi > -88.750 && rssi <= -88.125 ) weight = 52.500000;
		    else if( rssi > -88.125 && rssi <= -87.500 ) weight = 53.750000;
		    else if( rssi > -87.500 && rssi <= -86.875 ) weight = 55.000000;
		    else if( rssi > -86.875 && rssi <= -86.250 ) weight = 56.250000;
		    else if( rssi > -86.250 && rssi <= -85.625 ) weight = 57.500000;
		    else if( rssi > -85.625 && rssi <= -85.000 ) weight = 58.750000;
		    else if( rssi > -85.000 && rssi <= -84.375 ) weight = 60.000000;
		    else if( rssi > -84.375 && rssi <= -83.750 ) weight = 61.250000;
		    else if( rssi > -83.750 && rssi <= -83.125 ) weight = 62.500000;
		    else if( rssi > -83.125 && rssi <= -82.500 ) weight = 63.750000;
		    else if( rssi > -82.500 && rssi <= -81.875 ) weight = 65.000000;
		    else if( rssi > -81.875 && rssi <= -81.250 ) weight = 66.250000;
		    else if( rssi > -81.250 && rssi <= -80.625 ) weight = 67.500000;
		    else if( rssi > -80.625 && rssi <= -80.000 ) weight = 68.750000;
		    else if( rssi > -80.000 && rssi <= -79.375 ) weight = 70.000000;
		    else if( rssi > -79.375 && rssi <= -78.750 ) weight = 71.250000;
		    else if( rssi > -78.750 && rssi <= -78.125 ) weight = 72.500000;
		    else if( rssi > -78.125 && rssi <= -77.500 ) weight = 73.750000;
		    else if( rssi > -77.500 && rssi <= -76.875 ) weight = 75.000000;
		    else if( rssi > -76.875 && rssi <= -76.250 ) weight = 76.250000;
		    else if( rssi > -76.250 && rssi <= -75.625 ) weight = 77.500000;
		    else if( rssi > -75.625 && rssi <= -75.000 ) weight = 78.750000;
		    else if( rssi > -75.000 && rssi <= -74.375 ) weight = 80.000000;
		    else if( rssi > -74.375 && rssi <= -73.750 ) weight = 81.250000;
		    else if( rssi > -73.750 && rssi <= -73.125 ) weight = 82.500000;
		    else if( rssi > -73.125 && rssi <= -72.500 ) weight = 83.750000;
		    else if( rssi > -72.500 && rssi <= -71.875 ) weight = 85.000000;
		    else if( rssi > -71.875 && rssi <= -71.250 ) weight = 86.250000;
		    else if( rssi > -71.250 && rssi <= -70.625 ) weight = 87.500000;
		    else if( rssi > -70.625 && rssi <= -70.000 ) weight = 88.750000;
		    else if( rssi > -70.000 && rssi <= -69.375 ) weight = 90.000000;
		    else if( rssi > -69.375 && rssi <= -68.750 ) weight = 91.250000;
		    else if( rssi > -68.750 && rssi <= -68.125 ) weight = 92.500000;
		    else if( rssi > -68.125 && rssi <= -67.500 ) weight = 93.750000;
		    else if( rssi > -67.500 && rssi <= -66.875 ) weight = 95.000000;
		    else if( rssi > -66.875 && rssi <= -66.250 ) weight = 96.250000;
		    else if( rssi > -66.250 && rssi <= -65.625 ) weight = 97.500000;
		    else if( rssi > -65.625 && rssi <= -65.000 ) weight = 98.750000;
		    else if( rssi > -65.000 && rssi <= -64.375 ) weight = 100.000000;
		    else if( rssi > -64.375 && rssi <= -63.750 ) weight = 101.250000;
		    else if( rssi > -63.750 && rssi <= -63.125 ) weight = 102.500000;
		    else if( rssi > -63.125 && rssi <= -62.500 ) weight = 103.750000;
		    else if( rssi > -62.500 && rssi <= -61.875 ) weight = 105.000000;
		    else if( rssi > -61.875 && rssi <= -61.250 ) weight = 106.250000;
		    else if( rssi > -61.250 && rssi <= -60.625 ) weight = 107.500000;
		    else if( rssi > -60.625 && rssi <= -60.000 ) weight = 108.750000;
		    else if( rssi > -60.000 && rssi <= -59.375 ) weight = 110.000000;
		    else if( rssi > -59.375 && rssi <= -58.750 ) weight = 111.250000;
		    else if( rssi > -58.750 && rssi <= -58.125 ) weight = 112.500000;
		    else if( rssi > -58.125 && rssi <= -57.500 ) weight = 113.750000;
		    else if( rssi > -57.500 && rssi <= -56.875 ) weight = 115.000000;
		    else if( rssi > -56.875 && rssi <= -56.250 ) weight = 116.250000;
		    else if( rssi > -56.250 && rssi <= -55.625 ) weight = 117.500000;
		    else if( rssi > -55.625 && rssi <= -55.000 ) weight = 118.750000;
		    else if( rssi > -55.000 && rssi <= -54.375 ) weight = 120.000000;
		    else if( rssi > -54.375 && rssi <= -53.750 ) weight = 121.250000;
		    else if( rssi > -53.750 && rssi <= -53.125 ) weight = 122.500000;
		    else if( rssi > -53.125 && rssi <= -52.500 ) weight = 123.750000;
		    else if( rssi > -52.500 && rssi <= -51.875 ) weight = 125.000000;
		    else if( rssi > -51.875 && rssi <= -51.250 ) weight = 126.250000;
		    else if( rssi > -51.250 && rssi <= -50.625 ) weight = 127.500000;
		    else if( rssi > -50.625 && rssi <= -50.000 ) weight = 128.750000;
		    else if( rssi > -50.000 && rssi <= -49.375 ) weight = 130.000000;
		    else if( rssi > -49.375 && rssi <= -48.750 ) weight = 131.250000;
		    else if( rssi > -48.750 && rssi <= -48.125 ) weight = 132.500000;
		    else if( rssi > -48.125 && rssi <= -47.500 ) weight = 133.750000;
		    else if( rssi > -47.500 && rssi <= -46.875 ) weight = 135.000000;
		    else if( rssi > -46.875 && rssi <= -46.250 ) weight = 136.250000;
		    else if( rssi > -46.250 && rssi <= -45.625 ) weight = 137.500000;
		    else if( rssi > -45.625 && rssi <= -45.000 ) weight = 138.750000;
		    else if( rssi > -45.000 && rssi <= -44.375 ) weight = 140.000000;
		    else if( rssi > -44.375 && rssi <= -43.750 ) weight = 141.250000;
		    else if( rssi > -43.750 && rssi <= -43.125 ) weight = 142.500000;
		    else if( rssi > -43.125 && rssi <= -42.500 ) weight = 143.750000;
		    else if( rssi > -42.500 && rssi <= -41.875 ) weight = 145.000000;
		    else if( rssi > -41.875 && rssi <= -41.250 ) weight = 146.250000;
		    else if( rssi > -41.250 && rssi <= -40.625 ) weight = 147.500000;
		    else if( rssi > -40.625 && rssi <= -40.000 ) weight = 148.750000;
		    else if( rssi > -40.000 && rssi <= -39.375 ) weight = 150.000000;
		    else if( rssi > -39.375 && rssi <= -38.750 ) weight = 151.250000;
		    else if( rssi > -38.750 && rssi <= -38.125 ) weight = 152.500000;
		    else if( rssi > -38.125 && rssi <= -37.500 ) weight = 153.750000;
		    else if( rssi > -37.500 && rssi <= -36.875 ) weight = 155.000000;
		    else if( rssi > -36.875 && rssi <= -36.250 ) weight = 156.250000;
		    else if( rssi > -36.250 && rssi <= -35.625 ) weight = 157.500000;
		    else if( rssi > -35.625 && rssi <= -35.000 ) weight = 158.750000;
		    else if( rssi > -35.000 && rssi <= -34.375 ) weight = 160.000000;
		    else if( rssi > -34.375 && rssi <= -33.750 ) weight = 161.250000;
		    else if( rssi > -33.750 && rssi <= -33.125 ) weight = 162.500000;
		    else if( rssi > -33.125 && rssi <= -32.500 ) weight = 163.750000;
		    else if( rssi > -32.500 && rssi <= -31.875 ) weight = 165.000000;
		    else if( rssi > -31.875 && rssi <= -31.250 ) weight = 166.250000;
		    else if( rssi > -31.250 && rssi <= -30.625 ) weight = 167.500000;
		    else if( rssi > -30.625 && rssi <= -30.000 ) weight = 168.750000;
		    else if( rssi > -30.000 && rssi <= -29.375 ) weight = 170.000000;
		    else if( rssi > -29.375 && rssi <= -28.750 ) weight = 171.250000;
		    else if( rssi > -28.750 && rssi <= -28.125 ) weight = 172.500000;
		    else if( rssi > -28.125 && rssi <= -27.500 ) weight = 173.750000;
		    else if( rssi > -27.500 && rssi <= -26.875 ) weight = 175.000000;
		    else if( rssi > -26.875 && rssi <= -26.250 ) weight = 176.250000;
		    else if( rssi > -26.250 && rssi <= -25.625 ) weight = 177.500000;
		    else if( rssi > -25.625 && rssi <= -25.000 ) weight = 178.750000;
		    else if( rssi > -25.000 && rssi <= -24.375 ) weight = 180.000000;
		    else if( rssi > -24.375 && rssi <= -23.750 ) weight = 181.250000;
		    else if( rssi > -23.750 && rssi <= -23.125 ) weight = 182.500000;
		    else if( rssi > -23.125 && rssi <= -22.500 ) weight = 183.750000;
		    else if( rssi > -22.500 && rssi <= -21.875 ) weight = 185.000000;
		    else if( rssi > -21.875 && rssi <= -21.250 ) weight = 186.250000;
		    else if( rssi > -21.250 && rssi <= -20.625 ) weight = 187.500000;
		    else if( rssi > -20.625 && rssi <= -20.000 ) weight = 188.750000;
		    else if( rssi > -20.000 && rssi <= -19.375 ) weight = 190.000000;
		    else if( rssi > -19.375 && rssi <= -18.750 ) weight = 191.250000;
		    else if( rssi > -18.750 && rssi <= -18.125 ) weight = 192.500000;
		    else if( rssi > -18.125 && rssi <= -17.500 ) weight = 193.750000;
		    else if( rssi > -17.500 && rssi <= -16.875 ) weight = 195.000000;
		    else if( rssi > -16.875 && rssi <= -16.250 ) weight = 196.250000;
		    else if( rssi > -16.250 && rssi <= -15.625 ) weight = 197.500000;
		    else if( rssi > -15.625 && rssi <= -15.000 ) weight = 198.750000;
		    else if( rssi > -15.000 && rssi <= -14.375 ) weight = 200.000000;
		    else if( rssi > -14.375 && rssi <= -13.750 ) weight = 201.250000;
		    else if( rssi > -13.750 && rssi <= -13.125 ) weight = 202.500000;
		    else if( rssi > -13.125 && rssi <= -12.500 ) weight = 203.750000;
		    else if( rssi > -12.500 && rssi <= -11.875 ) weight = 205.000000;
		    else if( rssi > -11.875 && rssi <= -11.250 ) weight = 206.250000;
		    else if( rssi > -11.250 && rssi <= -10.625 ) weight = 207.500000;
		    else if( rssi > -10.625 && rssi <= -10.000 ) weight = 208.750000;
			
	return weight;
	}
	
    // Compares RSSI differences relative to the first matched tag, weighted by the reference RSSI
    public MatchResult matchReferenceTags( List sampleTags, List sampleRssi )
    {
        // Running sum of weighted squared gaps; each term's weight comes from weightForRssi of the
        // stored reading.
        double csq = 0.0D;
        // Sum of those weights. The cast to int after each addition drops the fraction, so 97.5
        // added to a zero total leaves 97.
        int weight = 0;
        MatchResult r;
        // An empty reference list skips all matching and falls through to the Double.MAX_VALUE
        // result at the end.
        if (referenceTags.size() != 0)
        {
            // The first reference tag must appear among the first 12 sampled tags
            Iterator msIt = sampleTags.iterator();
            int ct = 0;
            // Calling next() in the condition consumes one tag per test, so ct ends as the
            // position of the first sampled tag whose key equals the first reference tag's key.
            // The walk also ends, with ct below 12, when the sample runs out first.
            while (msIt.hasNext() && ((Beacon)msIt.next()).beaconKey != ((Beacon)referenceTags.get(0)).beaconKey)
            {
                ct++;
                if (ct == 12)
                    break;
            }
            // Twelve non-matching tags before it reject the sample with zero matches and error
            // Double.MAX_VALUE.
            if (ct == 12)
            {
                r = new MatchResult(this, 0.0D, 0.0D, 0, Double.MAX_VALUE);
                r.matchCount = 0;
                return r;
            }
            // inc stays true until an anchor is found and lifts the reference search limit
            // afterwards; fm indexes sampleRssi in step with the sampled tags.
            int matches = 0;
            boolean inc = true;
            int fm = 0;
            // -Double.MAX_VALUE marks that no anchor has been found yet. Afterwards ftag holds the
            // anchor's sampled RSSI and frssi its stored RSSI.
            double ftag = -1.7976931348623157E+308D;
            double frssi = -1.7976931348623157E+308D;
            for (Beacon ms : (List<Beacon>) sampleTags)
            {
                int rc = 0;
                // rc indexes referenceRssi in step with referenceTags.
                for (Beacon rlmm : (List<Beacon>) referenceTags)
                {
                    if (ms.beaconKey == rlmm.beaconKey)
                    {
                        // The first shared tag becomes the anchor and adds no term, so k shared
                        // tags produce at most k-1 terms.
                        if (ftag == -1.7976931348623157E+308D)
                        {
                            ftag = ((Double)sampleRssi.get(fm)).doubleValue();
                            frssi = ((Double)referenceRssi.get(rc)).doubleValue();
                            inc = false;
                        } else
                        {
                            double wt = weightForRssi(((Double)referenceRssi.get(rc)).doubleValue());
                            // Worked example: an anchor sampled at -60 and stored at -58, with
                            // this tag sampled at -70 and stored at -66, gives (10 - 8)^2 = 4.
                            // Multiplied by weightForRssi(-66) = 97.5, that adds 390 to csq.
                            csq += Math.pow((ftag - ((Double)sampleRssi.get(fm)).doubleValue()) - (frssi - ((Double)referenceRssi.get(rc)).doubleValue()), 2D) * wt;
                            weight = (int)((double)weight + wt);
                            // Only pairs where both readings are above -110 count as matches; the
                            // term and the weight are added either way.
                            if (((Double)sampleRssi.get(fm)).doubleValue() > -110D && ((Double)referenceRssi.get(rc)).doubleValue() > -110D)
                                matches++;
                        }
                        // A sampled tag pairs only with the first equal reference tag, so later
                        // reference tags with the same key are not reached.
                        break;
                    }
                    rc++;
                    // Until the anchor is found, the search stops once rc passes maxTagSearch, so
                    // only the first 13 reference tags are checked. After that the whole list is
                    // searched.
                    if (rc > PositionMatcher.maxTagSearch && inc)
                        break;
                }
                fm++;
                // Ending here while there is still no anchor means the anchor can only be the
                // first sampled tag. If that tag has no reference match, weight stays 0 and the
                // error becomes Double.MAX_VALUE.
                if (ftag == -1.7976931348623157E+308D)
                    break;
            }
            double disp;
            if (weight == 0)
            {
                disp = Double.MAX_VALUE;
            } else
            {
                // Root of the weighted mean square. With the single term above, csq 390 over
                // weight 97 gives about 2.005.
                disp = Math.pow((double)csq / (double)weight, 1.0D / 2D);
                // A perfect fit is raised to 0.0001 so the error stays positive for the 1/error
                // score in MatchResult.compareScore.
                if (disp == 0.0D)
                    disp = 0.0001D;
            }
            // matches becomes the result's matched count, and matchCount carries the integer
            // weight total rather than a key count.
            r = new MatchResult(this, baseX, baseY, matches, disp);
            r.matchCount = weight;
            return r;
        }
        // Returned for an empty reference list: position 0,0, no matches and error
        // Double.MAX_VALUE.
        r = new MatchResult(this, 0.0D, 0.0D, 0, Double.MAX_VALUE);
        r.matchCount = 0;
        return r;
    }
	
	// Compares RSSI differences relative to the first matched key, weighted by RSSI band
	public MatchResult matchFingerprint( List sampleKeys, List sampleRssi )
	{
		double csq = 0;
		int tw = 0;
		int matches = 0;
		// wt starts at 1 and is only reassigned inside a band. A stored level outside -90..0
		// therefore reuses the previous term's weight, or 1 for the first term.
		int wt = 1;
		boolean inc = true;
		double ftag = -1.7976931348623157E+308D;
		double frssi = -1.7976931348623157E+308D;
		MatchResult r;
		if( fingerprintKeys.size() != 0 )
		{
			// The first fingerprint key must appear among the first 3 sampled keys
			int eliminated = 0;
			// eliminated counts the sampled keys seen before one equal to the first fingerprint
			// key. Reaching 3 rejects the sample, while a shorter sample without that key ends
			// below 3 and continues.
			for (BssidKey ms : (List<BssidKey>) sampleKeys)
			{
				// A fingerprint key matches only when both mac and ssid agree.
				if (ms.mac == ((BssidKey)fingerprintKeys.get(0)).mac && ms.ssid.equals(((BssidKey)fingerprintKeys.get(0)).ssid))
					break;
				eliminated++;
				if (eliminated == 3)
					break;
			}
			if (eliminated == 3)
			{
				r = new MatchResult(this, 0.0D, 0.0D, 0, Double.MAX_VALUE);
				r.matchCount = 0;
				return r;
			}
			// index follows sampleRssi in step with sampleKeys, and x follows fingerprintRssi in
			// step with fingerprintKeys.
			int index = 0;
			for (BssidKey ms : (List<BssidKey>) sampleKeys)
			{
				int x = 0;
				for (BssidKey rm : (List<BssidKey>) fingerprintKeys)
				{
					if (ms.mac == rm.mac && ms.ssid.equals(rm.ssid))
					{
						// The first shared key becomes the anchor and adds no term.
						if (ftag == -1.7976931348623157E+308D)
						{
							ftag = ((Double)sampleRssi.get(index)).doubleValue();
							frssi = ((Double)fingerprintRssi.get(x)).doubleValue();
							inc = false;
						} else
						{
							// The stored reading is rounded to an int and placed in a 10-wide
							// band. For example, -64.6 rounds to -65, which lies in (-70, -60] and
							// gives 30, while exactly -90 gives 10.
							int level = (int)Math.round(((Double)fingerprintRssi.get(x)).doubleValue());
							if(level >= -90 && level <= -80)
								wt = 10;
							else
							if(level > -80 && level <= -70)
								wt = 20;
							else
							if(level > -70 && level <= -60)
								wt = 30;
							else
							if(level > -60 && level <= -50)
								wt = 40;
							else
							if(level > -50 && level <= -40)
								wt = 50;
							else
							if(level > -40 && level <= -30)
								wt = 60;
							else
							if(level > -30 && level <= -20)
								wt = 70;
							else
							if(level > -20 && level <= -10)
								wt = 80;
							else
							if(level > -10 && level <= 0)
								wt = 90;
							double weight = wt;
							// Worked example: an anchor sampled at -55 and stored at -50, with
							// this key sampled at -65 and stored at -64.6, gives (10 - 14.6)^2 =
							// 21.16. Multiplied by 30, that adds 634.8 to csq.
							csq += Math.pow((ftag - ((Double)sampleRssi.get(index)).doubleValue()) - (frssi - ((Double)fingerprintRssi.get(x)).doubleValue()), 2D) * weight;
							// tw sums the integer band weights and serves as both the divisor and
							// the result's matchCount.
							tw += wt;
							// Matches require both readings above -100; the term is added either
							// way.
							if(((Double)sampleRssi.get(index)).doubleValue() > -100D && ((Double)fingerprintRssi.get(x)).doubleValue() > -100D)
								matches++;
						}
						break;
					}
					x++;
					// Before the anchor is found, at most the first 6 fingerprint keys are
					// searched, since x passes maxKeySearch (5) after index 5.
					if (x > PositionMatcher.maxKeySearch && inc)
						break;
				}
				index++;
				// As in matchReferenceTags, the anchor can only come from the first sampled key. A
				// first key with no stored match ends the walk with tw at 0.
				if(ftag == -1.7976931348623157E+308D)
					break;
			}

			double disp;
			if(tw == 0)
			{
				disp = Double.MAX_VALUE;
			} else
			{
				// With the single term above, 634.8 / 30 = 21.16, and its root is 4.6.
				disp = Math.pow((double)csq / (double)tw, 1.0D / 2D);
				// A zero error is raised to 0.0001 to keep 1/error finite in
				// MatchResult.compareScore.
				if(disp == 0.0D)
					disp = 0.0001D;
			}
			// The result reports the base position, the count of matches above -100 and matchCount
			// = tw.
			r = new MatchResult(this, baseX, baseY, matches, disp);
			r.matchCount = tw;
			return r;
		}
		// Returned when fingerprintKeys is empty: position 0,0, no matches and error
		// Double.MAX_VALUE.
		r = new MatchResult(this, 0.0D, 0.0D, 0, Double.MAX_VALUE);
		r.matchCount = 0;
		return r;
	}

	/**
	 * Unweighted version over secondaryKeys, with no early rejection and no search limit. The
	 * anchor is the first sampled key found anywhere in secondaryKeys, and each later sampled key
	 * with a stored match adds one plain squared term.
	 */
	MatchResult matchSecondary(List sampleKeys, List sampleRssi)
	{
		int found = 0;
		double csq = 0.0D;
		int rssiCount = 0;
		int kc = 0;
		double ftag = -1.7976931348623157E+308D;
		double frssi = -1.7976931348623157E+308D;
		for (BssidKey msm : (List<BssidKey>) sampleKeys)
		{
			int x = 0;
			for (BssidKey it2 : (List<BssidKey>) secondaryKeys)
			{
				// A key that differs in mac or ssid only advances x, which keeps x aligned with
				// secondaryRssi.
				if (msm.mac != it2.mac || !msm.ssid.equals(it2.ssid))
				{
					x++;
					continue;
				}
				if(ftag == -1.7976931348623157E+308D)
				{
					ftag = ((Double)sampleRssi.get(rssiCount)).doubleValue();
					frssi = ((Double)secondaryRssi.get(x)).doubleValue();
				} else
				{
					csq += Math.pow((ftag - ((Double)sampleRssi.get(rssiCount)).doubleValue()) - (frssi - ((Double)secondaryRssi.get(x)).doubleValue()), 2D);
					kc++;
					// Keys count as found when both readings are above -90, while kc counts every
					// compared term regardless.
					if(((Double)sampleRssi.get(rssiCount)).doubleValue() > -90D && ((Double)secondaryRssi.get(x)).doubleValue() > -90D)
						found++;
				}
				break;
			}
			// rssiCount advances for each sampled key, matched or not, so it stays the index into
			// sampleRssi.
			rssiCount++;
		}

		// Root mean square over kc terms: gaps of 3 and 4 give sqrt((9 + 16) / 2) ≈ 3.54. With no
		// term beyond the anchor, kc is 0 and the error is Double.MAX_VALUE.
		double disp = kc == 0 ? Double.MAX_VALUE : Math.pow((double)csq / (double)kc, 1.0D / 2D);
		MatchResult r = new MatchResult(this, baseX, baseY, found, disp);
		// Here matchCount is the number of compared keys, not a weight sum.
		r.matchCount = kc;
		return r;
	}

	/**
	 * Same procedure as matchSecondary, applied to tertiaryKeys and tertiaryRssi, with i indexing
	 * the sample readings and ik the stored ones.
	 */
	MatchResult matchTertiary(List sampleKeys, List sampleRssi)
	{
		int fc = 0;
		double csq = 0.0D;
		int i = 0;
		int kc = 0;
		double ftag = -1.7976931348623157E+308D;
		double frssi = -1.7976931348623157E+308D;
		for (BssidKey msm : (List<BssidKey>) sampleKeys)
		{
			int ik = 0;
			for (BssidKey it2 : (List<BssidKey>) tertiaryKeys)
			{
				if (msm.mac != it2.mac || !msm.ssid.equals(it2.ssid))
				{
					ik++;
					continue;
				}
				if(ftag == -1.7976931348623157E+308D)
				{
					ftag = ((Double)sampleRssi.get(i)).doubleValue();
					frssi = ((Double)tertiaryRssi.get(ik)).doubleValue();
				} else
				{
					csq += Math.pow((ftag - ((Double)sampleRssi.get(i)).doubleValue()) - (frssi - ((Double)tertiaryRssi.get(ik)).doubleValue()), 2D);
					kc++;
					if(((Double)sampleRssi.get(i)).doubleValue() > -90D && ((Double)tertiaryRssi.get(ik)).doubleValue() > -90D)
						fc++;
				}
				break;
			}
			i++;
		}

		// A kc of 0, which includes the case of an empty tertiaryKeys, gives error
		// Double.MAX_VALUE.
		double disp = kc == 0 ? Double.MAX_VALUE : Math.pow((double)csq / (double)kc, 1.0D / 2D);
		MatchResult r = new MatchResult(this, baseX, baseY, fc, disp);
		r.matchCount = kc;
		return r;
	}

    /**
     * These limits apply only before an anchor is found: maxKeySearch in matchFingerprint and
     * maxTagSearch in matchReferenceTags.
     */
    private static int maxKeySearch = 5;
    private static int maxTagSearch = 12;
    static PositioningEngine locator;

	/**
	 * Records the stored point's position; all key and RSSI lists start empty.
	 */
	public PositionMatcher(double x, double y)
	{
	    baseX = x;
	    baseY = y;
	}
}
