package com.fenrovia.mymap;

/**
 * Removes the markers and the current selection when the user selects an
 * area of the map lying outside of all destinations.
 */
class NothingClickListener implements com.fenrovia.engine.NothingClickListener
{
    final MapFragment fragment;
    
    NothingClickListener(MapFragment mapFragment)
    {
        fragment = mapFragment;
    }

    @Override
    public void onNothingClicked()
    {
        // Blank clicks change nothing in states 1 to 4, so markers and selection survive.
        if ((fragment.navState == 1) ||
                (fragment.navState == 2) || (fragment.navState == 3) ||
                (fragment.navState == 4))
        {
        }
        
        else
        {
            
            MainActivity.floorMapView.getMarkerManager().clearMarkers();
            fragment.notifyBanner.hideInfo();
        }
    }
}
