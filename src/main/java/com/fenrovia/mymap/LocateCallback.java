/*
 * Handles the result of loading a project: success starts ProjectLoadTask on a new thread and
 * posts DismissProgressRunnable to the UI thread, and failure dismisses the fragment's loading
 * dialog.
 */
package com.fenrovia.mymap;

import com.fenrovia.engine.LoadListener;

class LocateCallback implements LoadListener{
	final MapFragment fragment;
	LocateCallback(MapFragment mapFragment){
		fragment = mapFragment;
	}
	@Override
	public void onSuccess(String project){
		// A detached fragment skips both steps.
		if(fragment.getActivity() != null)
		{
			Thread th = new Thread(new ProjectLoadTask(this));
			th.start();
			fragment.getActivity().runOnUiThread(new DismissProgressRunnable(this));
		}
	}
	@Override
	public void onFailure(String err_msg){
		fragment.loadingDialog.dismiss();
	}
}
