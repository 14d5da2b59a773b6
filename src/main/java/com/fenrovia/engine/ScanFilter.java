package com.fenrovia.engine;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A helper to filter and sort ScanResult
 */
public class ScanFilter {
	
	/**
	 * Rules in insertion order. A result is kept only if some rule with mode 1 matches it and no
	 * rule with mode 0 does.
	 */
	List rules = new ArrayList();
	Comparator comparator = new LevelComparator(this);

	/**
	 * Filter function
	 * @param ssid SSID that matches, use null to match all SSID
	 * @param mac BSSID that matches, can use 0 to match all BSSID
	 * @param macPrefix First few characters of BSSID that matches, can use null to match all BSSID
	 * @param mode When matched, 0 for not listed, 1 for listed
	 * @return This ScanFilter, so user can chain them.
	 */
    public ScanFilter addRule(long mac, String ssid, String macPrefix, int mode)
    {
        rules.add(new FilterRule(this, mac, ssid, macPrefix, mode));
        return this;
    }
    
    // process given list of ScanResult, which will be not modified,
    // according to the rules added to the ScanFilter. A result is kept
    // when it matches a listing rule and no excluding rule.
    List filterScans(List scans0)
    {
        List temp = new ArrayList();
        ScanResult as;

        // First pass: collect the results matching a listing rule.
        for (Iterator i = scans0.iterator(); i.hasNext(); )
        {
            as = (ScanResult)i.next();
            FilterRule fr;
            boolean match;
            
            for (Iterator j = rules.iterator(); j.hasNext(); )
            {
                fr = (FilterRule)j.next();
                if (fr.mode == 1)
                {
                	// A rule matches only when its SSID, MAC and prefix conditions all pass. The
                	// value null, or 0 for the MAC, matches anything.
                	match = false;
                	if (fr.ssid == null)
                		match = true;
                	else if (as.SSID.equals(fr.ssid))
                		match = true;
                	if (match)
                	{
                		match = false;
                		if (fr.mac == 0)
                			match = true;
                		else if (fr.mac == BssidKey.macToLong(as.BSSID))
                			match = true;
                	}
                	if (match)
                	{
                		match = false;
                		if (fr.macPrefix == null)
                			match = true;
                		else if (as.BSSID.substring(0,8).equals(fr.macPrefix))
                			match = true;
                	}
                	if (match)
                	{
                		temp.add(as);
                		break;
                	}
                }
            }
        }
        
        // Second pass: take out the results matching an excluding rule.
        for (Iterator i = (new ArrayList(temp)).iterator(); i.hasNext(); )
        {
            as = (ScanResult)i.next();
            FilterRule fr;
            boolean match;
            for (Iterator j = rules.iterator(); j.hasNext(); )
            {
                fr = (FilterRule)j.next();
                if (fr.mode == 0)
                {
                	match = false;
                	if (fr.ssid == null)
                		match = true;
                	else if (as.SSID.equals(fr.ssid))
                		match = true;
                	if (match)
                	{
                		match = false;
                		if (fr.mac == 0)
                			match = true;
                		else if (fr.mac == BssidKey.macToLong(as.BSSID))
                			match = true;
                	}
                	if (match)
                	{
                		match = false;
                		if (fr.macPrefix == null)
                			match = true;
                		else if (as.BSSID.substring(0,8).equals(fr.macPrefix))
                			match = true;
                	}
                	if(match)
                	{
                		temp.remove(as);
                		break;
                	}
                }
            }
        }
        
        return temp;
    }
    
    /**
     * Returns the strongest filtered results of the list of ScanResult.
     * @param scans0 The original list of ScanResult to select from
     * @param limit Number of strongest results to return
     * @return The filtered results, strongest first.
     */
    public List topScans(List scans0, int limit)
    {
        List temp = filterScans(scans0);
        Collections.sort(temp, comparator);
        // subList is a view of the sorted list. If there are fewer results than limit, all of them
        // are returned.
        return temp.size() >= limit ? temp.subList(0, limit) : temp;
    }
}
