package com.fenrovia.engine;

import java.io.File;

/**
 * Describes one cloud building and its map zip; pub and mapZipFile default to not downloaded.
 */
class MapFileInfo {
	String id;
	String desc;
	String name;
	String mapZipUpdateTime;
	int upFloor = 0;
	int downFloor = 0;
	boolean pub = false;
	File mapZipFile = null;
	String mapZipUrl = null;
}
