package com.fenrovia.engine;

/**
 * Listener interface for floor change events on the map view.
 */
public interface FloorChangeListener {
    /**
     * Receives the floor being left when another floor is chosen.
     */
    void onFloorSelected(String floorName);
    void onFloorLoaded(String floorName);
}
