/*
 * ArrangePanel.setSelectedPath attaches this listener to the hide animation. When the hide ends,
 * it calls showArrange, so the panel slides back in showing the newly selected path.
 */
package com.fenrovia.mymap;

import android.view.animation.Animation;

class ArrangeAnimationListener implements Animation.AnimationListener {

	final ArrangePanel panel;

	ArrangeAnimationListener(ArrangePanel panel) {
		this.panel = panel;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		panel.showArrange();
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
