package com.fenrovia.mymap;

import android.view.View;

/**
 * Responds when the user closes the list of destinations.
 */
class RouteCloseClickListener implements View.OnClickListener
{
    final MapFragment fragment;
    
    RouteCloseClickListener(MapFragment mapFragment)
    {
        fragment = mapFragment;
    }

    @Override
    public void onClick(View view)
    {
        // Plays the hide animation; the frame goes invisible only when it ends.
        fragment.hideRouteList();
    }
}
