/*
 * Makes a FrameLayout invisible when the animation it listens to ends; MapFragment.hideRouteList
 * attaches it to the destination list frame's closing animation, so the list stays hidden
 * afterwards.
 */
package com.fenrovia.mymap;

import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * Hides a FrameLayout once its animation has ended.
 */
class AnimationHideListener implements Animation.AnimationListener
{
    final MapFragment fragment;
    final FrameLayout layout;
    
    AnimationHideListener(MapFragment mapFragment, FrameLayout frame)
    {
        fragment = mapFragment;
        layout = frame;
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // INVISIBLE keeps the frame's layout space; showRouteList makes it VISIBLE again.
        layout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
        
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        
    }
}
