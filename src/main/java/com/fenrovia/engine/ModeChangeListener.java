package com.fenrovia.engine;

/**
 * Listener interface for map mode change events.
 * The mode parameter is a bitmask of MODE_LOCKED, MODE_ROTATE, MODE_CENTER_LOCK, or MODE_AUTO_FLOOR.
 */
public interface ModeChangeListener {
    /**
     * Receives the full combined bitmask after each change.
     */
    void onModeChanged(int mode);
}
