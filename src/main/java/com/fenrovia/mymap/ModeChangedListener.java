package com.fenrovia.mymap;

import android.view.View;

import com.fenrovia.engine.FloorMapView;
import com.fenrovia.engine.ModeChangeListener;

/**
 * Updates the lock-center icon when the mode of the main map view changes.
 */
class ModeChangedListener implements ModeChangeListener
{
    final MapFragment fragment;
    
    ModeChangedListener(MapFragment mapFragment)
    {
        fragment = mapFragment;
    }

    @Override
    public void onModeChanged(int mode)
    {
        // Centre lock and rotate give center3, centre lock alone center2, and neither center1.
        if (((mode & FloorMapView.MODE_CENTER_LOCK) == FloorMapView.MODE_CENTER_LOCK) &&
                ((mode & FloorMapView.MODE_ROTATE) == FloorMapView.MODE_ROTATE))
        {
            
            fragment.lockCenter.setImageDrawable(fragment.getResources().
                        getDrawable(R.drawable.center3));
        }
        
        else if ((mode & FloorMapView.MODE_CENTER_LOCK) == FloorMapView.MODE_CENTER_LOCK)
        {
            
            fragment.lockCenter.setImageDrawable(fragment.getResources().
                        getDrawable(R.drawable.center2));
        }
        
        else 
        {
            
            // When centre lock is cleared while the user is in the building in state 3, the button
            // back to the route view appears.
            if (MainActivity.mapManager.isDirectionValid())
            {
                
                if (fragment.navState == 3)
                {
                    fragment.backNaviButton.setVisibility(View.VISIBLE);
                }
            }
            
            fragment.lockCenter.setImageDrawable(fragment.getResources().
                        getDrawable(R.drawable.center1));
        }
    }
}
