package com.fenrovia.engine;

/**
 * Enumeration of supported map source types for rendering floors.
 */
public enum MapSourceType {
    /**
     * Vector floors need a render.xml next to the page files; VOID means the floor cannot be
     * shown.
     */
    Vector,
    JPG,
    VOID
}
