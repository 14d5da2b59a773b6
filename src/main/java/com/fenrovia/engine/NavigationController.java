/*
 * Runs a repeating route update on this Handler. Each message 0 re-plans the route through
 * MapManager, reports progress to a NavigationListener, places start and end markers, redraws the
 * route polylines for the browsed floor and then queues the next update 500 ms later. The loop
 * continues only while active is true, and reset clears it along with the route state, overlays
 * and markers. A route either starts from the current position, marked by the shared placeholder
 * as startNode, or runs between two fixed features. buildSteps condenses the route points into
 * RouteStep entries for floor transfers plus a final arrival step.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.fenrovia.engine.geo.model.GeoPoint;
import com.fenrovia.engine.overlay.DisplayScale;
import com.fenrovia.engine.overlay.LabelItem;
import com.fenrovia.engine.overlay.OverlayList;
import com.fenrovia.engine.overlay.PolylineOverlay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NavigationController extends Handler {
    /**
     * This field is static, so the mode is shared by every controller.
     */
    static int styleMode = 0;
    /**
     * A sentinel compared by identity: as startNode, it means the route starts from the current
     * position.
     */
    public static MapFeature placeholder = new MapFeature();
    boolean active = false;
    OverlayList overlayList = new OverlayList();
    Paint routePaint = new Paint();
    Paint borderPaint = new Paint();

    Drawable startDrawable = null;
    Drawable endDrawable = null;

    MapFeature endNode = null;
    MapFeature startNode = null;
    MapManager router;
    FloorMapView mapView;
    Context context;
    int totalDistance = 0;
    int remainingDistance = -1;
    List routePoints = null;
    boolean routeReady = false;
    boolean arrived = false;
    /**
     * Floor segments from the last redraw, each one a list of GeoPoint.
     */
    List lastSegments = new ArrayList();
    List<RouteStep> routeSteps = null;
    NavigationListener listener = null;

    /**
     * Updates are skipped once this weak reference has been cleared.
     */
    WeakReference contextRef;

    NavigationController(FloorMapView mapView) {
        router = mapView.engine;
        this.mapView = mapView;
        contextRef = new WeakReference(router.getContext());
        context = router.getContext();
        setupRoutePaint();
        setupBorderPaint();

    }

    /**
     * A step is built only from two consecutive points that are both "transfer" points of kind
     * escalator, stair or elevator and have different index values. Any other pair resets the
     * elevator chaining state.
     */
    private void buildSteps(List mapPoints, boolean canReverse) {
        List steps = new ArrayList();
        if (mapPoints == null) {
            return;
        }
        int index = -1;
        Iterator iterator = mapPoints.iterator();
        RouteStep lastStep = null;
        MapFeature lastPoint = null;
        for (; iterator.hasNext(); ) {
            MapPoint point = (MapPoint) iterator.next();
            index += 1;
            if (index == mapPoints.size() - 1) {
                break;
            }
            if (point.index == ((MapPoint) mapPoints.get(index + 1)).index) {
                lastStep = null;
                lastPoint = null;
                continue;
            }
            if (point.location == null
                    || ((MapPoint) mapPoints.get(index + 1)).location == null) {
                lastStep = null;
                lastPoint = null;
                continue;
            }
            if (point.location.titleExtra == null
                    || ((MapPoint) mapPoints.get(index + 1)).location.titleExtra == null) {
                lastStep = null;
                lastPoint = null;
                continue;
            }
            if (point.location.titleExtra.equals("transfer") == false
                    || ((MapPoint) mapPoints.get(index + 1)).location.titleExtra
                    .equals("transfer") == false) {
                lastStep = null;
                lastPoint = null;
                continue;
            }
            if (point.location.subtitle == null
                    || ((MapPoint) mapPoints.get(index + 1)).location.subtitle == null) {
                lastStep = null;
                lastPoint = null;
                continue;
            }
            if (point.location.subtitle.equals("escalator") == false
                    && point.location.subtitle.equals("stair") == false
                    && point.location.subtitle.equals("elevator") == false) {
                lastStep = null;
                lastPoint = null;
                continue;
            }
            if (((MapPoint) mapPoints.get(index + 1)).location.subtitle
                    .equals("escalator") == false
                    && ((MapPoint) mapPoints.get(index + 1)).location.subtitle
                    .equals("stair") == false
                    && ((MapPoint) mapPoints.get(index + 1)).location.subtitle
                    .equals("elevator") == false) {
                lastStep = null;
                lastPoint = null;
                continue;
            }

            // Direction is 1 when the next index is larger and 2 when it is smaller. Equal indexes
            // were skipped above, so 0 never remains.
            int direction = 0;
            int type = 0;
            String floor = ((MapPoint) mapPoints.get(index + 1)).location.getLabel();
            if (((MapPoint) mapPoints.get(index + 1)).index > point.index) {
                direction = 1;
            } else if (((MapPoint) mapPoints.get(index + 1)).index < point.index) {
                direction = 2;
            }

            // The type comes from the current point (5 stair, 6 escalator, 7 elevator), while the
            // floor label comes from the next point.
            if (point.location.subtitle.equals("escalator")) {
                type = 6;
            } else if (point.location.subtitle.equals("stair")) {
                type = 5;
            } else if (point.location.subtitle.equals("elevator")) {
                type = 7;
            }
            RouteStep step = new RouteStep(this, point, type,
                    direction, floor);

            // a transfer continuing the previous one updates that step instead of adding a new one
            if (lastPoint != null
                    && lastPoint.subtitle.equals(point.location.subtitle)) {
                // A chain is found when the current location's selfId is listed in the previous
                // elevator location's categoryIds. The chain's first step then takes the newest
                // name and moves to the end of the list.
                boolean replaced = false;
                Iterator it1 = lastPoint.categoryIds.iterator();
                for (; it1.hasNext(); ) {
                    int cat = (Integer) it1.next();
                    if (cat == point.location.selfId) {
                        replaced = true;
                        lastStep.name = step.name;
                        steps.remove(lastStep);
                        steps.add(lastStep);
                        break;
                    }
                }
                if (replaced == false) {
                    steps.add(step);
                }

            } else {
                steps.add(step);
            }

            // Only elevators chain: lastStep keeps the first step of a run while lastPoint
            // advances to each elevator location.
            if (point.location.subtitle.equals("elevator")) {
                if (lastStep == null && lastPoint == null) {
                    lastStep = step;
                }
                lastPoint = point.location;
            } else {
                lastStep = null;
                lastPoint = null;
            }

        }
        // An arrival step with type 8 and direction 3, named after the last location, is always
        // appended.
        MapPoint last = (MapPoint) mapPoints.get(mapPoints.size() - 1);
        steps.add(new RouteStep(this, last, 8, 3,
                last.location.getDisplayName()));
        // The first build adopts the new list.
        if (routeSteps == null) {

            if (steps.isEmpty() == false) {
                routeSteps = steps;
            }
            return;
        }
        // canReverse forces the new list. Otherwise, a route whose first and last steps hit the
        // same locations keeps the old list object.
        if (canReverse) {
            routeSteps = steps;
            return;
        }

        RouteStep nStart = (RouteStep) steps.get(0);
        RouteStep oStart = routeSteps.get(0);
        RouteStep nEnd = (RouteStep) steps.get(steps.size() - 1);
        RouteStep oEnd = routeSteps.get(routeSteps.size() - 1);
        if (nStart.location == oStart.location && nEnd.location == oEnd.location) {
            return;
        }
        routeSteps = steps;
    }

    private void updateRoute() {
        RouteResult routeResult;
        if (startNode == placeholder) {
            // Arrival means the position lies inside endNode on the same level. The listener hears
            // onRouteChanged only once, because arrived is set after reset, which clears it.
            if (endNode.containsPoint(router.getCurrentLatitude(),
                    router.getCurrentLongitude())
                    && endNode.getLabelType() == router.getDirectionLevel()) {
                if (arrived == false) {
                    if (listener != null) {
                        listener.onRouteChanged(endNode);
                    }
                    reset();
                    arrived = true;
                }

                return;
            }
            // Markers are cleared before planning and put back only after a successful plan.
            mapView.getMarkerManager().clearMarkers();
            // No route is planned without a valid direction and position.
            if (router.isDirectionValid() == false || router.hasValidPosition() == false) {
                return;
            }
            routeResult = router.planRoute(endNode);
        } else {
            mapView.getMarkerManager().clearMarkers();
            routeResult = router.planRoute(startNode, endNode);
        }

        if (routeResult.found) {
            totalDistance = routeResult.getTotalDistance();
            routePoints = routeResult.getPoints();
            if (routePoints == null) {
                return;
            }
            // onStart fires once per route; a failed plan clears routeReady, so the next success
            // fires it again.
            if (routeReady == false) {
                if (listener != null) {
                    listener.onStart();
                }
                routeReady = true;
            }

            if (listener != null) {
                listener.onStatusChanged(totalDistance);
            }
            buildSteps(this.routePoints, false);
            if (router.hasValidPosition()) {
                // pick the nearest step on the current floor
                double nearestDistance = Double.MAX_VALUE;
                int nearestIndex = 0;
                int index = 0;
                Iterator steps = routeSteps.iterator();
                for (; steps.hasNext(); ) {

                    RouteStep step = (RouteStep) steps.next();
                    double distance = Double.MAX_VALUE;
                    // Only steps whose label matches the router's direction text are measured; the
                    // others carry the running minimum forward. With measured distances 30, 12 and
                    // 50 the nearest index is 1, and it stays 0 when no step matches.
                    if (router.getDirectionText().equals(step.label)) {
                        distance = router.computeDistance(
                                router.getCurrentLatitude(),
                                router.getCurrentLongitude(), step.x, step.y);
                        if (distance < nearestDistance) {
                            nearestIndex = index;
                        } else {
                            distance = nearestDistance;
                        }
                    } else {
                        distance = nearestDistance;
                    }

                    nearestDistance = distance;
                    index += 1;
                }

                if (listener != null) {
                    listener.onPathUpdated(routeSteps, nearestIndex);
                }

                // Sums leg lengths from the first route point up to the first point at the nearest
                // step's location and rounds the total, so legs of 5 and 7.4 give 12.
                if (routePoints.size() >= 2) {
                    remainingDistance = 0;
                    double value = 0;
                    int legIndex = 0;
                    Iterator iterator = routePoints.iterator();
                    for (; iterator.hasNext(); ) {
                        MapPoint point = (MapPoint) iterator.next();
                        if (point.location == routeSteps.get(nearestIndex).location) {
                            break;
                        }
                        value += router.computeDistance(point.x, point.y,
                                ((MapPoint) routePoints.get(legIndex + 1)).x,
                                ((MapPoint) routePoints.get(legIndex + 1)).y);
                        legIndex += 1;
                    }
                    remainingDistance = Math.round((float) value);
                } else {
                    remainingDistance = 0;
                }

                if (listener != null) {
                    listener
                            .onPositionUpdated(remainingDistance,
                                    routeSteps.get(nearestIndex).type);
                }
            } else {
                if (listener != null) {
                    listener.onPathUpdated(routeSteps, -1);
                }
            }

            // When the route starts from the current position, only the end marker is placed.
            if (startNode == placeholder) {
                mapView.getMarkerManager().putMarker(endNode, endDrawable);
            } else {
                mapView.getMarkerManager().putMarker(startNode, startDrawable);
                mapView.getMarkerManager().putMarker(endNode, endDrawable);
            }

            // split the route into runs of points on the floor being browsed
            List curSegments = new ArrayList();
            curSegments.add(new ArrayList());
            lastSegments.clear();
            boolean gap = true;
            int segment = 0;
            Iterator iterator = routePoints.iterator();
            for (; iterator.hasNext(); ) {
                MapPoint point = (MapPoint) iterator.next();
                // Points outside latitude ±90 or longitude ±180, and unlabelled points, are
                // skipped without ending the current run.
                if (Math.abs(point.y) > 90 || Math.abs(point.x) > 180) {
                    continue;
                }
                if (mapView.getCurrentBrowseFloorName() == null || point.label == null) {
                    continue;
                }
                // Labels A, A, B, A with A browsed give [[p0, p1], [p3]]. A route that ends off
                // the floor leaves a trailing empty list, so A, B gives [[p0], []].
                if (point.label.equals(mapView.getCurrentBrowseFloorName())) {
                    ((List) curSegments.get(segment)).add(new GeoPoint(point.y,
                            point.x));
                    gap = false;
                    continue;
                } else {
                    if (gap == false) {
                        segment += 1;
                        curSegments.add(new ArrayList());
                        gap = true;
                    }
                }
            }

            boolean diff = false;
            if (curSegments.size() == lastSegments.size()) {
                int segmentIndex = 0;
                Iterator iter = curSegments.iterator();
                for (; iter.hasNext(); ) {
                    List seg1 = (List) iter.next();
                    if (seg1.size() != ((List) lastSegments.get(segmentIndex)).size()) {
                        segmentIndex += 1;
                        continue;
                    }
                    int pIndex = 0;
                    Iterator iter2 = seg1.iterator();
                    for (; iter2.hasNext(); ) {
                        GeoPoint gp = (GeoPoint) iter2.next();
                        if (gp.latitude != ((GeoPoint) ((List) lastSegments
                                .get(segmentIndex)).get(pIndex)).latitude
                                || gp.longitude != ((GeoPoint) ((List) lastSegments
                                .get(segmentIndex)).get(pIndex)).longitude) {
                            diff = true;
                            break;
                        }
                        pIndex += 1;
                    }
                    if (diff) {
                        break;
                    }
                    segmentIndex += 1;
                }
                if (diff == false) {
                    return;
                }
            }

            // Each segment gets a 5-density border line added ahead of the 2-density route line,
            // both sharing one LabelItem, so the border lies under the route when the list is
            // drawn in order.
            overlayList.getItems().clear();
            Iterator segmentIterator = curSegments.iterator();
            for (; segmentIterator.hasNext(); ) {
                List list = (List) segmentIterator.next();
                LabelItem lineItem = new LabelItem(list);
                lastSegments.add(list);
                PolylineOverlay overlay = new PolylineOverlay(new LabelItem(
                        null), routePaint, 30);
                PolylineOverlay borderOverlay = new PolylineOverlay(new LabelItem(
                        null), borderPaint, 30);
                overlay.setItem(lineItem);
                borderOverlay.setItem(lineItem);
                overlayList.getItems().add(borderOverlay);
                overlayList.getItems().add(overlay);
            }

            mapView.redraw();
            if (listener != null) {
                // new Handler() binds to the calling thread's looper, and the Refresher runs 200
                // ms later.
                new Handler().postDelayed(new Refresher(this), 200);
            }
        } else {
            routeReady = false;
            if (listener != null) {
                listener.onStop();
            }
        }
    }

    void setupRoutePaint() {
        // Opaque green, 2 density pixels wide, which is 6 px at density 3.
        routePaint.setColor(0xff85b038);
        routePaint.setStyle(Paint.Style.STROKE);
        routePaint.setAlpha(255);
        routePaint.setStrokeWidth(2 * DisplayScale.density);
        routePaint.setStrokeJoin(Paint.Join.ROUND);
        routePaint.setStrokeCap(Paint.Cap.ROUND);
        routePaint.setFilterBitmap(true);
    }

    public void setStyleMode(int mode) {
        if (styleMode != mode) {
            // The router's selection is cleared only when the mode actually changes.
            router.clearSelection();
        }
        styleMode = mode;
    }

    public void scheduleUpdate(long delay) {
        // Removing any pending message 0 first keeps at most one update queued, so a later call
        // postpones it.
        this.removeMessages(0);
        this.sendMessageDelayed(this.obtainMessage(0), delay);
    }

    void setupBorderPaint() {
        // The colour literal has no alpha byte, so the setAlpha(200) call afterwards gives the
        // border its opacity; 5 density pixels is 15 px at density 3.
        borderPaint.setColor(0x333333);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAlpha(200);
        borderPaint.setStrokeWidth(5 * DisplayScale.density);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setFilterBitmap(true);
    }

    /**
     * Clearing active makes the next queued message end the loop. Every overlay on the map view is
     * cleared, not just the route's.
     */
    public void reset() {
        active = false;
        routeReady = false;
        arrived = false;
        totalDistance = 0;
        endNode = null;
        startNode = null;
        routePoints = null;
        overlayList.getItems().clear();
        mapView.getOverlays().clear();
        mapView.getMarkerManager().clearMarkers();
        mapView.redraw();
    }

    public void handleMessage(Message msg) {

        // Returning here without rescheduling is what ends the loop.
        if (active == false) {
            return;
        }

        // A cleared context skips the update, but the 500 ms cycle continues.
        if (contextRef.get() != null) {
            updateRoute();
        }
        scheduleUpdate(500);
    }
}
