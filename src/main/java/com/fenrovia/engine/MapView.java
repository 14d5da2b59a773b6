/*
 * Shows an indoor-style vector map that loads features from a GeoJSON file or an OSM XML file,
 * with an optional XML render theme, and draws them through an overlay controller under a zoom
 * scale and a rotation. Loading fills shared sorted lists: render styles, features, OSM nodes and
 * a cache of icons. It also grows a bounding box that later bounds panning and picks the starting
 * zoom. The render theme has to be loaded before the map file, because each feature looks up its
 * style by name while it is parsed. An unknown style name gets a generated default style.
 * rebuildOverlays then turns the features visible at the current zoom level into shapes, labels
 * and icons in two overlay lists, and touch handling drives panning, pinch zoom, rotation, taps
 * and long presses.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.fenrovia.engine.geo.model.Viewport;
import com.fenrovia.engine.overlay.DisplayScale;
import com.fenrovia.engine.overlay.IconOverlay;
import com.fenrovia.engine.overlay.JpgOverlay;
import com.fenrovia.engine.overlay.LabelItem;
import com.fenrovia.engine.overlay.Overlay;
import com.fenrovia.engine.overlay.OverlayList;
import com.fenrovia.engine.overlay.PathOverlay;
import com.fenrovia.engine.overlay.PolylineOverlay;
import com.fenrovia.engine.overlay.TextOverlay;
import com.fenrovia.engine.patterns.IconPatterns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each attach to a window starts the overlay controller, and each detach interrupts it. A reattach
 * builds a fresh controller, so code outside this view should not hold on to the controller it got
 * earlier.
 */
public class MapView extends ViewGroup {

    /**
     * Directory searched last for "<icon>.png" files in parseWay. It stays null when it was never
     * set, or when setOutsourcingPath was given a path that is not a directory.
     */
    private File outsourcingPath = null;
    /**
     * OSM nodes kept sorted by inserting each one at the position binarySearch reports, which
     * findNode relies on. parseOsm and parseRenderTheme both replace it with an empty list.
     */
    protected List nodes;
    /**
     * Null until the first coordinate of a load is parsed. Each GeoJSON point and each resolved
     * OSM nd reference widens it, and clampToBoundary and zoomToBoundary read it.
     */
    private com.fenrovia.engine.geo.model.BoundingBox boundingBox;
    /**
     * Built once in the constructor and drawn at textX, textY after the canvas scale has been
     * undone, so pinch zoom does not resize it.
     */
    private String footerText = "";
    private int textX;
    /**
     * Replaced in the constructor by half the footer text size in pixels.
     */
    private int textPadding = 10;
    private int textY;
    /**
     * Not final, because onAttachedToWindow replaces it after a detach.
     */
    private com.fenrovia.engine.overlay.OverlayController overlayController = null;
    private Paint paint;
    /**
     * tileLayer holds the region shapes and markerLayer holds the labels and icons. initOverlays
     * adds both to mapOverlays in that order.
     */
    OverlayList tileLayer = new OverlayList();
    OverlayList markerLayer = new OverlayList();
    /**
     * Alias of the tile layer's item list taken at construction. rebuildOverlays clears and
     * refills the tile layer through this alias.
     */
    List layerItems = tileLayer.getItems();
    /**
     * Stays null until setJPGOverlay receives a non-null item, and goes back to null when it
     * receives null.
     */
    private OverlayList jpgOverlay = null;
    private final MapViewPosition mapViewPosition;
    private final MapZoomControls zoomControls;
    /**
     * Wrapped with Collections.synchronizedList because the lists are shared outside the UI thread
     * through their getters. Iterating them still needs its own synchronisation.
     */
    private final List overlays;
    private final List mapOverlays;
    /**
     * Drawn on every onDraw after the controller's output, each one with the current bounding box,
     * zoom and rotation.
     */
    private final List dynamicOverlays;
    private final Projector projection;

    boolean rotationEnabled = true;
    boolean zoomEnabled = true;
    boolean animating = false;
    boolean fastZoomPending = false;
    /**
     * Net count of zoom steps requested while a zoom animation is running. zoomIn adds one,
     * zoomOut takes one away, and setAnimationToZoom counts these pending steps in its target.
     */
    int zoomOffset = 0;

    /**
     * Tap and long-press detection keep these positions in the view-centred map units returned by
     * screenToMap, not in raw pixels.
     */
    private int[] downPosition = new int[2];
    private long downTime;
    private long lastTapTime;
    private int[] lastTapPosition = new int[2];
    int tapCount;

    /**
     * Set when a finger lifts, so that the next two-finger move takes new reference values for
     * distance and angle instead of jumping.
     */
    private boolean pinchStart = false;
    private boolean multiTouch;
    private double previousPinchDistance;
    /**
     * Temporary canvas scale used during a pinch between whole zoom levels. It goes back to 1
     * whenever the zoom level changes or a pinch ends without changing it.
     */
    public float scaleFactor = 1;
    /**
     * Rotation in degrees. Gestures add to it without wrapping, while setRotationAngle and
     * getRotationAngle normalise it.
     */
    float rotation = 0;
    private boolean rotating;
    private double previousAngle;

    private int lastX;
    private int lastY;

    private Style defaultStyle;
    /**
     * Kept sorted by inserting at binarySearch positions. addFeature drops any feature that
     * compares equal to one already in the list.
     */
    public List features = new ArrayList();
    /**
     * Looked up by binarySearch with a probe Style that holds only a name. Every insertion goes to
     * the reported position so the lookup keeps working.
     */
    public List renderStyles = new ArrayList();

    /**
     * Cache of icons keyed by lower-cased name and kept sorted the same way, so several features
     * that use the same icon share one Drawable.
     */
    private List icons = new ArrayList();

    /**
     * Called back on gesture rotation, on setRotationAngle, and after a map load when the rotation
     * is not zero.
     */
    AnimationCallback changeCallback = null;
    boolean detached = false;
    ZoomAnimator zoomAnimator = new ZoomAnimator(this);
    private MoveAnimator moveAnimator = new MoveAnimator(this);
    RotationAnimator rotateAnimator = new RotationAnimator(this);

    /**
     * Converts the footer text size and padding from dp to pixels, sets up the view's helpers and
     * the default style, then adds the two overlay layers.
     */
    public MapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Converts 12 dp to whole pixels with rounding. At density 2, 12 * 2 + 0.5 = 24.5
        // truncates to 24 px, so textPadding becomes 12.
        int textSize = (int) (12 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        this.textPadding = textSize/2;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setTextSize(textSize);
        this.paint.setColor(Color.rgb(128, 128, 128));
        this.paint.setAlpha(255);
        this.paint.setStrokeWidth(1);
        // The footer text is decoded from two character tables
        for(int i = 0; i < ZoneMapView.emptyCharsB.length; i++)
            footerText += String.valueOf((char)(ZoneMapView.emptyCharsB[i] - ZoneMapView.emptyCharsA[i]));

        // Keeps focus away from child views such as the zoom controls.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // A ViewGroup skips onDraw by default. Clearing this flag makes the map and footer drawing
        // in onDraw run.
        setWillNotDraw(false);

        mapViewPosition = new MapViewPosition(this);
        zoomControls = new MapZoomControls(context, this);
        overlays = Collections.synchronizedList(new ArrayList());
        mapOverlays = Collections.synchronizedList(new ArrayList());
        dynamicOverlays = Collections.synchronizedList(new ArrayList());
        projection = new ViewProjection(this);
        this.overlayController = new com.fenrovia.engine.overlay.OverlayController(this);

        // The default style is added while renderStyles is still empty, so appending it without a
        // binary search keeps the list sorted.
        addDefaultStyle();
        initOverlays();
    }

    /**
     * Scales to a 24 dp square and ignores the aspect ratio, without filtering. The cast throws
     * ClassCastException for any Drawable that is not a BitmapDrawable.
     */
    Drawable scaleIconDefault(Drawable drawable) {
        int size = (int) (24 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        Bitmap bitmap = Bitmap.createScaledBitmap((((BitmapDrawable) drawable).getBitmap()), size, size, false);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Same as scaleIconDefault with a caller-chosen size. For example, 32 dp at density 1.5 gives
     * 48.5, which truncates to 48 px on each side.
     */
    Drawable scaleIcon(Drawable drawable, int sizeDP) {
        int size = (int) (sizeDP * getContext().getResources().getDisplayMetrics().density + 0.5f);
        Bitmap bitmap = Bitmap.createScaledBitmap((((BitmapDrawable) drawable).getBitmap()), size, size, false);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Looks up a node by id with a probe OsmNode whose coordinates are zero. The result is null
     * when no OSM file has been parsed or the id is absent.
     */
    private OsmNode findNode(int id) {
        OsmNode returnValue = null;
        if(this.nodes == null) {
            return returnValue;
        } else {
            int index = Collections.binarySearch(this.nodes, new OsmNode(id, 0.0D, 0.0D));
            if(index >= 0) {
                returnValue = (OsmNode)this.nodes.get(index);
            }

            return returnValue;
        }
    }

    /**
     * Builds a Feature from one GeoJSON feature object: it copies known properties, collects
     * LineString points while growing boundingBox, then attaches a cached or newly loaded icon and
     * a style found by name.
     */
    private Feature parseGeoJsonFeature(JSONObject object) throws JSONException {
        Feature feature = new Feature();
        String tempIcon = null;
        List nodes = new ArrayList();
        feature.title = "";
        String style = "default";
        JSONObject properties = object.getJSONObject("properties");
        if(properties != null) {
            // isNull is true for a missing key as well as for an explicit JSON null, so both leave
            // the field at its default.
            if(!properties.isNull("label")) {
                feature.title = properties.getString("label");
            }

            if(!properties.isNull("chinese_t")) {
                feature.chineseT = properties.getString("chinese_t");
            }

            if(!properties.isNull("chinese_s")) {
                feature.chineseS = properties.getString("chinese_s");
            }

            if(!properties.isNull("english")) {
                feature.english = properties.getString("english");
            }

            if(!properties.isNull("japanese")) {
                feature.japanese = properties.getString("japanese");
            }

            if(!properties.isNull("type")) {
                feature.type = properties.getString("type");
            }

            if(!properties.isNull("subtype")) {
                feature.subtype = properties.getString("subtype");
            }

            if(!properties.isNull("icon_sails")) {
                tempIcon = properties.getString("icon_sails");
            }

            if(!properties.isNull("stack")) {
                // The number is read as a string and then parsed, so values such as "3" and 3 are
                // both accepted.
                feature.priority = Integer.parseInt(properties.getString("stack"));
            }

            if(!properties.isNull("level")) {
                // The level is narrowed to a byte, so values outside -128..127 wrap. For example,
                // 300 becomes 44.
                feature.kind = (byte)Integer.parseInt(properties.getString("level"));
            }

            if(!properties.isNull("show_label")) {
                feature.showLabel = Boolean.parseBoolean(properties.getString("show_label"));
            }

            if(!properties.isNull("show_region")) {
                feature.showRegion = Boolean.parseBoolean(properties.getString("show_region"));
            }

            if(!properties.isNull("navi")) {
                feature.navi = Boolean.parseBoolean(properties.getString("navi"));
            }

            if(!properties.isNull("errordistance")) {
                feature.errorDistance = Double.parseDouble(properties.getString("errordistance"));
            }

            if(!properties.isNull("trilateration")) {
                feature.trilateration = Boolean.parseBoolean(properties.getString("trilateration"));
            }

            if(!properties.isNull("render")) {
                style = properties.getString("render");
            }

            if(!properties.isNull("goto")) {
                // All whitespace is removed before splitting on commas, so "1, 2,3" yields the ids
                // 1, 2 and 3.
                String gotos = properties.getString("goto");
                gotos = gotos.replaceAll("\\s","");
                String[] list = gotos.split(",");
                for(String item : list) {
                    item = item.replace(" ", "");
                    feature.gotoIds.add(Integer.parseInt(item));
                }
            }
        }

        JSONObject geometry = object.getJSONObject("geometry");
        if(geometry != null) {
            // Only LineString geometry adds points. Any other geometry type gives a feature with
            // no points.
            if(geometry.get("type") != null && geometry.getString("type").equals("LineString")) {
                JSONArray coordinates = geometry.getJSONArray("coordinates");
                if(coordinates != null) {
                    for(int i = 0; i < coordinates.length(); ++i) {
                        JSONArray point = coordinates.getJSONArray(i);
                        // Coordinates are read in GeoJSON order, longitude first. A point with a
                        // third value, such as altitude, is skipped.
                        if(point != null && point.length() == 2) {
                            double minLat;
                            double maxLat;
                            double mapbox_lon = point.getDouble(0);
                            double mapbox_lat = point.getDouble(1);
                            // The first point of a load gives a box of zero size. After that, each
                            // side moves out only when a point lies beyond it.
                            if(this.boundingBox != null) {
                                minLat = this.boundingBox.minLatitude;
                                maxLat = this.boundingBox.maxLatitude;
                                double minLon = this.boundingBox.minLongitude;
                                double maxLon = this.boundingBox.maxLongitude;
                                if(mapbox_lat < this.boundingBox.minLatitude) {
                                    minLat = mapbox_lat;
                                }

                                if(mapbox_lat > this.boundingBox.maxLatitude) {
                                    maxLat = mapbox_lat;
                                }

                                if(mapbox_lon < this.boundingBox.minLongitude) {
                                    minLon = mapbox_lon;
                                }

                                if(mapbox_lon > this.boundingBox.maxLongitude) {
                                    maxLon = mapbox_lon;
                                }

                                this.boundingBox = new com.fenrovia.engine.geo.model.BoundingBox(minLat, minLon, maxLat, maxLon);
                            } else {
                                this.boundingBox = new com.fenrovia.engine.geo.model.BoundingBox(mapbox_lat, mapbox_lon, mapbox_lat, mapbox_lon);
                            }

                            // GeoPoint takes latitude first, which is the reverse of the file
                            // order.
                            nodes.add(new com.fenrovia.engine.geo.model.GeoPoint(mapbox_lat, mapbox_lon));
                        }
                    }
                }
            }
        }

        if(tempIcon != null) {
            // The probe NamedDrawable has no drawable and only carries the lower-cased name the
            // cache is sorted by.
            int iconIndex = Collections.binarySearch(this.icons, new NamedDrawable(this, tempIcon.toLowerCase(), null));
            if(iconIndex >= 0) {
                feature.icon = ((NamedDrawable)this.icons.get(iconIndex)).getDrawable();
            } else {
                IconPatterns.class.getClassLoader();
                // Looks for the PNG next to the IconPatterns class. When it is missing, nothing is
                // cached and the feature gets no icon, so a later feature with the same name tries
                // again.
                InputStream iconStream = IconPatterns.class.getResourceAsStream(tempIcon.toLowerCase() + ".png");
                if(iconStream != null) {
                    Drawable drawable = Drawable.createFromStream(iconStream, (String) null);
                    try {
                        iconStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    NamedDrawable namedIcon = new NamedDrawable(this, tempIcon.toLowerCase(), drawable);
                    // A failed binarySearch returns -(insertion point) - 1, so -iconIndex - 1 puts
                    // the new icon where the list stays sorted.
                    this.icons.add(-iconIndex - 1, namedIcon);
                    feature.icon = namedIcon.getDrawable();
                }
            }
        }

        Style renderStyle = new Style();
        renderStyle.name = style;
        // A style name not found in renderStyles gets a generated default style under that name.
        // The new style is cached, so later features with the same name share the same Paint
        // objects.
        int index = Collections.binarySearch(this.renderStyles, renderStyle);
        if(index < 0) {
            renderStyle = this.createRenderStyle(style);
            this.renderStyles.add(-index - 1, renderStyle);
        } else {
            renderStyle = (Style)this.renderStyles.get(index);
        }

        feature.setStyle(renderStyle);
        feature.setPoints(nodes);
        return feature;
    }

    /**
     * Builds the fallback style: a translucent blue fill and a green stroke, both with alpha 20 of
     * 255, and 14 dp centred dark-grey text with a 5 px white outline used as the shadow paint.
     */
    private Style createRenderStyle(String name) {
        Paint fillpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillpaint.setStyle(Paint.Style.FILL);
        fillpaint.setColor(Color.BLUE);
        // setAlpha after setColor replaces the alpha of the colour constant.
        fillpaint.setAlpha(20);
        fillpaint.setStrokeWidth(5);
        fillpaint.setStrokeJoin(Paint.Join.ROUND);
        Paint strokepaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokepaint.setStyle(Paint.Style.STROKE);
        strokepaint.setColor(Color.GREEN);
        strokepaint.setAlpha(20);
        strokepaint.setStrokeWidth(5);
        strokepaint.setStrokeJoin(Paint.Join.ROUND);
        int textSizeDefault = (int) (14 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        Paint textpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textpaint.setColor(Color.DKGRAY);
        textpaint.setStyle(Paint.Style.FILL);
        textpaint.setTextSize(textSizeDefault);
        textpaint.setTextAlign(Paint.Align.CENTER);
        textpaint.setAlpha(255);
        textpaint.setStrokeWidth(1);
        Paint outstrokepaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outstrokepaint.setColor(Color.WHITE);
        outstrokepaint.setTextSize(textSizeDefault);
        outstrokepaint.setTextAlign(Paint.Align.CENTER);
        outstrokepaint.setStyle(Paint.Style.STROKE);
        outstrokepaint.setAlpha(255);
        outstrokepaint.setStrokeWidth(5);
        outstrokepaint.setStrokeJoin(Paint.Join.ROUND);
        Style createdStyle = new Style();
        createdStyle.strokePaint = strokepaint;
        createdStyle.fillPaint = fillpaint;
        createdStyle.textPaint = textpaint;
        createdStyle.shadowPaint = outstrokepaint;
        createdStyle.name = name;
        return createdStyle;
    }

    /**
     * Only the constructor calls this. After loadMap or clearMap empty renderStyles, "default" is
     * recreated on demand through createRenderStyle when a feature asks for it.
     */
    private void addDefaultStyle() {
        defaultStyle = createRenderStyle("default");
        this.renderStyles.add(defaultStyle);
    }

    /**
     * Inserts at the sorted position. A feature that compares equal to one already stored is
     * dropped, and the first one wins.
     */
    private void addFeature(Feature feature) {
        int index = Collections.binarySearch(features, feature);
        if(index < 0) {
            features.add(-index - 1, feature);
        }
    }

    /**
     * Parses a render theme from the stream into renderStyles. XML and IO errors are logged and
     * stop parsing, but styles added before the error stay, and the stream is closed in every
     * case.
     */
    private void loadRenderTheme(InputStream sourceStream) {
        InputStreamReader input = new InputStreamReader(sourceStream);
        XmlPullParser inputParser = Xml.newPullParser();

        try {
            inputParser.setInput(input);
            // Moves the parser to the root start tag, which parseRenderTheme requires to be
            // "rendertheme".
            inputParser.nextTag();
            parseRenderTheme(inputParser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.d("XML","XML file read error!");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                sourceStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and adds each parsed feature. A read error returns with
     * no features. A JSON error stops at the failing feature and keeps those added before it.
     * Unlike loadOsm, this does not call zoomToBoundary.
     */
    private void loadGeoJson(InputStream sourceStream) {
        // Reset so that the box covers only this file's points.
        this.boundingBox = null;
        byte[] buffer = null;
        String json;
        try {
            int size = sourceStream.available();
            buffer = new byte[size];
            sourceStream.read(buffer);
            sourceStream.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            JSONObject reader = new JSONObject(json);
            // getJSONArray throws when the key is absent, and the catch below then skips the whole
            // file.
            JSONArray features = reader.getJSONArray("features");
            if(features != null) {
                for(int i = 0; i < features.length(); ++i) {
                    JSONObject feature = features.getJSONObject(i);
                    this.addFeature(this.parseGeoJsonFeature(feature));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the osm root element. Nodes go into the sorted node list and ways become features,
     * while every other element is skipped. A way can resolve only nodes parsed before it, because
     * findNode searches the list as it stands at that moment.
     */
    private List parseOsm(XmlPullParser inputParser) throws IOException, XmlPullParserException {
        this.nodes = new ArrayList();
        inputParser.require(XmlPullParser.START_TAG, "", "osm");

        // Every child element is consumed or skipped,
        // so the loop stops at the end tag of the osm element.
        while(inputParser.next() != XmlPullParser.END_TAG) {
            if(inputParser.getEventType() == XmlPullParser.START_TAG) {
                String name = inputParser.getName();
                OsmNode node;
                int index;
                if(name.equals("node")) {
                    node = this.parseNode(inputParser);
                    if(node != null) {
                        // A node whose id is already present is ignored, so the first occurrence
                        // keeps its coordinates.
                        index = Collections.binarySearch(this.nodes, node);
                        if(index < 0) {
                            this.nodes.add(-index - 1, node);
                        }
                    }
                } else if(name.equals("way")) {
                    this.addFeature(this.parseWay(inputParser));
                } else {
                    this.skipElement(inputParser);
                }
            }
        }

        return this.nodes;
    }

    /**
     * Parses an OSM XML stream and then frames the map on the collected bounding box. A parse
     * error returns before framing, but the finally block still closes the stream.
     */
    private void loadOsm(InputStream sourceStream) {
        this.boundingBox = null;
        InputStreamReader input = new InputStreamReader(sourceStream);
        XmlPullParser inputParser = Xml.newPullParser();

        try {
            inputParser.setInput(input);
            inputParser.nextTag();
            this.parseOsm(inputParser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                sourceStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // zoomToBoundary does nothing while the view has no size, so loading before layout leaves
        // the position unchanged.
        this.zoomToBoundary();
    }

    /**
     * Reads render elements under the rendertheme root into renderStyles. A style that compares
     * equal to one already present is not added, so the first definition wins. The node list is
     * also reset to empty.
     */
    private void parseRenderTheme(XmlPullParser inputParser) throws IOException, XmlPullParserException {
        this.nodes = new ArrayList();
        inputParser.require(XmlPullParser.START_TAG, "", "rendertheme");

        while(inputParser.next() != XmlPullParser.END_TAG) {
            if(inputParser.getEventType() == XmlPullParser.START_TAG) {
                String name = inputParser.getName();
                if(name.equals("render")) {
                    Style style = this.parseRenderElement(inputParser);
                    int index = Collections.binarySearch(this.renderStyles, style);
                    if(index < 0) {
                        this.renderStyles.add(-index - 1, style);
                    }
                } else {
                    this.skipElement(inputParser);
                }
            }
        }

    }

    /**
     * Builds a Feature from one OSM way. Tag children set properties, and nd children add the
     * positions of known nodes while growing boundingBox. The icon is then resolved through the
     * cache, a class resource, an app drawable or the outsourcing directory, in that order, and a
     * style is attached by name.
     */
    private Feature parseWay(XmlPullParser inputParser) throws IOException, XmlPullParserException {
        Feature newFeature = new Feature();
        String newTag = null;
        List newNodes = new ArrayList();
        newFeature.title = "";
        // Icon size in dp, used only by the app-drawable and outsourcing-directory fallbacks.
        int newSize = 40;
        String newStyle = "default";

        while(inputParser.next() != XmlPullParser.END_TAG) {
            if(inputParser.getEventType() == XmlPullParser.START_TAG) {
                String name = inputParser.getName();
                if(name.equals("tag")) {
                    // Tag attributes are read by position: the first is taken as the key, matched
                    // without regard to case, and the second as the value. A <tag k="label"
                    // v="Hall"/> therefore sets the title to "Hall", while an element with the
                    // attributes in the other order is read wrongly.
                    if(inputParser.getAttributeValue(0).equalsIgnoreCase("label")) {
                        newFeature.title = inputParser.getAttributeValue(1);
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("url")) {
                        newFeature.url = inputParser.getAttributeValue(1);
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("chinese_t")) {
                        newFeature.chineseT = inputParser.getAttributeValue(1);
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("chinese_s")) {
                        newFeature.chineseS = inputParser.getAttributeValue(1);
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("english")) {
                        newFeature.english = inputParser.getAttributeValue(1);
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("japanese")) {
                        newFeature.japanese = inputParser.getAttributeValue(1);
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("type")) {
                        newFeature.type = inputParser.getAttributeValue(1);
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("subtype")) {
                        newFeature.subtype = inputParser.getAttributeValue(1);
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("stack")) {
                        newFeature.priority = Integer.parseInt(inputParser.getAttributeValue(1));
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("level")) {
                        // Byte.parseByte accepts only -128..127 and throws NumberFormatException
                        // for anything else. This differs from the wrapping cast used for GeoJSON.
                        newFeature.kind = Byte.parseByte(inputParser.getAttributeValue(1));
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("show_label")) {
                        newFeature.showLabel = Boolean.parseBoolean(inputParser.getAttributeValue(1));
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("show_region")) {
                        newFeature.showRegion = Boolean.parseBoolean(inputParser.getAttributeValue(1));
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("navi")) {
                        newFeature.navi = Boolean.parseBoolean(inputParser.getAttributeValue(1));
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("errordistance")) {
                        newFeature.errorDistance = Double.parseDouble(inputParser.getAttributeValue(1));
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("trilateration")) {
                        newFeature.trilateration = Boolean.parseBoolean(inputParser.getAttributeValue(1));
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("render")) {
                        newStyle = inputParser.getAttributeValue(1);
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("icon_sails")) {
                        newTag = inputParser.getAttributeValue(1);
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("icon_center")) {
                        newFeature.iconCentered = Boolean.parseBoolean(inputParser.getAttributeValue(1));
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("icon_size")) {
                        newSize = Integer.parseInt(inputParser.getAttributeValue(1));
                    } else if (inputParser.getAttributeValue(0).equalsIgnoreCase("self")) {
                        newFeature.selfId = Integer.parseInt(inputParser.getAttributeValue(1));
                    } else if(inputParser.getAttributeValue(0).equalsIgnoreCase("goto")) {
                        String gotos = inputParser.getAttributeValue(1);
                        gotos = gotos.replaceAll("\\s","");
                        String[] list = gotos.split(",");
                        for(String item : list) {
                            newFeature.gotoIds.add(Integer.parseInt(item));
                        }
                    }

                    // Moves past the tag's end tag, so the tag element is expected to have no
                    // children.
                    inputParser.nextTag();
                } else if(name.equals("nd")) {
                    for(int d = 0; d < inputParser.getAttributeCount(); ++d) {
                        if(inputParser.getAttributeName(d).equals("ref")) {
                            // A ref naming an unknown node adds no point and is otherwise ignored.
                            OsmNode node = this.findNode(Integer.parseInt(inputParser.getAttributeValue(d)));
                            if(node != null) {
                                if(this.boundingBox != null) {
                                    double minLat = this.boundingBox.minLatitude;
                                    double maxLat = this.boundingBox.maxLatitude;
                                    double minLon = this.boundingBox.minLongitude;
                                    double maxLon = this.boundingBox.maxLongitude;
                                    // OsmNode keeps longitude in x and latitude in y,
                                    // matching its construction in parseNode.
                                    if(node.y < this.boundingBox.minLatitude) {
                                        minLat = node.y;
                                    }

                                    if(node.y > this.boundingBox.maxLatitude) {
                                        maxLat = node.y;
                                    }

                                    if(node.x < this.boundingBox.minLongitude) {
                                        minLon = node.x;
                                    }

                                    if(node.x > this.boundingBox.maxLongitude) {
                                        maxLon = node.x;
                                    }

                                    this.boundingBox = new com.fenrovia.engine.geo.model.BoundingBox(minLat, minLon, maxLat, maxLon);
                                } else {
                                    this.boundingBox = new com.fenrovia.engine.geo.model.BoundingBox(node.y, node.x, node.y, node.x);
                                }

                                // OsmNode keeps latitude in y, and GeoPoint takes latitude first.
                                newNodes.add(new com.fenrovia.engine.geo.model.GeoPoint(node.y, node.x));
                            }
                        }
                    }

                    inputParser.nextTag();
                } else {
                    this.skipElement(inputParser);
                }
            }
        }

        if(newTag != null) {
            int iconIndex = Collections.binarySearch(this.icons, new NamedDrawable(this, newTag.toLowerCase(), null));
            if(iconIndex >= 0) {
                newFeature.icon = ((NamedDrawable)this.icons.get(iconIndex)).getDrawable();
            } else {
                IconPatterns.class.getClassLoader();
                InputStream iconStream = IconPatterns.class.getResourceAsStream(newTag.toLowerCase() + ".png");
                if(iconStream != null) {
                    Drawable drawable = Drawable.createFromStream(iconStream, (String) null);
                    iconStream.close();
                    NamedDrawable namedIcon = new NamedDrawable(this, newTag.toLowerCase(), drawable);
                    this.icons.add(-iconIndex - 1, namedIcon);
                    newFeature.icon = namedIcon.getDrawable();
                    // An icon found as a class resource is always bottom-aligned, even when an
                    // icon_center tag said otherwise.
                    newFeature.iconCentered = false;
                } else {
                    // Fall back to an app drawable, then to a PNG in the outsourcing directory
                    int resourceId = this.getContext().getResources().getIdentifier("drawable/" + newTag, "drawable", this.getContext().getPackageName());
                    if(resourceId > 0) {
                        Drawable drawable = this.getContext().getResources().getDrawable(resourceId);
                        NamedDrawable namedIcon = new NamedDrawable(this, newTag.toLowerCase(), drawable,newSize);
                        this.icons.add(-iconIndex - 1, namedIcon);
                        newFeature.icon = namedIcon.getDrawable();
                    } else if(this.outsourcingPath != null) {
                        File path = new File(this.outsourcingPath, newTag.toLowerCase() + ".png");
                        if(path.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(path.toString());
                            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                            NamedDrawable namedIcon = new NamedDrawable(this, newTag.toLowerCase(), drawable, newSize);
                            this.icons.add(-iconIndex - 1, namedIcon);
                            newFeature.icon = namedIcon.getDrawable();
                        }
                    }
                }
            }
        }

        Style newStyleEntry = new Style();
        newStyleEntry.name = newStyle;
        int styleIndex = Collections.binarySearch(this.renderStyles, newStyleEntry);
        if(styleIndex < 0) {
            newStyleEntry = this.createRenderStyle(newStyle);
            this.renderStyles.add(-styleIndex - 1, newStyleEntry);
        } else {
            newStyleEntry = (Style)this.renderStyles.get(styleIndex);
        }

        newFeature.setStyle(newStyleEntry);
        newFeature.setPoints(newNodes);
        return newFeature;
    }

    /**
     * Builds a Style from a render element's attributes. Stroke widths and text stroke width are
     * scaled by DisplayScale.density, text size is converted from dp to pixels, and alphas from
     * 0..1 become 0..255. Any child elements are consumed and ignored.
     */
    private Style parseRenderElement(XmlPullParser inputParser) throws IOException, XmlPullParserException {
        Style newStyle = new Style();
        // Colours default to 0, which is transparent black, so a missing fill, stroke or text
        // colour draws nothing visible.
        int stroke = 0;
        double strokeAlpha = 1;
        double strokeWidth = 0;
        int fill = 0;
        double fillAlpha = 1;
        double textWidth = 0;
        int textFill = 0;
        int textStroke = 0;
        double textAlpha = 1;
        double textSize = 14;

        for(int name = 0; name < inputParser.getAttributeCount(); ++name) {
            if(inputParser.getAttributeName(name).equals("name")) {
                newStyle.name = inputParser.getAttributeValue(name);
            } else if(inputParser.getAttributeName(name).equals("level")) {
                newStyle.level = Byte.parseByte(inputParser.getAttributeValue(name));
            } else if(inputParser.getAttributeName(name).equals("text-level")) {
                newStyle.textLevel = Byte.parseByte(inputParser.getAttributeValue(name));
            } else if(inputParser.getAttributeName(name).equals("text-size")) {
                // text-size must be a whole number, because a value such as "14.5" makes
                // Integer.parseInt throw.
                textSize = (double)Integer.parseInt(inputParser.getAttributeValue(name));
            } else if(inputParser.getAttributeName(name).equals("text-stroke-width")) {
                textWidth = Integer.parseInt(inputParser.getAttributeValue(name)) * DisplayScale.density;
            } else if(inputParser.getAttributeName(name).equals("fill")) {
                // Color.parseColor accepts forms such as "#RRGGBB" and throws
                // IllegalArgumentException for text it does not recognise.
                fill = Color.parseColor(inputParser.getAttributeValue(name));
            } else if(inputParser.getAttributeName(name).equals("fill-alpha")) {
                fillAlpha = Double.parseDouble(inputParser.getAttributeValue(name));
            } else if(inputParser.getAttributeName(name).equals("stroke")) {
                stroke = Color.parseColor(inputParser.getAttributeValue(name));
            } else if(inputParser.getAttributeName(name).equals("text-fill")) {
                textFill = Color.parseColor(inputParser.getAttributeValue(name));
            } else if(inputParser.getAttributeName(name).equals("text-stroke")) {
                textStroke = Color.parseColor(inputParser.getAttributeValue(name));
            } else if(inputParser.getAttributeName(name).equals("stroke-alpha")) {
                strokeAlpha = Double.parseDouble(inputParser.getAttributeValue(name));
            } else if(inputParser.getAttributeName(name).equals("text-alpha")) {
                textAlpha = Double.parseDouble(inputParser.getAttributeValue(name));
            } else if(inputParser.getAttributeName(name).equals("stroke-width")) {
                strokeWidth = Double.parseDouble(inputParser.getAttributeValue(name)) * DisplayScale.density;
            }
        }

        while(inputParser.next() != XmlPullParser.END_TAG) {
            if(inputParser.getEventType() == XmlPullParser.START_TAG) {
                String tagName = inputParser.getName();
                if(tagName.equals("tag")) {
                    inputParser.nextTag();
                } else {
                    this.skipElement(inputParser);
                }
            }
        }
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fill);
        // setAlpha overrides any alpha given in the colour string. A fill-alpha of 0.5 becomes
        // (int) 127.5 = 127.
        fillPaint.setAlpha((int)(fillAlpha * 255.0D));
        fillPaint.setStrokeWidth(5);
        fillPaint.setStrokeJoin(Paint.Join.MITER);
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(stroke);
        strokePaint.setAlpha((int)(strokeAlpha * 255.0D));
        strokePaint.setStrokeWidth((float)strokeWidth);
        strokePaint.setStrokeCap(Paint.Cap.SQUARE);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        // A text-size of 14 at density 3 gives 14 * 3 + 0.5 = 42.5, which truncates to 42 px.
        int textSizePx = (int) ((int)textSize * getContext().getResources().getDisplayMetrics().density + 0.5f);
        Paint textStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textStrokePaint.setStyle(Paint.Style.STROKE);
        textStrokePaint.setTextSize((float)textSizePx);
        textStrokePaint.setColor(textStroke);
        textStrokePaint.setAlpha((int)(255.0D * textAlpha));
        textStrokePaint.setStrokeWidth((float)textWidth);
        textStrokePaint.setTextAlign(Paint.Align.CENTER);
        Paint textFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textFillPaint.setStyle(Paint.Style.FILL);
        textFillPaint.setTextSize((float)textSizePx);
        textFillPaint.setColor(textFill);
        textFillPaint.setAlpha((int)(textAlpha * 255.0D));
        textFillPaint.setStrokeWidth(1);
        textFillPaint.setTextAlign(Paint.Align.CENTER);
        newStyle.fillPaint = fillPaint;
        newStyle.strokePaint = strokePaint;
        // The text stroke paint is stored as the shadow paint, and TextOverlay receives it next to
        // the fill paint as the label's outline.
        newStyle.shadowPaint = textStrokePaint;
        newStyle.textPaint = textFillPaint;
        return newStyle;
    }

    /**
     * Clamps latitude and longitude separately to the loaded bounding box. With latitudes 10..20,
     * a centre at latitude 25 moves to 20 and its longitude is kept if already inside. With no
     * box, the same object is returned.
     */
    public com.fenrovia.engine.geo.model.GeoPoint clampToBoundary(com.fenrovia.engine.geo.model.GeoPoint mapCenter) {
        if(this.boundingBox != null) {
            double lonValue = mapCenter.longitude;
            double latValue = mapCenter.latitude;
            if(latValue < this.boundingBox.minLatitude) {
                latValue = this.boundingBox.minLatitude;
            }

            if(latValue > this.boundingBox.maxLatitude) {
                latValue = this.boundingBox.maxLatitude;
            }

            if(lonValue < this.boundingBox.minLongitude) {
                lonValue = this.boundingBox.minLongitude;
            }

            if(lonValue > this.boundingBox.maxLongitude) {
                lonValue = this.boundingBox.maxLongitude;
            }

            return new com.fenrovia.engine.geo.model.GeoPoint(latValue, lonValue);
        } else {
            return mapCenter;
        }
    }

    /**
     * Hook run after each one-finger pan step with the current touch position in map units. It
     * does nothing here.
     */
    protected void onMapShifted(int x, int y) {
    }

    /**
     * Clears the styles and loads the theme first, so the features parsed next can find their
     * styles by name. A missing theme file is only logged, and loading goes on with an empty style
     * list.
     */
    public void loadMap(File source, File theme) {
        try {
            this.renderStyles.clear();
            if(theme != null) {
                this.loadRenderTheme(new FileInputStream(theme));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            this.features.clear();
            FileInputStream stream = new FileInputStream(source);
            // The format is chosen by ".json" appearing anywhere in the file name. For example,
            // "site.json.old" is also parsed as GeoJSON, and every other name as OSM XML.
            if(source.getName().contains(".json")) {
                this.loadGeoJson(stream);
            } else {
                this.loadOsm(stream);
            }

            this.rebuildOverlays();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // A non-zero rotation is reported again after a load so that callback listeners stay in
        // step with the newly built overlays.
        if(this.rotation != 0.0F && this.changeCallback != null) {
            this.changeCallback.onAnimationStep();
        }

    }

    /**
     * Does nothing until the view has a size or when the list is empty. Otherwise it animates the
     * centre to the middle of the points' box and then steps the zoom to the highest level whose
     * view contains that box.
     */
    protected void zoomToFit(List points) {
        if(this.getWidth() != 0 && this.getHeight() != 0) {
            if(points.size() != 0) {
                byte maxZoom = 0;
                com.fenrovia.engine.geo.model.GeoPoint geoPoint = (com.fenrovia.engine.geo.model.GeoPoint)points.get(0);
                double maxLat = geoPoint.latitude;
                double minLat = geoPoint.latitude;
                double maxLon = geoPoint.longitude;
                double minLon = geoPoint.longitude;

                // minLon is updated in the loop's update clause, which runs after the body has
                // moved geoPoint to the next point.
                for(Iterator iterator = points.iterator(); iterator.hasNext(); minLon = Math.min(minLon, geoPoint.longitude)) {
                    geoPoint = (com.fenrovia.engine.geo.model.GeoPoint)iterator.next();
                    maxLat = Math.max(maxLat, geoPoint.latitude);
                    minLat = Math.min(minLat, geoPoint.latitude);
                    maxLon = Math.max(maxLon, geoPoint.longitude);
                }

                com.fenrovia.engine.geo.model.BoundingBox bounds = new com.fenrovia.engine.geo.model.BoundingBox(minLat, minLon, maxLat, maxLon);
                this.setAnimationMoveMapTo(bounds.getCenterPoint());

                // Highest zoom level whose view still contains all points
                for(maxZoom = 21; maxZoom >= 0; --maxZoom) {
                    com.fenrovia.engine.geo.model.BoundingBox viewBox = this.getMapViewPosition().getBoundingBoxAt(bounds.getCenterPoint().latitude, bounds.getCenterPoint().longitude, maxZoom);
                    if(bounds.minLatitude > viewBox.minLatitude && bounds.maxLatitude < viewBox.maxLatitude && bounds.minLongitude > viewBox.minLongitude && bounds.maxLongitude < viewBox.maxLongitude) {
                        break;
                    }
                }

                if(maxZoom < 0) {
                    maxZoom = 0;
                }

                this.setAnimationToZoom(maxZoom);
            }
        }
    }

    // Skips the current element together with all of its children
    protected void skipElement(XmlPullParser inputParser) throws IOException, XmlPullParserException {
        // Requires the parser to sit on a START_TAG and throws IllegalStateException otherwise. It
        // leaves the parser on the matching END_TAG, so a caller's next call to next() moves past
        // the element.
        if(inputParser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        } else {
            int level = 1;
            while(level != 0) {
                switch(inputParser.next()) {
                    case XmlPullParser.START_TAG:
                        ++level;
                        break;
                    case XmlPullParser.END_TAG:
                        --level;
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Turns a touch point into view-centred map units. The offset from the centre is divided by
     * scaleFactor and density, rotated by rotation degrees, then added back to the centre. In a
     * 1000x2000 view at density 2, scale 1 and no rotation, a touch at (600, 1000) gives (550,
     * 1000). With rotation 90 the same touch gives (500, 950).
     */
    protected int[] screenToMap(float x, float y) {
        int[] result = new int[2];
        int centremapx = this.getWidth() / 2;
        int centremapy = this.getHeight() / 2;
        double ax = (x - centremapx) / this.scaleFactor / DisplayScale.density;
        double ay = (y - centremapy) / this.scaleFactor / DisplayScale.density;
        double bx = ax * Math.cos((double)this.rotation / 180.0D * Math.PI) + ay * Math.sin((double)this.rotation / 180.0D * Math.PI);
        double by = ay * Math.cos((double)this.rotation / 180.0D * Math.PI) - ax * Math.sin((double)this.rotation / 180.0D * Math.PI);
        result[0] = (int)((double)centremapx + bx);
        result[1] = (int)((double)centremapy + by);
        return result;
    }

    /**
     * Reads id, lon and lat from a node element, each defaulting to 0 when missing, and skips its
     * children. It always returns a node, never null.
     */
    protected OsmNode parseNode(XmlPullParser inputParser) throws IOException, XmlPullParserException {
        double tmpLat = 0.0D;
        double tmpLon = 0.0D;
        int tmpId = 0;

        for(int name = 0; name < inputParser.getAttributeCount(); ++name) {
            if(inputParser.getAttributeName(name).equals("id")) {
                tmpId = Integer.parseInt(inputParser.getAttributeValue(name));
            } else if(inputParser.getAttributeName(name).equals("lon")) {
                tmpLon = Double.parseDouble(inputParser.getAttributeValue(name));
            } else if(inputParser.getAttributeName(name).equals("lat")) {
                tmpLat = Double.parseDouble(inputParser.getAttributeValue(name));
            }
        }

        while(inputParser.next() != XmlPullParser.END_TAG) {
            if(inputParser.getEventType() == XmlPullParser.START_TAG) {
                String tagName = inputParser.getName();
                if(tagName.equals("tag")) {
                    inputParser.nextTag();
                } else {
                    this.skipElement(inputParser);
                }
            }
        }

        // The constructor takes longitude before latitude, so x holds longitude and y holds
        // latitude.
        return new OsmNode(tmpId, tmpLon, tmpLat);
    }

    /**
     * Centres the map at once, without animation, on the loaded box. It then sets the minimum zoom
     * one level below the highest level whose view strictly contains the box, and zooms to that
     * fitting level. If level 16 fits, the minimum becomes 15 and the map zooms to 16. If nothing
     * fits, the counter goes -1, then -2, is clamped to 0, and the map zooms to 1.
     */
    protected void zoomToBoundary() {
        if(this.boundingBox != null) {
            if(this.getWidth() != 0 && this.getHeight() != 0) {
                byte maxZoom = 0;
                this.getMapViewPosition().setCenter(this.boundingBox.getCenterPoint());

                for(maxZoom = 21; maxZoom >= 0; --maxZoom) {
                    com.fenrovia.engine.geo.model.BoundingBox viewBox = this.getMapViewPosition().getBoundingBoxAtZoom(maxZoom);
                    if(this.boundingBox.minLatitude > viewBox.minLatitude && this.boundingBox.maxLatitude < viewBox.maxLatitude && this.boundingBox.minLongitude > viewBox.minLongitude && this.boundingBox.maxLongitude < viewBox.maxLongitude) {
                        break;
                    }
                }

                --maxZoom;
                if(maxZoom < 0) {
                    maxZoom = 0;
                }

                this.getMapZoomControls().setMinZoom(maxZoom);
                this.getMapViewPosition().zoomAroundCenter(++maxZoom);
            }
        }
    }

    /**
     * Empty hooks for subclasses. onTouchEvent passes both the screen and the map coordinates of a
     * tap to DeferredTapTask.
     */
    protected void onTapScreenPoint(int x, int y) {
    }

    protected void onTapMapPoint(int x, int y) {
    }

    public boolean isDetached() {
        return this.detached;
    }

    /**
     * invalidate may only be called on the UI thread, while postInvalidate can be called from any
     * thread.
     */
    public void refresh() {
        if(DeviceUtils.isMainThread()) {
            this.invalidate();
        } else {
            this.postInvalidate();
        }

    }

    /**
     * Called on ACTION_UP, not during the press, when the finger stayed within 20 map units for
     * more than 500 ms.
     */
    protected void onLongPress(int x, int y) {
    }

    /**
     * Skipped until the view has a size. Otherwise it asks the controller to redraw and then
     * invalidates the view.
     */
    public void redraw() {
        if(this.getWidth() > 0 && this.getHeight() > 0) {
            this.overlayController.requestRedraw();
            this.refresh();
        }
    }

    protected void onRotated() {
    }

    /**
     * Does nothing at the maximum zoom. While an animation runs, the step is added to zoomOffset
     * instead of starting a second animation. The maximum check uses the current level without
     * counting pending steps.
     */
    protected void zoomIn() {
        if(this.zoomEnabled) {
            if(this.getMapViewPosition().getZoomLevel() != this.getMapZoomControls().getMaxZoom()) {
                if(!this.animating) {
                    this.zoomAnimator.startZoom(true);
                } else {
                    ++this.zoomOffset;
                }
            }
        }
    }

    public List getDynamicOverlays() {
        return this.dynamicOverlays;
    }

    public Overlay getJPGOverlay() {
        return this.jpgOverlay;
    }

    public List getMapOverlays() {
        return this.mapOverlays;
    }

    public MapViewPosition getMapViewPosition() {
        return this.mapViewPosition;
    }

    public MapZoomControls getMapZoomControls() {
        return this.zoomControls;
    }

    public com.fenrovia.engine.overlay.OverlayController getOverlayController() {
        return this.overlayController;
    }

    public List getOverlays() {
        return this.overlays;
    }

    public Projector getProjection() {
        return this.projection;
    }

    /**
     * Removes the pan limit and the framing box until the next file load builds a new one.
     */
    public void getRidOfMapBoundary() {
        this.boundingBox = null;
    }

    /**
     * Returns the rotation wrapped by atan2 into -180..180 degrees. For example, 270 is returned
     * as -90.
     */
    public float getRotationAngle() {
        return (float)Math.toDegrees(Math.atan2(Math.sin(Math.toRadians((double)this.rotation)), Math.cos(Math.toRadians((double)this.rotation))));
    }

    byte getZoomLevelMax() {
        return this.zoomControls.getMaxZoom();
    }

    protected void zoomOut() {
        if(this.zoomEnabled) {
            if(this.getMapViewPosition().getZoomLevel() != this.getMapZoomControls().getMinZoom()) {
                if(!this.animating) {
                    this.zoomAnimator.startZoom(false);
                } else {
                    --this.zoomOffset;
                }
            }
        }
    }

    /**
     * Stops only the pan animation. Zoom and rotation animations keep running.
     */
    public void cancelAnimation() {
        this.moveAnimator.stop();
    }

    public void stopThread() {
        this.overlayController.interrupt();
    }

    /**
     * The tile layer is added before the marker layer.
     */
    public void initOverlays() {
        this.getMapOverlays().clear();
        this.getMapOverlays().add(this.tileLayer);
        this.getMapOverlays().add(this.markerLayer);
    }

    /**
     * Also clears the styles, so the next load starts from an empty style list.
     */
    public void clearMap() {
        this.features.clear();
        this.renderStyles.clear();
        this.rebuildOverlays();
    }

    /**
     * Rebuilds every overlay item from the features at the current zoom level, so it must run
     * again after the level changes. Shapes need style.level at or below the zoom and showRegion.
     * Labels need textLevel and showLabel. Icons need style.level but ignore showRegion. Items are
     * added in feature order.
     */
    protected void rebuildOverlays() {
        this.layerItems.clear();
        Iterator iterator = this.features.iterator();

        while(iterator.hasNext()) {
            Feature feature = (Feature)iterator.next();
            if(feature.getStyle().level <= this.getMapViewPosition().getZoomLevel() && feature.showRegion) {
                // Each feature becomes one ring. A closed feature is drawn as a filled and stroked
                // path, and an open one as a stroked line only.
                LabelItem line = new LabelItem(feature.getPoints());
                ArrayList rings = new ArrayList();
                rings.add(line);
                if(feature.isClosed()) {
                    this.layerItems.add(new PathOverlay(rings, feature.getStyle().fillPaint, feature.getStyle().strokePaint));
                } else {
                    this.layerItems.add(new PolylineOverlay(line, feature.getStyle().strokePaint));
                }
            }
        }

        this.markerLayer.getItems().clear();
        iterator = this.features.iterator();

        while(iterator.hasNext()) {
            Feature feature = (Feature)iterator.next();
            if(feature.getStyle().textLevel <= this.getMapViewPosition().getZoomLevel() && feature.showLabel) {
                // The anchor's y is passed as latitude and its x as longitude, matching how parsed
                // points are stored.
                TextOverlay label = new TextOverlay(new com.fenrovia.engine.geo.model.GeoPoint(feature.getAnchorY(), feature.getAnchorX()), feature.title, feature.getStyle().textPaint, feature.getStyle().shadowPaint);
                this.markerLayer.getItems().add(label);
            }
        }

        iterator = this.features.iterator();

        while(iterator.hasNext()) {
            Feature feature = (Feature)iterator.next();
            // Icons share the shape level but ignore the region flag. The iconCentered flag picks
            // centred instead of bottom-aligned placement.
            if(feature.icon != null && feature.getStyle().level <= this.getMapViewPosition().getZoomLevel()) {
                IconOverlay icon = null;
                if(!feature.iconCentered) {
                    icon = new IconOverlay(new com.fenrovia.engine.geo.model.GeoPoint(feature.getAnchorY(), feature.getAnchorX()), IconOverlay.createEndIcon(feature.icon));
                } else {
                    icon = new IconOverlay(new com.fenrovia.engine.geo.model.GeoPoint(feature.getAnchorY(), feature.getAnchorX()), IconOverlay.createStartIcon(feature.icon));
                }

                this.markerLayer.getItems().add(icon);
            }
        }

        this.redraw();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The previous controller was interrupted on detach, so a new one is built and sized. The
        // first attach uses the controller made in the constructor.
        if (this.detached) {
            this.overlayController = new com.fenrovia.engine.overlay.OverlayController(this);
            this.overlayController.updateSize();
        }

        this.overlayController.start();
        this.detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.stopThread();
        this.detached = true;
    }

    /**
     * Scales the canvas around the view centre by scaleFactor, which previews a pinch between zoom
     * levels. The controller's output and each dynamic overlay are drawn under that scale, and
     * then the footer is drawn after restore.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(this.scaleFactor, this.scaleFactor, (float) (this.getWidth() / 2), (float) (this.getHeight() / 2));
        this.overlayController.draw(canvas);
        if (this.dynamicOverlays != null) {
            Viewport position = this.getMapViewPosition().getMapPosition();
            com.fenrovia.engine.geo.model.BoundingBox bbox = this.getMapViewPosition().getBoundingBox();
            int centerX = this.getWidth() / 2;
            int centerY = this.getHeight() / 2;
            Iterator iterator = this.dynamicOverlays.iterator();

            while (iterator.hasNext()) {
                Overlay overlay = (Overlay) iterator.next();
                // A scale of 1 is passed because the canvas already carries the pinch scale.
                overlay.draw(bbox, position.zoomLevel, canvas, 1.0F, centerX, centerY, this.rotation);
            }
        }
        canvas.restore();
        canvas.drawText(this.footerText, this.textX, this.textY, this.paint);
        canvas.scale(this.scaleFactor, this.scaleFactor, (float) (this.getWidth() / 2), (float) (this.getHeight() / 2));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout is left entirely to the zoom controls.
        this.zoomControls.layoutControls(changed, l, t, r, b);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with at most the size offered. The view itself takes the full size
        // offered, or the size of the controls if that is larger.
        this.zoomControls.measureControls(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
        this.setMeasuredDimension(Math.max(MeasureSpec.getSize(widthMeasureSpec), this.zoomControls.getControlsWidth()), Math.max(MeasureSpec.getSize(heightMeasureSpec), this.zoomControls.getControlsHeight()));
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int ow, int oh) {
        if(w > 0 && h > 0) {
            this.textX = this.textPadding;
            this.textY = h - this.textPadding;
            this.overlayController.updateSize();
            this.redraw();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int[] mapCoords = this.screenToMap(motionEvent.getX(), motionEvent.getY());
        int[] screenCoords = new int[]{(int)motionEvent.getX(), (int)motionEvent.getY()};
        int[] secondCoords = new int[2];
        // The pointer index in the higher bits of the action is ignored.
        if((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            this.downTime = motionEvent.getEventTime();
            this.lastX = mapCoords[0];
            this.lastY = mapCoords[1];
            this.downPosition[0] = mapCoords[0];
            this.downPosition[1] = mapCoords[1];
        }

        if((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN && motionEvent.getPointerCount() > 1) {
            secondCoords = this.screenToMap(motionEvent.getX(1), motionEvent.getY(1));
        }

        double angle;
        if((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            long pressDuration = motionEvent.getEventTime() - this.downTime;
            // A tap is an up within 200 ms of the down that moved less than 20 map units. Taps are
            // ignored while a zoom animation is running.
            if(pressDuration < 200L && Math.abs(mapCoords[0] - this.downPosition[0]) < 20 && Math.abs(mapCoords[1] - this.downPosition[1]) < 20) {
                if(!this.animating) {
                    // More than 350 ms since the previous tap starts a new tap sequence.
                    if(motionEvent.getEventTime() - this.lastTapTime > 350L) {
                        this.tapCount = 0;
                    }

                    ++this.tapCount;
                    this.lastTapTime = motionEvent.getEventTime();
                    // A double tap at the same spot zooms in
                    if(this.tapCount >= 2 && Math.abs(mapCoords[0] - this.lastTapPosition[0]) < 20 && Math.abs(mapCoords[1] - this.lastTapPosition[1]) < 20) {
                        this.zoomIn();
                        this.tapCount = 0;
                    }

                    this.lastTapPosition[0] = mapCoords[0];
                    this.lastTapPosition[1] = mapCoords[1];
                    int mapX = mapCoords[0];
                    int mapY = mapCoords[1];
                    int screenX = screenCoords[0];
                    int screenY = screenCoords[1];
                    (new Handler()).postDelayed(new DeferredTapTask(this, mapX, mapY, screenX, screenY), 195L);
                }
            }

            if(pressDuration > 500L && Math.abs(mapCoords[0] - this.downPosition[0]) < 20 && Math.abs(mapCoords[1] - this.downPosition[1]) < 20) {
                this.onLongPress(mapCoords[0], mapCoords[1]);
            }

            // When a pinch ends, a scale above 1.2 becomes a zoom in, a scale below 0.8 a zoom
            // out, and anything between snaps back to 1.
            if(this.multiTouch) {
                this.multiTouch = false;
                if((double)this.scaleFactor > 1.2D) {
                    this.zoomIn();
                } else if((double)this.scaleFactor < 0.8D) {
                    this.zoomOut();
                } else {
                    this.scaleFactor = 1.0F;
                }
            }

            this.rotating = false;
        }

        if((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            // Makes the next two-finger move take new reference values for distance and angle, so
            // lifting one finger does not cause a jump.
            this.pinchStart = true;
        }

        if((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            if(motionEvent.getPointerCount() == 1) {
                if(!this.multiTouch) {
                    // Pans by the finger's movement since the last event: the new centre is the
                    // view centre minus that movement, turned into a position by the projection
                    // and clamped to the loaded box.
                    int newCenterX = this.getWidth() / 2 - (mapCoords[0] - this.lastX);
                    int newCenterY = this.getHeight() / 2 - (mapCoords[1] - this.lastY);
                    // A manual pan cancels any move animation that is running.
                    this.moveAnimator.stop();
                    this.getMapViewPosition().setCenter(this.clampToBoundary(this.getProjection().fromScreen(newCenterX, newCenterY)));
                    this.lastX = mapCoords[0];
                    this.lastY = mapCoords[1];
                    this.onMapShifted(mapCoords[0], mapCoords[1]);
                }
            } else {
                this.multiTouch = true;
                secondCoords[0] = (int)motionEvent.getX(1);
                secondCoords[1] = (int)motionEvent.getY(1);
                // Distance and angle are taken from raw screen pixels of the first two pointers,
                // not from map units.
                double distance = Math.pow((double)((screenCoords[0] - secondCoords[0]) * (screenCoords[0] - secondCoords[0]) + (screenCoords[1] - secondCoords[1]) * (screenCoords[1] - secondCoords[1])), 0.5D);
                angle = Math.atan2((double)(screenCoords[1] - secondCoords[1]), (double)(screenCoords[0] - secondCoords[0]));
                if(this.pinchStart || this.previousPinchDistance == 0.0D) {
                    this.previousPinchDistance = distance;
                    this.previousAngle = angle;
                    this.pinchStart = false;
                }

                // Rotation only starts once the fingers have turned by more than 20 degrees
                if(Math.abs(Math.toDegrees(angle - this.previousAngle)) > 20.0D) {
                    if(this.rotationEnabled) {
                        this.rotating = true;
                    }

                    this.previousAngle = angle;
                }

                if(this.rotating) {
                    this.rotation = (float) (this.rotation + Math.toDegrees(angle - this.previousAngle));
                    this.getOverlayController().setRotation(this.rotation);
                    if(this.changeCallback != null) {
                        this.changeCallback.onAnimationStep();
                        this.onRotated();
                    }

                    this.previousAngle = angle;
                }

                // The scale keeps growing unless the map is at maximum zoom and the fingers
                // spread, and keeps shrinking unless the map is at minimum zoom and the fingers
                // pinch. Fingers going from 200 to 300 px apart multiply the scale by 1.5.
                if((this.getMapViewPosition().getZoomLevel() != this.getZoomLevelMax() || distance / this.previousPinchDistance < 1.0D || this.scaleFactor <= 1.0F) && (this.getMapViewPosition().getZoomLevel() != this.getMapZoomControls().getMinZoom() || distance / this.previousPinchDistance > 1.0D || this.scaleFactor >= 1.0F) && this.zoomEnabled) {
                    this.scaleFactor *= (float) (distance / this.previousPinchDistance);
                }

                // Removes any overshoot at the zoom limits, so the scale can never preview a level
                // beyond them.
                if(this.getMapViewPosition().getZoomLevel() == this.getZoomLevelMax() && this.scaleFactor > 1.0F || this.getMapViewPosition().getZoomLevel() == this.getMapZoomControls().getMinZoom() && this.scaleFactor < 1.0F) {
                    this.scaleFactor = 1.0F;
                }

                // Crossing 0.5 or 2.0 changes the whole zoom level by one and resets the scale to
                // 1. For example, a scale of 1.4 times 1.5 gives 2.1, so the level rises by one
                // and the overlays are rebuilt for it.
                if(this.scaleFactor < 0.5F) {
                    this.scaleFactor = 1.0F;
                    this.getMapViewPosition().zoomAroundCenter((byte) (this.getMapViewPosition().getZoomLevel() - 1));
                    this.rebuildOverlays();
                    this.previousPinchDistance = distance;
                } else if((double)this.scaleFactor > 2.0D) {
                    this.scaleFactor = 1.0F;
                    this.getMapViewPosition().zoomAroundCenter((byte) (this.getMapViewPosition().getZoomLevel() + 1));
                    this.rebuildOverlays();
                    this.previousPinchDistance = distance;
                } else {
                    this.previousPinchDistance = distance;
                    this.redraw();
                }
            }
        }

        return true;
    }

    /**
     * Shifts the current rotation by 360 so the animator takes the shorter way round. Going from
     * 350 to 10 gives 350 - 10 = 340, which is more than 180, so rotation becomes -10 and the turn
     * is only 20 degrees.
     */
    protected void setAnimatingToRotationAngle(float angle) {
        if(this.rotation - angle > 180.0F) {
            this.rotation -= 360.0F;
        } else if(this.rotation - angle < -180.0F) {
            this.rotation += 360.0F;
        }

        this.rotateAnimator.animateTo(angle);
    }

    protected void setAnimationMoveMapTo(com.fenrovia.engine.geo.model.GeoPoint point) {
        this.moveAnimator.animateTo(point);
    }

    /**
     * Clamps the target to the zoom limits, then calls zoomIn or zoomOut once per level of
     * difference, counting steps already queued in zoomOffset. From level 15 with no queued steps,
     * a target of 18 makes three zoomIn calls. The loop still ends when zoom is disabled, because
     * the counter changes whether or not a call has any effect.
     */
    protected void setAnimationToZoom(byte zoomLevel) {
        if(zoomLevel > this.getZoomLevelMax()) {
            zoomLevel = this.getZoomLevelMax();
        } else if(zoomLevel < this.getMapZoomControls().getMinZoom()) {
            zoomLevel = this.getMapZoomControls().getMinZoom();
        }

        int target = zoomLevel - (this.getMapViewPosition().getZoomLevel() + this.zoomOffset);
        while(target != 0) {
            if(target > 0) {
                this.zoomIn();
                target--;
            } else {
                this.zoomOut();
                target++;
            }
        }

    }

    public void setBuiltInZoomControls(boolean show) {
        this.zoomControls.setShowZoomControls(show);
    }

    /**
     * Keeps at most one JPG item, replacing any earlier one. Passing null drops the whole list.
     */
    public void setJPGOverlay(JpgOverlay jpgLayerItem) {
        if(jpgLayerItem != null) {
            if(this.jpgOverlay == null) {
                this.jpgOverlay = new OverlayList();
            }

            this.jpgOverlay.getItems().clear();
            this.jpgOverlay.getItems().add(jpgLayerItem);
        } else {
            this.jpgOverlay = null;
        }

    }

    /**
     * Reloads features like loadMap but keeps the current styles and does not notify the rotation
     * callback.
     */
    public void setMapFile(File source) {
        try {
            this.features.clear();
            FileInputStream stream = new FileInputStream(source);
            if(source.getName().contains(".json")) {
                this.loadGeoJson(stream);
            } else {
                this.loadOsm(stream);
            }
            this.rebuildOverlays();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Any path that is not an existing directory turns the icon fallback off.
     */
    public void setOutsourcingPath(String path) {
        this.outsourcingPath = new File(path);
        if(!this.outsourcingPath.isDirectory()) {
            this.outsourcingPath = null;
        }

    }

    /**
     * Stores the angle wrapped into -180..180 and clears the rotate animator's pending flag, so a
     * running rotation does not override it. It then pushes the angle to the controller, redraws,
     * and notifies the callback.
     */
    public void setRotationAngle(float rotationAngle) {
        this.rotation = (float)Math.toDegrees(Math.atan2(Math.sin(Math.toRadians((double)rotationAngle)), Math.cos(Math.toRadians((double)rotationAngle))));
        this.rotateAnimator.pending = false;
        this.getOverlayController().setRotation(this.rotation);
        this.redraw();
        if(this.changeCallback != null) {
            this.changeCallback.onAnimationStep();
        }

    }

    /**
     * The callback is called on every rotation change and may be null to stop notifications.
     */
    public void setViewChangedCallback(AnimationCallback callback) {
        this.changeCallback = callback;
    }
}
