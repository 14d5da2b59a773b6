/*
 * Listens to an animation and sets the target view to GONE when the animation ends, so the view
 * also gives up its layout space after it slides out. Start and repeat events are ignored.
 */
package com.fenrovia.mymap;

import android.view.View;
import android.view.animation.Animation;

class AnimationEndHideListener implements Animation.AnimationListener {
	final Placeholder listenerOwner;
	private View target;

	public AnimationEndHideListener(Placeholder wrapper, View view) {
		listenerOwner = wrapper;
		target = view;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		target.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// do nothing
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// do nothing
	}
}
