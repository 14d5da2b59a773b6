/*
 * Decides, after the building metadata fetch, whether the cached map is current. If the .ver
 * file's text equals the server's update time, the cache is loaded. Any other content, including a
 * missing or unreadable file, starts a zip download, which ExtractListener finishes. When the
 * fetch fails, it falls back to the cache only if a cache flag was recorded.
 */
package com.fenrovia.engine;

import android.content.SharedPreferences;

import java.io.File;

class VersionCheckListener implements LoadListener {

	final MapManager engine;
	final String name;
	final LoadListener listener;
	final SharedPreferences preferences;
	final boolean reloadCached;
	
	VersionCheckListener(MapManager engine, final String name, LoadListener listener, SharedPreferences preferences, boolean hasCache) {
		this.engine = engine;
		this.name = name;
		this.listener = listener;
		this.preferences = preferences;
		this.reloadCached = hasCache;
	}
	
	@Override
	public void onSuccess(String message) {
		File versionFile = new File(MapManager.appContext.getFilesDir(), "SAILSMap/" + name + ".ver");
		String version = MapManager.readFile(versionFile);
		// writeFile stores the bare time and readStream appends a newline after each line, hence
		// the added newline in the comparison.
		if (version.equals(this.engine.downloader.building.mapZipUpdateTime + "\n")) {
			this.engine.loadCachedMapAsync(this.name, this.listener);
		} else {
			this.engine.downloader.downloadMapZip(new ExtractListener(this));
		}
	}

	@Override
	public void onFailure(String message) {
		if (this.reloadCached) {
			this.engine.loadCachedMapAsync(this.name, this.listener);
		} else if (this.listener != null) {
			this.listener.onFailure(message);
		}
	}
}
