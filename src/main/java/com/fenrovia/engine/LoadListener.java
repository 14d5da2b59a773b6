/*
 * Callback pair telling whether an asynchronous map load finished, with a message.
 */
package com.fenrovia.engine;

public interface LoadListener {

	void onSuccess(String msg);
	void onFailure(String msg);
}
