package com.fenrovia.engine.patterns;

/**
 * Anchors the bundled map icons on the class path: MapView looks up an icon named by a map's
 * icon_sails tag as the resource com/fenrovia/engine/patterns/&lt;lower-case name&gt;.png beside
 * this class.
 */
public class IconPatterns {
}
