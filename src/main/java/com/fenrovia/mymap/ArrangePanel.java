/*
 * Drives a sliding panel that shows either one selected path (arrange mode) or the number of
 * several locations (detail mode). The root view starts GONE. Text and animations are skipped
 * until setTitleView, setInfoView and the two animation setters provide them. When the panel is
 * already visible and a hide animation is set, the switch is deferred: the hide runs and a
 * listener (ArrangeAnimationListener, DetailAnimationListener or HideAnimationListener) finishes
 * the work when it ends. The visible flag and currentPath are the state these paths share.
 */
package com.fenrovia.mymap;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrovia.engine.MapFeature;

import java.util.List;

/**
 * Manage the sliding panel text and transitions.  Show the current path and change if the path changes.
 * 
 *
 */
public class ArrangePanel {

	Animation showAnimation = null;
	TextView titleView;
	TextView infoView;

	private Animation hideAnimation = null;
	private Placeholder detailState;
	/**
	 * True once setSelectedPath or showDetail has shown the panel, and cleared only by hideInfo.
	 * The deferred listeners never change it, so it stays true across a hide-then-show swap.
	 */
	private boolean visible = false;
	final View root;
	/**
	 * Starts as an empty feature rather than null, so updateInfo can always read a name and detail
	 * from it. hideInfo resets it the same way.
	 */
	private MapFeature currentPath = new MapFeature();

	ArrangePanel(View rootView) {
		this.root = rootView;
		this.root.setVisibility(View.GONE);
		detailState = new Placeholder();
	}

	final void showArrange() {
		((ImageView) root.findViewById(R.id.arrangepath)).setImageResource(R.drawable.takeme);
		((TextView) root.findViewById(R.id.textViewArrange)).setText(R.string.arrangepath);
		updateInfo(currentPath);
		if (showAnimation != null) {
			root.startAnimation(showAnimation);
		}
		root.setVisibility(View.VISIBLE);
	}

	private void updateInfo(MapFeature path) {
		// The title view is checked first, so the info line is not filled while no title view is
		// set.
		if (titleView != null) {
			titleView.setText(path.getDisplayName());
			if (infoView != null) {
				infoView.setVisibility(View.VISIBLE);
				infoView.setText(path.getDetail());
			}
		}
	}

	public void hideInfo() {
		if (visible) {
			if (hideAnimation != null) {
				root.startAnimation(hideAnimation);
				hideAnimation.setAnimationListener(new HideAnimationListener(this));
			} else {
				root.setVisibility(View.GONE);
			}
			currentPath = new MapFeature();
			visible = false;
		}
	}

	public void setTitleView(int id) {
		titleView = (TextView) root.findViewById(id);

	}

	public void setShowAnimation(Animation animation) {
		showAnimation = animation;
	}

	public void setSelectedPath(MapFeature path) {
		// This compares object identity: tapping the same feature object again does nothing, but a
		// distinct feature that is merely equal still refreshes the panel.
		if (path == null || currentPath == path) {
			return;
		}
		currentPath = path;
		// When the panel is visible, it slides out first and ArrangeAnimationListener calls
		// showArrange at the end. Otherwise the content is drawn and shown at once.
		if (visible && hideAnimation != null) {
			root.startAnimation(hideAnimation);
			hideAnimation.setAnimationListener(new ArrangeAnimationListener(this));
		} else {
			showArrange();
			visible = true;
		}
	}
	public void showDetail(List<MapFeature> locations) {
		if (locations == null || locations.size() < 1) {
			return;
		}
		if (titleView == null) {
			return;
		}
		String format = titleView.getContext().getString(R.string.detail_info);
		if (visible && hideAnimation != null) {
			root.startAnimation(hideAnimation);
			hideAnimation.setAnimationListener(new DetailAnimationListener(this, format, locations));
		} else {
			((ImageView) root.findViewById(R.id.arrangepath)).setImageResource(R.drawable.detail);
			((TextView) root.findViewById(R.id.textViewArrange)).setText(R.string.detail);
			titleView.setText(String.format(format, locations.size()));
			infoView.setVisibility(View.GONE);
			if (showAnimation != null) {
				root.startAnimation(showAnimation);
			}
			root.setVisibility(View.VISIBLE);
			visible = true;
		}
	}

	public void setInfoView(int id) {
		infoView = (TextView) root.findViewById(id);
	}

	public void setHideAnimation(Animation animation) {
		hideAnimation = animation;
	}
}
