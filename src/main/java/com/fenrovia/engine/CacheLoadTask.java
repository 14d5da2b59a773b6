/*
 * Loads a previously extracted building map from the app's files directory on whatever thread runs
 * it, reporting to an optional listener. The path is the same per-building folder that extraction
 * writes to. A missing path or any exception from loading ends in onFailure. Only a completed load
 * reaches onSuccess.
 */
package com.fenrovia.engine;

import java.io.File;

class CacheLoadTask implements Runnable {
    final MapManager engine;
    final String cacheFileName;
    final LoadListener callback;

    CacheLoadTask(MapManager engine, String cacheFileName,
            LoadListener callback) {
        this.engine = engine;
        this.cacheFileName = cacheFileName;
        this.callback = callback;
    }

    public void run() {
        try {
            File cacheFile = new File(MapManager.appContext.getFilesDir(),
                    "SAILSMap/" + cacheFileName);
            // exists() is also true for a directory, which is what extraction leaves behind.
            if (!cacheFile.exists()) {
                if (callback != null) {
                    callback.onFailure("no internet and no cache file!");
                }
                return;
            }
            engine.loadMap(cacheFile);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (callback != null) {
                callback.onFailure(ex.toString());
            }
            return;
        }
        if (callback != null) {
            callback.onSuccess("cache file loaded");
        }
    }
}
