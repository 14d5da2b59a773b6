package com.fenrovia.mymap;

import com.fenrovia.engine.MapFeature;

import java.util.Comparator;

/**Comparator for compare two nodes
 * */
class NodeIdComparator implements Comparator
{
	final SearchPanel searchPanel; // this is the SearchPanel instance
    
    NodeIdComparator(SearchPanel panel)
    {
        this.searchPanel = panel;
    }
    
    /**compare two nodes by id*/
    public int compareById(MapFeature node1, MapFeature node2)
    {
        return (int)(node1.sequence - node2.sequence);
    }
 
	@Override
    public int compare(Object arg0, Object arg1)
    {
        return compareById((MapFeature)arg0, (MapFeature)arg1);
    }
}
