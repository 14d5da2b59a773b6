/*
 * Handles the end of a map zip download. It extracts the downloaded file into the building's
 * folder and loads it. It then records the server's update time in a .ver file and sets a
 * preference flag, which later calls to loadMapWithCache read back as hasCache. A load error goes
 * to the parent's listener and skips both writes, so the next version check finds no match and
 * downloads again.
 */
package com.fenrovia.engine;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class ExtractListener implements LoadListener {

	final VersionCheckListener parent;
	
	ExtractListener(VersionCheckListener parent) {
		this.parent = parent;
	}
	
	@Override
	public void onSuccess(String message) {
		// extractMap catches and logs its own errors, so a bad archive surfaces only as a load
		// failure below.
		MapManager.extractMap(this.parent.engine.downloader.mapFile, this.parent.name);
		try {
			this.parent.engine.loadMap(new File(MapManager.appContext.getFilesDir(),"SAILSMap/" + this.parent.name + "/"));
		} 
		catch (IOException ex) {
			ex.printStackTrace();
			if (this.parent.listener != null) {
				this.parent.listener.onFailure(ex.toString());
			}
			return;
		}
		catch (XmlPullParserException ex) {
			ex.printStackTrace();
			if (this.parent.listener != null) {
				this.parent.listener.onFailure(ex.toString());
			}
			return;
		} 
		// save version number of downloaded map
		File versionFile = new File(MapManager.appContext.getFilesDir(), "SAILSMap/" + this.parent.name + ".ver");
		MapManager.writeFile(this.parent.engine.downloader.building.mapZipUpdateTime, versionFile);
		// save a map flag about this map version
		this.parent.preferences.edit().putBoolean(this.parent.name, true).commit();
		if (this.parent.listener != null)
			this.parent.listener.onSuccess("");
	}

	@Override
	public void onFailure(String message) {
		if (this.parent.listener != null) {
			this.parent.listener.onFailure(message);
		}
	}
}
