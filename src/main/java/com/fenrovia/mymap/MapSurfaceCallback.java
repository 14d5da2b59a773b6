/*
 * On every surface size change, resizes the camera preview through the fragment, turns the preview
 * to match the display's current rotation and resumes it. Creating or destroying the surface does
 * nothing here.
 */
package com.fenrovia.mymap;

import android.content.Context;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

/**
 * Configures the camera preview size and orientation when the surface changes.
 * 
 */class MapSurfaceCallback implements SurfaceHolder.Callback {
	final MapFragment fragment;

	MapSurfaceCallback(MapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		fragment.configurePreview(width, height);

		// The four checks map display rotation to preview angle as 0 to 90, 90 to 0, 180 to 270
		// and 270 to 180. Other values leave the orientation unchanged.
		Display display = ((WindowManager) fragment.getActivity().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// The back camera's image is turned against the display's rotation.
		if (display.getRotation() == Surface.ROTATION_0) {
			fragment.camera.setDisplayOrientation(90);
		}

		if (display.getRotation() == Surface.ROTATION_90) {
			fragment.camera.setDisplayOrientation(0);
		}

		if (display.getRotation() == Surface.ROTATION_180) {
			fragment.camera.setDisplayOrientation(270);
		}

		if (display.getRotation() == Surface.ROTATION_270) {
			fragment.camera.setDisplayOrientation(180);
		}

		// The preview restarts only after both its size and its orientation have been set.
		fragment.resumePreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}
}
