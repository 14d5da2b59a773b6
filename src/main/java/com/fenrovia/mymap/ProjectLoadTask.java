/*
 * Runs the background half of project loading. It clears the search panel's ready flag, reloads
 * its database, and, if the fragment is still attached, posts ProjectUiUpdate (which sets the flag
 * again) and installs search and selection listeners.
 */
package com.fenrovia.mymap;

class ProjectLoadTask implements Runnable{
		final LocateCallback callback;
		ProjectLoadTask(LocateCallback locateCallback){
			callback = locateCallback;
		}
		@Override
		public void run()
		{
			MainActivity.setStatusText("MyMap-載入定位專案");
			MainActivity.searchPanel.ready = false;
			MainActivity.searchPanel.reloadDatabase();
			if(callback.fragment.getActivity() != null)
			{	
				callback.fragment.getActivity().runOnUiThread(new ProjectUiUpdate(this));
				MainActivity.searchPanel.setSearchListener(new ShowRouteListener(this));
				MainActivity.searchPanel.setSelectionListener(new RouteMarkerListener(this));
			}
		}
	}
