/*
 * Handles a tap on a destination in the route list: it finds the tapped feature, closes the list
 * and shows the feature on the map.
 */
package com.fenrovia.mymap;

import android.view.View;
import android.widget.ExpandableListView;

import com.fenrovia.engine.MapFeature;

import java.util.List;
import java.util.Map;

/**
 * Responds when the user chooses one destination from the list.
 */
class RouteChildClickListener implements ExpandableListView.OnChildClickListener
{
    final MapFragment fragment;
    
    RouteChildClickListener(MapFragment mapFragment)
    {
        fragment = mapFragment;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, 
            int groupPosition, int childPosition, long id)
    {
        // The positions index listAdapter.children, which loadRouteList builds with each feature
        // stored under "child".
        Map item = (Map) ((List) 
                fragment.listAdapter.children.get(
                        groupPosition)).get(childPosition);
        
        MapFeature point = (MapFeature) item.get("child");
        fragment.hideRouteList();
        
        fragment.showDestination(point);
        // Reset after showDestination, so that call still sees the old state; for example, 4
        // redraws the route markers.
        fragment.navState = 0;
        
        return false;
    }
}
