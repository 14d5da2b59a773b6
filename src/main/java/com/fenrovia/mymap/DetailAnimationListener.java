/*
 * Finishes ArrangePanel.showDetail once the panel's hide animation ends. It switches the icon and
 * heading to detail mode, writes the location count into the stored format string, hides the info
 * line and slides the panel back in. It reads the panel's package-visible fields directly, so
 * titleView and infoView must already be set.
 */
package com.fenrovia.mymap;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrovia.engine.MapFeature;

import java.util.List;

class DetailAnimationListener implements Animation.AnimationListener {

	final ArrangePanel panel;
	final String format;
	final List<MapFeature> locations;

	DetailAnimationListener(ArrangePanel panel, String format, List<MapFeature> locations) {
		this.panel = panel;
		this.format = format;
		this.locations = locations;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		((ImageView) panel.root.findViewById(R.id.arrangepath)).setImageResource(R.drawable.detail);
		((TextView) panel.root.findViewById(R.id.textViewArrange)).setText(R.string.detail);
		// For example, a list of 3 features fills the format's number placeholder with 3.
		panel.titleView.setText(String.format(format, locations.size()));
		panel.infoView.setVisibility(View.GONE);
		if (panel.showAnimation != null) {
			panel.root.startAnimation(panel.showAnimation);
		}
		panel.root.setVisibility(View.VISIBLE);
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
