package com.fenrovia.engine;

import java.util.List;

/**
 * Listener interface for regions tapped on the map.
 * The argument contains MapFeature instances sorted in priority order.
 */
public interface RegionClickListener {
    /**
     * Called only with a non-empty list.
     */
    void onRegionClicked(List regions);
}
