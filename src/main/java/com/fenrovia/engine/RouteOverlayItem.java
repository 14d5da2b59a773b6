/*
 * Pairs a map feature with its marker icon; putMarker swaps the icon while the feature stays
 * fixed.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.overlay.IconOverlay;

public class RouteOverlayItem {
    public IconOverlay item;
    public final MapFeature node;

    RouteOverlayItem(MapFeature node, IconOverlay item) {
        this.node = node;
        this.item = item;
    }
}
