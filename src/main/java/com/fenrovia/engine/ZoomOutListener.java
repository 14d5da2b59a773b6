/*
 * Click handler for the zoom-out button: each click lowers the stored zoom one level, within the
 * clamped range.
 */
package com.fenrovia.engine;

import android.view.View;

class ZoomOutListener implements View.OnClickListener {
    private final MapViewPosition mapViewPosition;

    ZoomOutListener(MapViewPosition mapViewPosition) {
        this.mapViewPosition = mapViewPosition;
    }

    public void onClick(View v) {
        this.mapViewPosition.zoomOut();
    }
}
