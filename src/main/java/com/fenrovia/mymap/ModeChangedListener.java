package com.fenrovia.mymap;

import android.view.View;

import com.fenrovia.engine.db;
import com.fenrovia.engine.dg;

/**
 * Updates the lock-center icon when the mode of the main map view changes.
 */
class ModeChangedListener implements dg
{
    final MapFragment fragment;
    
    ModeChangedListener(MapFragment mapFragment)
    {
        fragment = mapFragment;
    }

    @Override
    public void a(int mode)
    {
        // Both bits give center3, only db.q gives center2, and neither gives center1.
        if (((mode & db.q) == db.q) &&
                ((mode & db.r) == db.r))
        {
            
            fragment.lockCenter.setImageDrawable(fragment.getResources().
                        getDrawable(R.drawable.center3));
        }
        
        else if ((mode & db.q) == db.q)
        {
            
            fragment.lockCenter.setImageDrawable(fragment.getResources().
                        getDrawable(R.drawable.center2));
        }
        
        else 
        {
            
            // When db.q is cleared during engine mode w() in state 3, the button back to the route
            // view appears.
            if (MainActivity.mapManager.w())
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
