/*
 * Runnable that sets the map fragment's pager arrows: the left arrow is hidden, and the right
 * arrow is shown only when there is more than one transfer step. With a null or empty
 * transferInfos list it changes nothing.
 */
package com.fenrovia.mymap;

import android.view.View;

/**This class sets the arrows' visibility for the transfer list*/
class TransferInfoUpdater implements Runnable
{
    final SlidingTransferManager manager;
    TransferInfoUpdater(SlidingTransferManager manager)
    {
        this.manager = manager;
    }
    
    @Override
    public void run()
    {
        if (manager.transferInfos == null || manager.transferInfos.isEmpty())
        {
            return;
        }
        
        ((MainActivity)manager.getContext()).mapFragment.leftArrow.setVisibility(View.INVISIBLE);
        if (manager.transferInfos.size() == 1)
        {
            ((MainActivity)manager.getContext()).mapFragment.rightArrow.setVisibility(View.INVISIBLE);
        }
        else
        {
            ((MainActivity)manager.getContext()).mapFragment.rightArrow.setVisibility(View.VISIBLE);
        }       
    }
}
