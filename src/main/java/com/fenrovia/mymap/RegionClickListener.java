/*
 * Handles taps on map regions. It takes the first clicked feature, marks it with a destination
 * icon and passes it to MainActivity.startEndManager as the start or end point. Taps are ignored
 * while MapFragment.navState is 1, 2 or 3. In state 4 the tap sets the start point and the route
 * markers are redrawn.
 */
package com.fenrovia.mymap;

import com.fenrovia.engine.MapFeature;
import com.fenrovia.engine.overlay.IconOverlay;

import java.util.List;

/**
 * Handles a click on a map region, marking it and setting it as the start or
 * end point of navigation.
 */
class RegionClickListener implements com.fenrovia.engine.RegionClickListener
{
    final MapFragment fragment;
    
    RegionClickListener(MapFragment mapFragment)
    {
        fragment = mapFragment;
    }

    @Override
    public void onRegionClicked(List list)
    {
        if ((fragment.navState == 1) ||
                (fragment.navState == 2) ||(fragment.navState == 3) )
        {
        }
        
        else
        {
            
            // All markers are cleared first, so only the tapped feature's icon remains. The
            // engine's list must not be empty, because element 0 is read without a check.
            MainActivity.floorMapView.getMarkerManager().clearMarkers();
            
            // The destination icon differs depending on the engine's isDirectionValid().
            if (MainActivity.mapManager.isDirectionValid())
                MainActivity.floorMapView.getMarkerManager().putMarker((MapFeature) list.get(0),
                    
                    IconOverlay.createEndIcon(
                            
                            fragment.getResources().getDrawable(R.drawable.destination)));
            
            else
                MainActivity.floorMapView.getMarkerManager().putMarker((MapFeature) list.get(0),
                    
                    IconOverlay.createEndIcon(
                            
                            fragment.getResources().getDrawable(R.drawable.map_destination)));
            
            // While previewing, the tap replaces the start point, and while a refresh is pending
            // it replaces the end point; both checks come before navState.
            if (MainActivity.startEndManager.isPreviewing)
            {
                MainActivity.startEndManager.setStartPoint((MapFeature) list.get(0));
            }
            
            else if (MainActivity.startEndManager.isPendingRefresh)
            {
                MainActivity.startEndManager.setEndPoint((MapFeature) list.get(0));
            }
            
            else
            {
                // In state 4 the banner keeps its content and the tap becomes the start point;
                // otherwise the banner shows the feature and it becomes the end point.
                if (fragment.navState != 4)
                {
                    fragment.notifyBanner.setSelectedPath((MapFeature) list.get(0));
                }
                
                if (fragment.navState == 4)
                {
                    MainActivity.startEndManager.setStartPoint((MapFeature) list.get(0));
                }
                
                else
                {
                    MainActivity.startEndManager.setEndPoint((MapFeature) list.get(0));
                }
            }
            
            // Adds the start and end icons after the destination icon placed above, so both route
            // points are visible in state 4.
            if (fragment.navState == 4)
            {
                fragment.showRouteMarkers();
            }
        }
    }
}
