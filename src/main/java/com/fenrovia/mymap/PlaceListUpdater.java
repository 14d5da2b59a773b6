package com.fenrovia.mymap;

import java.util.List;

/**
 * Fits the map to the places given here.
 */
class PlaceListUpdater implements Runnable{
		final List places;
		final MapFragment fragment;
		PlaceListUpdater(MapFragment mapFragment, List points){
			fragment = mapFragment;
			places = points;
		}
		@Override
		public void run(){
			MainActivity.floorMapView.zoomToFit(places);
		}
	}
