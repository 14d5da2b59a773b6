/*
 * Wraps an Android ZoomControls widget that is added to the MapView as a child, starts hidden and
 * sits at the bottom right by default. Its buttons step the shared MapViewPosition one level in or
 * out. The stored minimum bounds zoom clamping there, and both limits decide which buttons are
 * enabled. The MapView must measure the widget through measureControls before layoutControls
 * places it from its measured size.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ZoomControls;

public class MapZoomControls {
	private static final long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
	private boolean needsLayout;
	private final ZoomControls zoomControls;
	private boolean enabled;
	private byte maxZoom;
	private byte minZoom;
	private int gravity;
	private final Handler hideHandler;

	/**
	 * The MapView's position object must already exist, because both button listeners capture it
	 * here.
	 */
	MapZoomControls(Context context, MapView mapView) {
		this.zoomControls = new ZoomControls(context);

		this.enabled = true;
		// The range is 0 to 22 until setMinZoom or setMaxZoom changes it.
		this.maxZoom = 22;
		this.minZoom = 0;

		this.zoomControls.setVisibility(View.GONE);
		this.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		MapViewPosition mapViewPosition = mapView.getMapViewPosition();

		this.zoomControls.setOnZoomInClickListener(new ZoomInListener(mapViewPosition));
		this.zoomControls.setOnZoomOutClickListener(new ZoomOutListener(mapViewPosition));
		this.hideHandler = new ZoomHideHandler(this.zoomControls);

		mapView.addView(this.zoomControls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Positions are relative to the parent's own box, so only right minus left matters. With left
	 * 0, right 1080 and width 200, RIGHT gives 875 with a 5 px margin, CENTER gives 440 and LEFT
	 * gives 5.
	 */
	private int computeHorizontalPosition(
			int left, int right, int width) {
		int position;

		switch (this.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				position = (right - left - width) / 2;
				break;

			case Gravity.LEFT:
				position = 5;
				break;

			case Gravity.RIGHT:
				position = right - left - width - 5;
				break;

			default:
				throw new IllegalArgumentException("unknown horizontal gravity: " + (this.gravity & Gravity.HORIZONTAL_GRAVITY_MASK));
		}

		return position;
	}

	/**
	 * BOTTOM sits flush with no margin: top 0, bottom 1920 and height 100 give 1820.
	 */
	private int computeVerticalPosition(
			int top, int bottom, int height) {
		int position;

		switch (this.gravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.BOTTOM:
				position = bottom - top - height;
				break;

			case Gravity.CENTER_VERTICAL:
				position = (bottom - top - height) / 2;
				break;

			case Gravity.TOP:
				position = 0;
				break;

			default:
				throw new IllegalArgumentException("unknown vertical gravity: " + (this.gravity & Gravity.VERTICAL_GRAVITY_MASK));
		}

		return position;
	}

	public byte getMaxZoom() {
		return this.maxZoom;
	}

	/**
	 * The maximum must not fall below minZoom; an equal value is allowed and leaves a single
	 * level.
	 */
	public void setMaxZoom(byte maxZoom) {
		if (maxZoom < this.minZoom) {
			throw new IllegalArgumentException();
		}
		this.maxZoom = maxZoom;
	}

	/**
	 * Called by MapViewPosition after each zoom change. With max 22, level 22 disables zoom-in;
	 * with min 0, level 0 disables zoom-out.
	 */
	void updateZoomButtons(int zoomLevel) {
		boolean zoomInEnabled = zoomLevel < this.maxZoom;
		boolean zoomOutEnabled = zoomLevel > this.minZoom;
		this.zoomControls.setIsZoomInEnabled(zoomInEnabled);
		this.zoomControls.setIsZoomOutEnabled(zoomOutEnabled);
	}

	void measureControls(int widthMeasureSpec, int heightMeasureSpec) {
		this.zoomControls.measure(widthMeasureSpec, heightMeasureSpec);

	}

	/**
	 * Shows or hides the zoom buttons; they start hidden.
	 */
	public void setShowZoomControls(boolean show) {
		this.zoomControls.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Reads the measured size, so measureControls must have run first; no work is done unless the
	 * bounds changed or needsLayout is set.
	 */
	void layoutControls(boolean changed, int left, int top, int right, int bottom) {
		if ((changed || this.needsLayout)) {
			int measuredWidth = this.zoomControls.getMeasuredWidth();
			int measuredHeight = this.zoomControls.getMeasuredHeight();
			int horizontalPosition = computeHorizontalPosition(left, right,
					measuredWidth);
			int verticalPosition = computeVerticalPosition(top, bottom,
					measuredHeight);

			this.zoomControls.layout(horizontalPosition, verticalPosition, horizontalPosition
					+ measuredWidth, verticalPosition + measuredHeight);

			this.needsLayout = false;
		}

	}

	public byte getMinZoom() {
		return this.minZoom;
	}

	/**
	 * The minimum must not exceed maxZoom; an equal value is allowed.
	 */
	public void setMinZoom(byte minZoom) {
		if (minZoom > this.maxZoom) {
			throw new IllegalArgumentException();
		}
		this.minZoom = minZoom;
	}

	/**
	 * This is zero until the widget has been measured.
	 */
	int getControlsHeight() {

		return this.zoomControls.getMeasuredHeight();
	}

	int getControlsWidth() {
		return this.zoomControls.getMeasuredWidth();
	}
}
