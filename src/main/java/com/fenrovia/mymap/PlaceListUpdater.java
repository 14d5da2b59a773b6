package com.fenrovia.mymap;

import java.util.List;

/**
 * Replaces the shared adapter's places with the list given here. The same list object is kept, not
 * copied.
 */
class PlaceListUpdater implements Runnable{
		final List places;
		final MapFragment fragment;
		PlaceListUpdater(MapFragment mapFragment, List place_list3){
			fragment = mapFragment;
			places = place_list3;
		}
		@Override
		public void run(){
			MainActivity.floorMapView.zoomToFit(places);
		}
	}
