/*
 * Drives route display on the floor map through Handler messages. startNavigation installs the
 * route overlay and posts message 0; each handled message, while navigating is true, re-plans the
 * route with the MapManager, redraws it and reposts itself 500 ms later. Routes start either from
 * the live position (StartEndManager.myLocationPoint) or from a chosen start feature, each with
 * its own colour and markers. Only route points on the currently browsed floor are drawn, split
 * into segments, while the SlidingTransferManager gets the full point list. context must be a
 * MainActivity, and setStartEndManager must be called before the first successful tick.
 */
package com.fenrovia.mymap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenrovia.engine.FloorMapView;
import com.fenrovia.engine.MapFeature;
import com.fenrovia.engine.MapManager;
import com.fenrovia.engine.MapPoint;
import com.fenrovia.engine.RouteResult;
import com.fenrovia.engine.geo.model.GeoPoint;
import com.fenrovia.engine.overlay.DisplayScale;
import com.fenrovia.engine.overlay.IconOverlay;
import com.fenrovia.engine.overlay.LabelItem;
import com.fenrovia.engine.overlay.OverlayList;
import com.fenrovia.engine.overlay.PolylineOverlay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class NavigationHandler extends Handler
{
	FloorMapView mapView;
	MapManager router;
	/**
	 * Attached to router and mapView in the constructor; after each found route it receives the
	 * full point list, and stopNavigation resets it.
	 */
	SlidingTransferManager transferManager;
	StartEndManager startEndManager;
	
	/**
	 * Gates handleMessage: while false, a tick does no work and posts no further tick.
	 */
	public boolean navigating = false;
	/**
	 * The only overlay kept on the map during navigation; it holds border and route polyline
	 * pairs, one pair per segment.
	 */
	OverlayList routeOverlay = new OverlayList();
	Paint routePaint = new Paint();
	Paint borderPaint = new Paint();
	
	/**
	 * Checked in handleMessage: while the activity is gone, ticks keep being reposted but no route
	 * update runs.
	 */
	WeakReference activityRef;
	Context context; 
	
	MapFeature destination = null;
	MapFeature start = null;
	
	/**
	 * Loaded by the first tick after startNavigation, and reloaded on the next tick after
	 * stopNavigation sets it to null.
	 */
	List destinationFloorItems = null;
	/**
	 * Full point list of the last found route, across all floors; null until a route is found and
	 * again after stopNavigation.
	 */
	List routePoints = null;
	
	/**
	 * Counts handled ticks since the last stop; only tick 1 decides between entering the
	 * navigation UI and stopping.
	 */
	public int tickCount = 0;
	public boolean routeFound = false;
	/**
	 * Set when the live position reaches the destination, so that the first-tick failure branch in
	 * handleMessage does not stop navigation a second time.
	 */
	public boolean arrived = false;
	
	/**
	 * Set by setDestination when the destination object changes; the next update that draws a
	 * route passes true to the transfer manager and clears it.
	 */
	private boolean routeChanged;
	/**
	 * Segment lists drawn by the last update; getRouteSegmentPoints flattens them for zooming.
	 */
	private List routeSegments = new ArrayList();
	
	NavigationHandler(Activity activity, MapManager router, FloorMapView mapView, SlidingTransferManager transferManager)
	{
		activityRef = new WeakReference(activity);
		context = activity;
		
		// Route indicator
		routePaint.setStyle(Paint.Style.STROKE);
		// Both widths scale with DisplayScale.density; the border is 5 units against the route's 2,
		// so it shows as an outline around the route line.
		routePaint.setStrokeWidth(2 * DisplayScale.density);
		routePaint.setStrokeJoin(Paint.Join.ROUND);
		routePaint.setStrokeCap(Paint.Cap.ROUND);
		routePaint.setFilterBitmap(true);
		
		// Route border indicator
		borderPaint.setColor(Color.parseColor("#333333"));
		borderPaint.setStyle(Paint.Style.STROKE);
		// Alpha 200 of 255 makes the border partly transparent.
		borderPaint.setAlpha(200);
		borderPaint.setStrokeWidth(5 * DisplayScale.density);
		borderPaint.setStrokeJoin(Paint.Join.ROUND);
		borderPaint.setStrokeCap(Paint.Cap.ROUND);
		borderPaint.setFilterBitmap(true);
		
		this.router = router;
		this.mapView = mapView;
		this.transferManager = transferManager;
		
		transferManager.attach(router, mapView);
	}
	
	/**
	 * Replaces every map overlay with routeOverlay. Only when a destination is set does it
	 * schedule the first tick and frame the map: a live start turns on centre lock and rotation, a
	 * fixed start switches to the start's floor and moves there. With a null destination no tick
	 * is scheduled.
	 */
	public void startNavigation()
	{
		mapView.getOverlays().clear();
		mapView.getOverlays().add(routeOverlay);
		
		if (destination != null)
		{	
			// Start navigation.
			destinationFloorItems = null;
			// Clearing destinationFloorItems makes the first tick reload the destination page items; the
			// first tick runs 200 ms after start.
			postTick(200);
			navigating = true;
			arrived = false;
			
			// Compared by identity with the shared my-location feature.
			if (start == StartEndManager.myLocationPoint)
			{
				// Centre lock is OR-ed into the mode only when absent; rotate mode is added in
				// both branches.
				if (!mapView.isCenterLocked())
				{
					mapView.setMode(mapView.getMode() | FloorMapView.MODE_CENTER_LOCK);
					mapView.setMode(mapView.getMode() | FloorMapView.MODE_ROTATE);
				} else {
					mapView.setMode(mapView.getMode() | FloorMapView.MODE_ROTATE);
				}
			} else {
				// A fixed start's label names its floor; zoom 19 is requested only when the floor
				// has to change.
				if (!start.getLabel().equals(mapView.getCurrentBrowseFloorName()))
				{
					mapView.selectFloor(start.getLabel());
					mapView.setAnimationToZoom((byte)19);
				}
				
				// MapPoint y holds latitude and x longitude, so the GeoPoint is built as (y, x).
				MapPoint screenPos = new MapPoint(start.getCenterX(), start.getCenterY());
				mapView.setAnimationMoveMapTo(new GeoPoint(screenPos.y, screenPos.x));
			}
		}
	}
	
	/**
	 * Removing any pending message 0 first keeps at most one tick queued, so repeated calls
	 * restart the delay instead of stacking ticks.
	 */
	public void postTick(long delay)
	{
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), delay);
	}
	
	/**
	 * The comparison is by reference; setting the same object again leaves routeChanged as it was.
	 */
	public void setDestination(MapFeature destination)
	{	
		if (this.destination != destination)
		{
			routeChanged = true;
		}
		
		this.destination = destination;
	}
	
	void setStartEndManager(StartEndManager manager)
	{
		startEndManager = manager;
	}
	
	/**
	 * Clears navigation state, the route overlay, markers and the transfer panel, then restores
	 * the MainActivity controls: panel state 0, transfer layout hidden, both arrows shown, back
	 * button hidden and the keep-screen-on flag cleared. A pending tick is not removed, but it
	 * finds navigating false and does nothing.
	 */
	public void stopNavigation()
	{
		navigating = false;
		tickCount = 0;
		routeFound = false;
		destinationFloorItems = null;
		routePoints = null;
		
		routeOverlay.getItems().clear();
		mapView.getOverlays().clear();
		mapView.redraw();
		mapView.getMarkerManager().clearMarkers();
		
		transferManager.reset();
		
		MainActivity main = (MainActivity)context;
		main.setPanelState(0);
		
		((MainActivity)context).mapFragment.slidingTransferLayout.setVisibility(View.INVISIBLE);
		
		((MainActivity)context).mapFragment.leftArrow.setVisibility(View.VISIBLE);
		((MainActivity)context).mapFragment.rightArrow.setVisibility(View.VISIBLE);
		
		((MainActivity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		((MainActivity)context).mapFragment.backNaviButton.setVisibility(View.INVISIBLE);
	}
	
	public void setStart(MapFeature start)
	{
		this.start = start;
	}
	
	public boolean isNavigating()
	{
		return navigating;
	}
	
	public List getRoutePoints()
	{
		return routePoints;
	}
	
	/**
	 * Flattens routeSegments into a new list in segment order; for example, segments [a, b] and
	 * [c] give [a, b, c], and before any route is drawn the list is empty.
	 */
	public List getRouteSegmentPoints()
	{
		List list = new ArrayList();
		Iterator segmentIter = routeSegments.iterator();
		
		while(segmentIter.hasNext())
		{
			List segmentPointList = (List)segmentIter.next();
			
			Iterator pointIter = segmentPointList.iterator();
			
			while(pointIter.hasNext())
			{
				GeoPoint gp = (GeoPoint)pointIter.next();
				list.add(gp);
			}
		}
		
		return list;
	}
	
	/**
	 * Plans and draws one route. Live-position routing needs a valid direction and position, and
	 * it stops navigation on arrival; otherwise the route is planned from the fixed start to the
	 * destination. A missing or unfound result only sets routeFound to false.
	 */
	public void updateRoute()
	{	
		RouteResult result = null;
			 
		// With no valid direction, even a my-location start is planned as a fixed point through
		// the else branch.
		if (this.router.isDirectionValid())
		{
			if (this.start == StartEndManager.myLocationPoint)
			{
				// Check to see if you arrived at destination.
				if (this.router.isWithin(this.destination) && this.destination.getLabelType() == this.router.getDirectionLevel())
				{
					// Arrival needs both being within the destination and matching its level;
					// stopNavigation resets routeFound, so the caller's first-tick check sees no
					// route but skips stopping because arrived is set.
					arrived = true;
					
					stopNavigation();
					Toast.makeText(context, "Arrive.", Toast.LENGTH_LONG).show();
					
					return;
				}
				
				// This colour marks live-position routes; fixed-start routes use the other colour
				// set below.
				routePaint.setColor(0xFF35B3E5);

				mapView.getMarkerManager().clearMarkers();
				// Markers are rebuilt on every tick, cleared and then re-added; activityRef.get()
				// is dereferenced here, and handleMessage checks it before calling.
				mapView.getMarkerManager().putMarker(destination, IconOverlay.createEndIcon(((Activity)activityRef.get()).getResources().getDrawable(R.drawable.destination)));
				
				// Without a valid position result stays null, so routeFound becomes false for this
				// tick.
				if (this.router.hasValidPosition())
				{
					result = this.router.planRoute(destination);
				}
			}
			else
			{
				// User-specified line is drawn with another color
				routePaint.setColor(0xFF85B038);

				mapView.getMarkerManager().clearMarkers();
				
				// Without a start, only the destination marker is placed, and planRoute still
				// receives the null start.
				if (this.start != null)
				{
					mapView.getMarkerManager().putMarker(this.start, IconOverlay.createStartIcon(((Activity)activityRef.get()).getResources().getDrawable(R.drawable.start_point)));
				}
				
				mapView.getMarkerManager().putMarker(this.destination, IconOverlay.createEndIcon(((Activity)activityRef.get()).getResources().getDrawable(R.drawable.map_destination)));
				result = this.router.planRoute(this.start, this.destination);
			}
		} else {			
			// User-specified line is drawn with another color
			routePaint.setColor(0xFF85B038);

			mapView.getMarkerManager().clearMarkers();
			
			if (this.start != null)
			{
				mapView.getMarkerManager().putMarker(this.start, IconOverlay.createStartIcon(((Activity)activityRef.get()).getResources().getDrawable(R.drawable.start_point))); 
			}
			
			mapView.getMarkerManager().putMarker(this.destination, IconOverlay.createEndIcon(((Activity)activityRef.get()).getResources().getDrawable(R.drawable.map_destination)));
			result = this.router.planRoute(this.start, this.destination);
		}
		
		// If a route was found - make it a line.
		
		if (result != null && result.found)
		{					
			routeFound = true;
						
			// Plot the route
			routePoints = result.getPoints();
			
			// Draw all points
			
			if (routePoints != null)
			{				
				List segments = new ArrayList();
				segments.add(new ArrayList());
				routeSegments.clear();
				
				// hit starts true so that off-floor points before the first on-floor point open no
				// extra segment. Browsing floor A with points on A, A, B, B, A gives segment 0 =
				// [p0, p1]; the first B opens segment 1, and p4 goes into it.
				int currentSegIdx = 0;
				boolean hit = true;
				
				Iterator iter = routePoints.iterator();
				
				while(iter.hasNext())
				{
					MapPoint p = (MapPoint)iter.next();
				
					// Points outside latitude ±90 or longitude ±180 are dropped without ending the
					// current segment; points with a null label are skipped the same way.
					if (!(Math.abs(p.y) <= 90.0 && Math.abs(p.x) <= 180.0))
					{
						continue;
					}
						
					// Only points on the browsed floor are drawn; an off-floor point closes the
					// run, so separate stretches on this floor are not joined by a line.
					if (mapView.getCurrentBrowseFloorName() != null && p.label != null)
					{	
						if (p.label.equals(mapView.getCurrentBrowseFloorName()))
						{
							hit = false;
							((List)segments.get(currentSegIdx)).add(new GeoPoint(p.y, p.x));
						}
						else
						{
							if (!hit)
							{
								hit = true;
								currentSegIdx++;
								segments.add(new ArrayList());
							}
						}
					}
				}
				
				boolean sameRoute = true;

				if (segments.size() == routeSegments.size())
				{
					int j = 0;
					
					Iterator segmentIter = segments.iterator();
					
					while (segmentIter.hasNext())
					{
						List newSegmentPoints = (List)segmentIter.next();
						
						// Segments of a different length are not compared point by point.
						if (newSegmentPoints.size() == ((List)routeSegments.get(j)).size())
						{
							int k = 0;
							
							Iterator geoPointIter = newSegmentPoints.iterator();
							
							while (geoPointIter.hasNext())
							{
								GeoPoint newSegPoint = (GeoPoint)geoPointIter.next();
								
								if (newSegPoint.latitude != ((GeoPoint)((List)routeSegments.get(j)).get(k)).latitude || newSegPoint.longitude != ((GeoPoint)((List)routeSegments.get(j)).get(k)).longitude)
								{
									sameRoute = false;
									break;
								}
								
								k++;
							}
						}
						
						j++;
					}
					
					if (sameRoute)
					{
						return;
					}
				}
				else
				{
					sameRoute = false;
				}

				if (!sameRoute)
				{
					// The overlay is emptied so that only the new segments show, and each segment
					// list drawn is appended to routeSegments.
					routeOverlay.getItems().clear();

					Iterator pointsSegIter = segments.iterator();
					
					while (pointsSegIter.hasNext())
					{
						java.util.List segmentPoints = (java.util.List)pointsSegIter.next();
						LabelItem routeIndicator = new LabelItem(segmentPoints);
						routeSegments.add(segmentPoints);
						
						// routeLine draws with routePaint and borderLine with borderPaint.
						// borderLine is added first so the wider border is drawn
						// underneath the route.
						PolylineOverlay routeLine = new PolylineOverlay(new LabelItem(null), routePaint, 30);
						PolylineOverlay borderLine = new PolylineOverlay(new LabelItem(null), borderPaint, 30);
						
						routeLine.setItem(routeIndicator);
						borderLine.setItem(routeIndicator);
						
						routeOverlay.getItems().add(borderLine);
						routeOverlay.getItems().add(routeLine);
					}

					mapView.redraw();
				}
				
				// The flag tells the transfer manager whether the destination changed since the
				// last drawn route; after that it is cleared.
				if (routeChanged)
				{
					transferManager.update(routePoints, true);
					routeChanged = false;
				}
				else
				{
					transferManager.update(routePoints, false);
				}
			}
		}
		else
		{
			// A failed plan leaves routePoints, the overlay and the transfer manager as they were.
			routeFound = false;
		}
	}
	
	/**
	 * Each tick runs only while navigating: it loads the destination page items if they are null,
	 * updates the route, counts the tick and reposts itself 500 ms later. On the first tick, a
	 * found route switches MainActivity to panel state 3, hides the floor layout and search bar,
	 * shows the cancel layout and floor indicator, resets the start/end manager, shows the
	 * transfer panel and keeps the screen on. If no route is found, navigation stops unless the
	 * tick already ended it on arrival. Failures on later ticks do not stop navigation.
	 */
	@Override
	public void handleMessage(Message msg)
	{
		if (navigating)
		{
			// While the activity is gone the tick skips its work but still reposts.
			if (activityRef.get() != null)
			{
				if (destinationFloorItems == null)
				{
					destinationFloorItems = router.getPageItems(destination.getLabel());
				}
				
				updateRoute();
				++tickCount;
				
				if (tickCount == 1)
				{
					if (routeFound)
					{
						// Set up navigation menu
						
						((MainActivity)context).setPanelState(3);
						
						((MainActivity)context).mapFragment.floorLayout.setVisibility(View.INVISIBLE);
						((MainActivity)context).mapFragment.searchBar.setVisibility(View.INVISIBLE);
						((MainActivity)context).mapFragment.cancelNaviLayout.setVisibility(View.VISIBLE);
						((MainActivity)context).mapFragment.floorIndicator.setVisibility(View.VISIBLE);
						
						// startEndManager must have been set through setStartEndManager by this
						// point.
						startEndManager.reset();

						transferManager.show();
						
						((MainActivity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					else
					{
						if (!arrived)
						{
							transferManager.hide();

							stopNavigation();
						}
					}
				}
			}
			
			// navigating was checked before this tick's work, so a tick that stopped navigation
			// still posts one more message, which then does nothing.
			postTick(500);
		}
	}
}
