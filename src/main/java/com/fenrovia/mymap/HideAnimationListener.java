package com.fenrovia.mymap;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the panel once its hide animation ends.
 * 
 *
 */
class HideAnimationListener implements Animation.AnimationListener {

	final ArrangePanel panel;

	HideAnimationListener(ArrangePanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// This only hides the view, because hideInfo has already cleared visible and the path.
		panel.root.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// Do nothing
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Do nothing
	}
}
