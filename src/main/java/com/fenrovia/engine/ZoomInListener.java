/*
 * Click handler for the zoom-in button: each click raises the stored zoom one level, within the
 * clamped range.
 */
package com.fenrovia.engine;

import android.view.View;

class ZoomInListener implements View.OnClickListener {
    private final MapViewPosition mapViewPosition;

    ZoomInListener(MapViewPosition mapViewPosition) {
        this.mapViewPosition = mapViewPosition;
    }

    public void onClick(View v) {
        this.mapViewPosition.zoomIn();
    }
}
