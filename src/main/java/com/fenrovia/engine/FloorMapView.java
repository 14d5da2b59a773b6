/*
 * Shows one floor at a time, either as a vector map loaded from a page file plus a render.xml
 * beside it, or as a down-sampled JPG image. On top it draws a locator marker with an accuracy
 * circle, pin markers, a goal marker and a feed path. The positioning engine is attached through
 * setSAILSEngine, after which selectFloor, taps and long presses query it for page types, files
 * and map features. The mode field is a bitmask shared with LocatorHandler, which reads the
 * center-lock, rotate and auto-floor bits on every tick; user pans and rotations clear bits unless
 * MODE_LOCKED is set.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.fenrovia.engine.geo.model.GeoPoint;
import com.fenrovia.engine.geo.model.Viewport;
import com.fenrovia.engine.overlay.CircleOverlay;
import com.fenrovia.engine.overlay.DisplayScale;
import com.fenrovia.engine.overlay.IconOverlay;
import com.fenrovia.engine.overlay.JpgOverlay;
import com.fenrovia.engine.overlay.LabelItem;
import com.fenrovia.engine.overlay.MarkerItem;
import com.fenrovia.engine.overlay.OverlayList;
import com.fenrovia.engine.overlay.PolylineOverlay;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map view widget for displaying floor plans with vector and JPG map support,
 * a locator marker, pin markers and a feed path overlay.
 */
public class FloorMapView extends MapView implements Serializable {

    /**
     * Locator image used once the engine reports ready; LocatorHandler switches between this and
     * locatorBitmap on each tick.
     */
    Bitmap locatorRotatedBitmap = null;
    private OverlayList goalOverlay = new OverlayList();
    private IconOverlay goalMarker;
    /**
     * Bitmask of the MODE_ constants below. Each constant is a separate bit, so they combine with
     * | and are tested with &.
     */
    int mode;
    public static int MODE_NONE = 0;
    public static int MODE_CENTER_LOCK = 1;
    public static int MODE_ROTATE = 2;
    public static int MODE_AUTO_FLOOR = 4;
    public static int MODE_LOCKED = 8;
    private boolean wasAutoRefresh = false;
    private boolean routingPending = false;
    private MarkerManager markerMgr = new MarkerManager(this);
    private NavigationController routingManager = null;
    private OverlayManager pinMarkerManager = new OverlayManager(this);
    MapManager engine = null;
    private PolylineOverlay feedPath;
    MarkerItem locatorMarker = new MarkerItem(new GeoPoint(0, 0), null);
    Bitmap locatorBitmap = null;
    OverlayList locatorOverlay = new OverlayList();
    private LocatorHandler locatorHandler;
    private OverlayList pathOverlay = new OverlayList();
    private Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public JpgOverlay floorImage = new JpgOverlay(null);
    ModeChangeListener modeListener = null;
    RegionClickListener regionClickListener = null;
    RegionLongClickListener regionLongClickListener = null;
    NothingClickListener nothingClickListener = null;
    FloorChangeListener floorListener = null;
    MapClickListener mapClickListener = null;
    /**
     * Name of the floor on screen. The empty string means no floor has been selected yet, which
     * getCurrentBrowseFloorName reports as null.
     */
    String browseFloor = "";
    private int floorLimit = Integer.MAX_VALUE;
    private List pendingOverlays = new ArrayList();
    private Paint locatorPaint;
    /**
     * Accuracy circle drawn with locatorPaint, so restyling that paint changes the circle. Its
     * center and radius are set by LocatorHandler.
     */
    CircleOverlay locatorCircle;
    /**
     * While true, selectFloor treats the next floor as a JPG page whatever the engine's page type
     * is, and the JPG branch clears it again.
     */
    private boolean jpgMode = false;
    FeedPathCallback feedPathCallback = null;
    final Context context;


    public FloorMapView(Context context) {
        this(context, null);
    }

    public FloorMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.locatorHandler = new LocatorHandler(this);
        this.context = context;
        // The path overlay goes into the static overlay list, while the locator and goal overlays
        // go into the dynamic list, which LocatorHandler adds to and removes from as floors
        // change.
        getOverlays().add(this.pathOverlay);
        getDynamicOverlays().add(this.locatorOverlay);
        getDynamicOverlays().add(this.goalOverlay);
        this.setJPGOverlay(this.floorImage);
        this.floorImage.mapView = this;
        this.locatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.locatorPaint.setStyle(Paint.Style.FILL);
        this.locatorPaint.setColor(Color.rgb(53, 179, 229));
        this.locatorPaint.setAlpha(40);
        this.locatorPaint.setStrokeWidth(5.0F);
        this.locatorPaint.setStrokeJoin(Paint.Join.ROUND);
        // Starts with radius 0 at (0,0), so nothing visible is drawn until LocatorHandler places
        // it.
        this.locatorCircle = new CircleOverlay(new GeoPoint(0.0D, 0.0D), 0.0F, this.locatorPaint, null);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request, using
     * the sizes from a bounds-only decode. Example: a 1500 x 2000 image with reqWidth 384 and
     * reqHeight 512 gives halves 750 and 1000; 1000/1 > 512 and 750/1 > 384, so the size becomes
     * 2, then 1000/2 = 500 is not above 512 and 2 is returned. Images already within the request
     * return 1.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            for (int halfWidth = width / 2; halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth; inSampleSize *= 2) {
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes at full size. A failure to close the stream is ignored and does not affect the
     * returned bitmap.
     */
    private Bitmap loadRawBitmap(Context context, int resourceId) {
        InputStream stream = context.getResources().openRawResource(resourceId);
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, this.sampleOptions(1));
        try {
            stream.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Converts dp to pixels with rounding and returns a square bitmap, so a non-square source is
     * stretched. Example: 24 dp at density 2.0 gives (int)(48 + 0.5) = 48 px. Without resources
     * the density stays 1.
     */
    private Bitmap scaleBitmap(Bitmap source, int sizeDp) {
        float density = 1.0F;
        if (this.getResources() != null) {
            density = this.getResources().getDisplayMetrics().density;
        }
        int px = (int) ((float) sizeDp * density + 0.5F);
        return Bitmap.createScaledBitmap(source, px, px, false);
    }

    /**
     * Works in two passes. The first only reads the dimensions into options, so the sample size is
     * chosen before any pixels are allocated; the second decodes with that size.
     */
    static Bitmap decodeSampledBitmap(File imageFile, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getPath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imageFile.getPath(), options);
    }

    private BitmapFactory.Options sampleOptions(int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return options;
    }

    @Override
    protected void onMapShifted(int centerX, int centerY) {
        super.onMapShifted(centerX, centerY);
        // A user pan drops center lock and rotation unless MODE_LOCKED is set, and the listener is
        // told even if those bits were already clear. Example: mode 7 becomes 4, keeping only
        // auto-floor.
        if ((this.mode & MODE_LOCKED) != MODE_LOCKED) {
            this.mode &= ~MODE_CENTER_LOCK;
            this.mode &= ~MODE_ROTATE;
            if (this.modeListener != null) {
                this.modeListener.onModeChanged(this.mode);
            }
        }
    }

    /**
     * A resource id of 0 keeps the current bitmap for that state, and a null paint keeps the
     * current style. Afterwards the marker is shown and locator updates start.
     */
    public void setLocatorMarkers(int normalResId, int rotatedResId, Paint paint, int sizeDp) {
        if (normalResId != 0) {
            this.locatorBitmap = scaleBitmap(this.loadRawBitmap(this.context, normalResId), sizeDp);
        }
        if (rotatedResId != 0) {
            this.locatorRotatedBitmap = scaleBitmap(this.loadRawBitmap(this.context, rotatedResId), sizeDp);
        }
        if (paint != null) {
            // Copied into the paint the locator circle was built with.
            this.locatorPaint.set(paint);
        }
        this.setLocatorMarkerVisible(true);
    }

    @Override
    public void zoomToFit(List regions) {
        super.zoomToFit(regions);
    }

    public boolean isCenterLocked() {
        return (this.mode & MODE_CENTER_LOCK) != 0;
    }

    /**
     * Returns false when there is no engine, the page type is VOID, or the vector or JPG files are
     * missing. Returns true once the floor is loaded and onFloorLoaded has fired.
     */
    public boolean selectFloor(String floorName) {
        if (this.engine == null) {
            return false;
        }

        MapSourceType pageType = this.jpgMode ? MapSourceType.JPG : this.engine.getPageType(floorName);
        if (pageType == MapSourceType.VOID) {
            return false;
        }

        // Running animations are cancelled only when the floor actually changes.
        if (!this.browseFloor.equals(floorName)) {
            this.cancelAnimation();
        }

        // onFloorSelected receives the floor being left, before browseFloor is overwritten. It is
        // skipped on the first selection, while browseFloor is still empty.
        if (this.floorListener != null && !this.browseFloor.equals("")) {
            this.floorListener.onFloorSelected(this.browseFloor);
        }

        this.browseFloor = floorName;
        // The managers refresh after browseFloor is set, so they work from the new floor.
        this.markerMgr.refreshOverlay();
        this.pinMarkerManager.refreshOverlay();

        // When the engine's floor text matches the chosen floor, the locator overlay is restored.
        // On any other floor center lock is turned off, since LocatorHandler only moves the map
        // while the two match.
        if (this.engine.getDirectionText().equals(this.browseFloor)) {
            if (!this.getDynamicOverlays().contains(this.locatorOverlay)) {
                this.getDynamicOverlays().add(this.locatorOverlay);
            }
        } else {
            this.setCenterLock(false);
        }

        // The old map is cleared before the new files are checked, so a false return below leaves
        // the view empty.
        this.clearMap();
        this.setJPGOverlay(null);
        this.redraw();

        if (pageType == MapSourceType.Vector) {
            File pagesDir = this.engine.getPageFile(floorName);
            if (pagesDir == null) {
                return false;
            }
            // render.xml must sit in the parent directory of the page file.
            File renderFile = new File(pagesDir.getParentFile(), "render.xml");
            if (!renderFile.exists()) {
                return false;
            }
            this.loadMap(pagesDir, renderFile);
            this.setJPGOverlay(null);
            if (this.floorListener != null) {
                this.floorListener.onFloorLoaded(this.browseFloor);
            }
            return true;
        } else if (pageType == MapSourceType.JPG) {
            // Clears the forced-JPG flag, so only the selection that follows setting it is
            // affected.
            this.jpgMode = false;
            File jpgFile = this.engine.getPageImage(floorName);
            if (jpgFile == null) {
                return false;
            }

            // The previous floor image is recycled before the next one is decoded.
            if (this.floorImage.hasBitmap()) {
                this.floorImage.recycleBitmap();
            }

            // Decoded with reqWidth 384 and reqHeight 512, so large plans are sampled down by
            // powers of two.
            Bitmap bitmap = decodeSampledBitmap(jpgFile, 384, 512);
            this.floorImage.setBitmap(bitmap);
            this.setJPGOverlay(this.floorImage);
            this.getRidOfMapBoundary();
            // JPG floors allow zoom 14 to 22 and open at the image center at zoom 15, with
            // rotation reset to 0.
            this.getMapZoomControls().setMinZoom((byte) 14);
            this.getMapZoomControls().setMaxZoom((byte) 22);
            this.clearMap();
            this.rebuildOverlays();
            MapViewPosition viewPos = this.getMapViewPosition();
            Viewport viewport = new Viewport(this.floorImage.getCenter(), (byte) 15);
            viewPos.setMapPosition(viewport);
            this.setRotationAngle(0.0F);
            if (this.floorListener != null) {
                this.floorListener.onFloorLoaded(this.browseFloor);
            }
            return true;
        }
        return false;
    }

    @Override
    public void zoomToBoundary() {
        super.zoomToBoundary();
    }

    @Override
    protected void onTapScreenPoint(int x, int y) {
        // The map click listener gets the raw pixels first. A pin item is reported afterwards,
        // only when one lies under the point.
        if (this.mapClickListener != null) {
            this.mapClickListener.onMapClick(x, y);
        }
        if (this.getPinMarkerManager().tapListener != null) {
            RouteOverlayItem navOverlayItem = this.getPinMarkerManager().findItemAt(x, y);
            if (navOverlayItem != null) {
                this.getPinMarkerManager().tapListener.onItemTapped(navOverlayItem);
            }
        }
    }

    /**
     * The two arguments are the pixel coordinates of a single tap, used for hit testing.
     */
    @Override
    protected void onTapMapPoint(int x, int y) {
        if (this.engine != null) {
            // A pin is offered at the tap point before the region lookup runs.
            this.getPinMarkerManager().addItemAt(x, y, this.engine);
            if (this.regionClickListener != null || this.nothingClickListener != null) {
                List pageItems = this.engine.getPageItems(this.browseFloor);
                List overlappingRegions = new ArrayList();
                if (pageItems != null) {
                    // Screen pixels are turned into a map point, and containsPoint takes longitude
                    // before latitude.
                    GeoPoint geoPoint = this.getProjection().fromScreen(x, y);
                    for (MapFeature feature : (List<MapFeature>) pageItems) {
                        if (feature.containsPoint(geoPoint.longitude, geoPoint.latitude)) {
                            overlappingRegions.add(feature);
                        }
                    }

                    // Hits are sorted with PriorityComparator before delivery. The nothing
                    // listener fires only when page items exist and none of them contains the
                    // point; with no page items, neither listener is called.
                    if (overlappingRegions.size() > 0) {
                        Collections.sort(overlappingRegions, new PriorityComparator());
                        if (this.regionClickListener != null) {
                            this.regionClickListener.onRegionClicked(overlappingRegions);
                        }
                    } else if (this.nothingClickListener != null) {
                        this.nothingClickListener.onNothingClicked();
                    }
                }
            }
        }
    }

    @Override
    protected void onLongPress(int x, int y) {
        super.onLongPress(x, y);
        // Uses the same hit test as a tap, but only non-empty results are reported and there is no
        // nothing-hit callback.
        if (this.engine != null && this.regionLongClickListener != null) {
            List pageItems = this.engine.getPageItems(this.browseFloor);
            List overlappingRegions = new ArrayList();
            if (pageItems != null) {
                GeoPoint geoPoint = this.getProjection().fromScreen(x, y);
                for (MapFeature feature : (List<MapFeature>) pageItems) {
                    if (feature.containsPoint(geoPoint.longitude, geoPoint.latitude)) {
                        overlappingRegions.add(feature);
                    }
                }
                if (overlappingRegions.size() > 0) {
                    Collections.sort(overlappingRegions, new PriorityComparator());
                    this.regionLongClickListener.onRegionLongClicked(overlappingRegions);
                }
            }
        }
    }

    @Override
    public void redraw() {
        super.redraw();
    }

    @Override
    protected void onRotated() {
        // Unlike a pan, a user rotation clears only the rotate bit and keeps center lock.
        if ((this.mode & MODE_LOCKED) != MODE_LOCKED) {
            this.mode &= ~MODE_ROTATE;
            if (this.modeListener != null) {
                this.modeListener.onModeChanged(this.mode);
            }
        }
    }

    @Override
    public void zoomIn() {
        super.zoomIn();
    }

    @Override
    public void zoomOut() {
        super.zoomOut();
    }

    public String getCurrentBrowseFloorName() {
        return !this.browseFloor.equals("") ? this.browseFloor : null;
    }

    @Override
    public MapViewPosition getMapViewPosition() {
        return super.getMapViewPosition();
    }

    public MarkerManager getMarkerManager() {
        return this.markerMgr;
    }

    public int getMode() {
        return this.mode;
    }

    public OverlayManager getPinMarkerManager() {
        return this.pinMarkerManager;
    }

    @Override
    public float getRotationAngle() {
        return super.getRotationAngle();
    }

    public NavigationController getRoutingManager() {
        return this.routingManager;
    }

    /**
     * True only when an engine is attached and its floor text equals the browsed floor.
     */
    public boolean isCurrentFloorSelected() {
        return this.engine != null && this.engine.getDirectionText().equals(this.browseFloor);
    }

    public void refreshFloor() {
        this.clearMap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public boolean ensureBrowseFloor() {
        // Requires an attached engine. It switches to the engine's floor only when the view is on
        // another one.
        return this.browseFloor.equals(this.engine.getDirectionText()) ? true : this.selectFloor(this.engine.getDirectionText());
    }

    public void pauseLocation() {
        if (this.engine != null) {
            // Records whether the engine was tracking before its scans stop. routingPending is
            // reset next, so a value from an earlier pause does not linger.
            this.wasAutoRefresh = this.engine.isTracking();
            this.engine.stopScanning();
        }
        this.routingPending = false;
        if (this.routingManager != null && this.routingManager.active) {
            this.routingPending = true;
            this.routingManager.active = false;
        }
    }

    void startLocatorUpdates() {
        this.locatorHandler.start();
    }

    void stopLocatorUpdates() {
        this.locatorHandler.stop();
    }

    @Override
    public void setAnimatingToRotationAngle(float targetAngle) {
        super.setAnimatingToRotationAngle(targetAngle);
    }

    @Override
    public void setAnimationMoveMapTo(GeoPoint target) {
        super.setAnimationMoveMapTo(target);
    }

    @Override
    public void setAnimationToZoom(byte zoomLevel) {
        super.setAnimationToZoom(zoomLevel);
    }

    /**
     * Only false has an effect, removing the engine's ready listener. An engine must already be
     * attached.
     */
    public void setAutoRefreshLocation(boolean autoRefresh) {
        if (!autoRefresh) {
            this.engine.setReadyListener((ReadyListener) null);
        }
    }

    /**
     * Unlike setMode, this notifies the listener even when the bit was already in the requested
     * state.
     */
    public void setCenterLock(boolean lock) {
        if (lock) {
            this.mode |= MODE_CENTER_LOCK;
            if (this.modeListener != null) {
                this.modeListener.onModeChanged(this.mode);
            }
        } else {
            this.mode &= ~MODE_CENTER_LOCK;
            if (this.modeListener != null) {
                this.modeListener.onModeChanged(this.mode);
            }
        }
    }

    /**
     * Besides storing the callback, this builds the feed path polyline in semi-transparent red and
     * makes it the only item of the path overlay; setPathVisible works on this polyline.
     */
    public void setFeedPathListCallBack(FeedPathCallback callback) {
        this.feedPathCallback = callback;
        this.pathPaint.setStyle(Paint.Style.STROKE);
        this.pathPaint.setColor(Color.RED);
        this.pathPaint.setAlpha(100);
        this.pathPaint.setStrokeWidth(5.0F);
        this.pathPaint.setStrokeJoin(Paint.Join.ROUND);
        this.feedPath = new PolylineOverlay(new LabelItem(null), this.pathPaint);
        this.pathOverlay.getItems().clear();
        this.pathOverlay.getItems().add(this.feedPath);
    }

    /**
     * Adds at most one copy of the goal marker, and only when one exists.
     */
    void setGoalMarkerVisible(boolean visible) {
        if (!visible) {
            if (this.goalOverlay.getItems().indexOf(this.goalMarker) >= 0) {
                this.goalOverlay.getItems().remove(this.goalMarker);
            }
        } else if (this.goalMarker != null && this.goalOverlay.getItems().indexOf(this.goalMarker) < 0) {
            this.goalOverlay.getItems().add(this.goalMarker);
        }
    }

    /**
     * Hiding stops the update loop and removes the marker, and the circle along with it when the
     * marker was present. Showing re-adds the locator overlay if a floor change removed it, then
     * adds the circle and marker once with no image and zero radius so no old position shows.
     * Updates restart after that.
     */
    public void setLocatorMarkerVisible(boolean visible) {
        if (!visible) {
            this.locatorHandler.stop();
            if (this.locatorOverlay.getItems().indexOf(this.locatorMarker) >= 0) {
                this.locatorOverlay.getItems().remove(this.locatorMarker);
                this.locatorOverlay.getItems().remove(this.locatorCircle);
            }
        } else {
            if (this.locatorMarker != null) {
                if (!this.getDynamicOverlays().contains(this.locatorOverlay)) {
                    this.getDynamicOverlays().add(this.locatorOverlay);
                }
                if (this.locatorOverlay.getItems().indexOf(this.locatorMarker) < 0) {
                    this.locatorMarker.setBitmap((Bitmap) null);
                    this.locatorCircle.setRadius(0.0F);
                    this.locatorOverlay.getItems().add(this.locatorCircle);
                    this.locatorOverlay.getItems().add(this.locatorMarker);
                }
            }
            this.locatorHandler.start();
        }
    }

    /**
     * Replaces the whole bitmask and notifies only on an actual change.
     */
    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            if (this.modeListener != null) {
                this.modeListener.onModeChanged(mode);
            }
        }
    }

    public void setOnClickNothingListener(NothingClickListener listener) {
        this.nothingClickListener = listener;
    }

    public void setOnFloorChangedListener(FloorChangeListener listener) {
        this.floorListener = listener;
    }

    public void setOnMapClickListener(MapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnModeChangedListener(ModeChangeListener listener) {
        this.modeListener = listener;
    }

    public void setOnRegionClickListener(RegionClickListener listener) {
        this.regionClickListener = listener;
    }

    public void setOnRegionLongClickListener(RegionLongClickListener listener) {
        this.regionLongClickListener = listener;
    }

    void setPathVisible(boolean visible) {
        if (!visible) {
            if (this.pathOverlay.getItems().indexOf(this.feedPath) >= 0) {
                this.pathOverlay.getItems().remove(this.feedPath);
            }
        } else if (this.pathOverlay.getItems().indexOf(this.feedPath) < 0) {
            this.pathOverlay.getItems().add(this.feedPath);
        }
    }

    @Override
    public void setRotationAngle(float angle) {
        super.setRotationAngle(angle);
    }

    /**
     * Registers this view as the engine's tracker only when none is set, and creates the routing
     * controller once. The screen density is stored in the static DisplayScale.density. Floor
     * selection and tap handling do nothing until this has run.
     */
    public void setSAILSEngine(MapManager sailsPositioningEngine) {
        this.engine = sailsPositioningEngine;
        if (this.engine.tracker == null) {
            this.engine.tracker = this;
        }
        if (this.routingManager == null) {
            this.routingManager = new NavigationController(this);
        }
        DisplayScale.density = this.getResources().getDisplayMetrics().density;
    }
}
