package com.fenrovia.engine;

/**
 * Listener interface for map click events.
 * Delivers the pixel coordinates of the click position.
 */
public interface MapClickListener {
    /**
     * Coordinates are screen pixels, not map coordinates.
     */
    void onMapClick(int x, int y);
}
