package com.fenrovia.engine;

import java.util.List;

/**
 * Listener interface for regions long-pressed on the map.
 * The argument contains MapFeature instances sorted in priority order.
 */
public interface RegionLongClickListener {
    /**
     * Called only with a non-empty list.
     */
    void onRegionLongClicked(List regions);
}
