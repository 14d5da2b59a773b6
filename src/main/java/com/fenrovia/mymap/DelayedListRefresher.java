/*
 * Runnable that TransferStepRunnable posts after a step is selected: when a navigation handler
 * exists and the manager still has a context, it zooms the shared floor map view to fit all drawn
 * route segment points.
 */
package com.fenrovia.mymap;

import java.util.List;

/**Fits the map to the current route points*/
class DelayedListRefresher implements Runnable
{
    final TransferStepRunnable parent;
    DelayedListRefresher(TransferStepRunnable parent)
    {
        this.parent = parent;
    }
    
    @Override
    public void run()
    {
        if (parent.manager.navigationHandler != null)
        {
            List points = parent.manager.navigationHandler.getRouteSegmentPoints();
            
            if (parent.manager.getContext() != null)
            {
                MainActivity.floorMapView.zoomToFit(points);
            }
        }
    }
}
