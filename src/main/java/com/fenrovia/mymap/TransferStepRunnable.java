/*
 * Runnable bound to one index in the manager's transferInfos list. If the manager's skipNext flag
 * is set, it clears the flag and does nothing else. Otherwise it switches the map to that step's
 * floor, animates to the step's coordinates and drops the centre lock. One second later it runs
 * DelayedListRefresher to zoom the map to the drawn route.
 */
package com.fenrovia.mymap;

import android.os.Handler;

import com.fenrovia.engine.geo.model.GeoPoint;

/** handles the selection of a transfer step
 * */
class TransferStepRunnable implements Runnable
{
    final SlidingTransferManager manager;
    final int index;
    
    TransferStepRunnable(SlidingTransferManager manager, int index)
    {
        this.manager = manager;
        this.index = index;
    }
    
    @Override
    public void run()
    {
        if (manager.transferInfos.get(index) == null)
        {
            return;
        }
        
        if (manager.skipNext)
        {
            manager.skipNext = false;
        }
        else
        {
            GeoPoint stepPoint = new GeoPoint(((TransferInfo)manager.transferInfos.get(index)).latitude, ((TransferInfo)manager.transferInfos.get(index)).longitude);
            // Shows the step's floor at the step; without the centre lock the view stays there.
            manager.mapView.selectFloor(((TransferInfo)manager.transferInfos.get(index)).name);
            manager.mapView.setAnimationMoveMapTo(stepPoint);
            manager.mapView.setMode(manager.mapView.getMode() & ~com.fenrovia.engine.FloorMapView.MODE_CENTER_LOCK);
            Runnable run = new DelayedListRefresher(this);
           // new Handler() binds to the calling thread's looper, so this run must happen on a
           // thread with a looper, such as the main thread.
           Handler h = new Handler();
           h.postDelayed(run, 1000);
        }
    }
}
