package com.fenrovia.engine;

/**
 * Listener interface for map click events that do not hit any region.
 */
public interface NothingClickListener {
    /**
     * Called when a tap hits no region on the browsed floor.
     */
    void onNothingClicked();
}
