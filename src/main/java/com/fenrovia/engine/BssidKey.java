/*
 * Identifies an access point by its MAC packed into a long plus its SSID. Orders by MAC, then by
 * SSID, so sorted lists can be searched with Collections.binarySearch.
 */
package com.fenrovia.engine;

public class BssidKey implements Comparable
{
      public final long mac;
      public final String ssid;
      public double level = -Double.MAX_VALUE;
      
      public BssidKey(long val, String ssid0)
      {
         mac = val;
         ssid = ssid0;
      }

      /**
       * Expects the "aa:bb:cc:dd:ee:ff" form. Takes the hex pairs at offsets 0, 3, 6, 9, 12 and
       * 15, skipping the separators, and parses the 12 digits in base 16.
       */
      public static long macToLong(String mac)
      {
          return Long.valueOf(
                  mac.substring(0,2) + mac.substring(3,5) + mac.substring(6,8) + 
                  mac.substring(9,11) + mac.substring(12,14) + mac.substring(15,17)
                  , 16).longValue();
          
      }
      
      public int compareWith(BssidKey that)
      { 
          if (this.mac > that.mac)
              return 1;
          else if (this.mac == that.mac)
              return this.ssid.compareTo(that.ssid);
              
          return -1;
      }

	@Override
	public int compareTo(Object another) {
		return compareWith((BssidKey)another);
	}
}
