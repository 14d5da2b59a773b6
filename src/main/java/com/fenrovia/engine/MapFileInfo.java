package com.fenrovia.engine;

import java.io.File;

/**
 * Describes one map file; cached and cacheFile default to not cached.
 */
class MapFileInfo {
	String title;
	String filePath;
	String url;
	String checksum;
	int width = 0;
	int height = 0;
	boolean cached = false;
	File cacheFile = null;
	String cacheName = null;
}
