package com.fenrovia.mymap;

class ProjectLoadTask implements Runnable{
		final LocateCallback callback;
		ProjectLoadTask(LocateCallback lcb){
			callback = lcb;
		}
		@Override
		public void run()
		{
			MainActivity.setStatusText("MyMap-載入定位專案");
			// ready stays false while the project loads. ProjectUiUpdate sets it back to true.
			MainActivity.mapView.ready = false;
			MainActivity.mapView.loadProject();
			// If the fragment detached during loading, ready stays false and no route listeners
			// are set.
			if(callback.fragment.getActivity() != null)
			{	
				callback.fragment.getActivity().runOnUiThread(new ProjectUiUpdate(this));
				MainActivity.mapView.setShowRouteListener(new ShowRouteListener(this));
				MainActivity.mapView.setRouteMarkerListener(new RouteMarkerListener(this));
			}
		}
	}
