package com.fenrovia.engine;

/**
 * Callback interface registered on the map view through setFeedPathListCallBack.
 */
public interface FeedPathCallback {
}
