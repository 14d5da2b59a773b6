/*
 * Runnable that slides the map fragment's route-failure layout out over 500 ms and then sets it
 * invisible; the manager's context must be a MainActivity.
 */
package com.fenrovia.mymap;

import android.view.View;

/**Hides the route fail panel*/
class TransferInfoHider implements Runnable
{
    final SlidingTransferManager manager;
    TransferInfoHider(SlidingTransferManager manager)
    {
        this.manager = manager;
    }
    
    @Override
    public void run()
    {
        manager.slideOut(((MainActivity)manager.getContext()).mapFragment.routeFailLayout, 500, 0);
        
        ((MainActivity)manager.getContext()).mapFragment.routeFailLayout.setVisibility(View.INVISIBLE);
    }
}
