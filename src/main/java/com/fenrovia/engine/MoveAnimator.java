/*
 * Pans a map view's center toward a target with exponential easing driven by Handler messages.
 * animateTo records the starting squared distance and starts; each message moves the center a
 * fraction (1 - easing) of the way and reposts after 10 ms until close enough.
 */
package com.fenrovia.engine;

import android.os.Handler;
import android.os.Message;

import com.fenrovia.engine.geo.model.GeoPoint;

import java.lang.ref.WeakReference;

class MoveAnimator extends Handler{
	/**
	 * A weak reference lets the view be collected while messages are queued; each step checks for
	 * null.
	 */
	private WeakReference viewRef;
	public boolean running = false;
	private GeoPoint goal;
	int step = 0;
	private int frameCount = 0;
	private double easing = 0.9D;
	/**
	 * Squared distance to the goal when animateTo ran; completion is measured as a ratio of it.
	 */
	private double remainingDistSq = 0.0D;

	MoveAnimator(MapView view) {
		this.viewRef = new WeakReference(view);
	}

	private void setEasingPreset(int preset) {
		switch(preset) {
		case 0:
			this.easing = 0.95D;
			break;
		case 1:
			this.easing = 0.9D;
			break;
		case 2:
			this.easing = 0.99D;
		}

	}

	public void start() {
		this.running = true;
		this.scheduleStep(0L);
	}

	public void scheduleStep(long delay) {
		// Removing pending message 0 first keeps at most one step queued.
		this.removeMessages(0);
		Message message = this.obtainMessage(0);
		this.sendMessageDelayed(message, delay);
	}

	public void animateTo(GeoPoint target) {
		if(this.viewRef.get() != null) {
			GeoPoint center = ((MapView)this.viewRef.get()).getMapViewPosition().getCenter();
			double latDelta = Math.pow(center.latitude - target.latitude, 2.0D);
			double lonDelta = Math.pow(center.longitude - target.longitude, 2.0D);
			this.remainingDistSq = latDelta + lonDelta;
		}

		// A zero distance starts nothing, since the completion ratio divides by it.
		if(this.remainingDistSq != 0.0D) {
			this.goal = new GeoPoint(target.latitude, target.longitude);
			this.step = 0;
			this.setEasingPreset(0);
			this.start();
		}

	}

	public void stop() {
		this.running = false;
	}

	public void handleMessage(Message message) {
		MapView view = (MapView)this.viewRef.get();
		if(this.running&&view != null) {
			GeoPoint center = view.getMapViewPosition().getCenter();
			double latitude = center.latitude * this.easing + this.goal.latitude * (1.0D - this.easing);
			double longitude = center.longitude * this.easing + this.goal.longitude * (1.0D - this.easing);
			view.getMapViewPosition().setCenter(new GeoPoint(latitude, longitude));
			this.running = true;
			double latDelta = Math.pow(latitude - this.goal.latitude, 2.0D);
			double lonDelta = Math.pow(longitude - this.goal.longitude, 2.0D);
			double remainingRatio = (latDelta + lonDelta) / this.remainingDistSq;
			// A squared ratio of 1e-6 means the distance fell to 0.001 of the start; at easing
			// 0.95 that takes about 135 steps, then the center snaps to the goal.
			if(remainingRatio < 1.0E-6D) {
				this.running = false;
				view.getMapViewPosition().setCenter(this.goal);
			}
            else {
            	this.scheduleStep(10L);
            }

			
		}

	}
}
