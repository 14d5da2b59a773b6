/*
 * Keeps the start and end points of a route in a panel and shows them as labels, an icon and a
 * navigate button. setup must run before any other method, because it inflates the child views,
 * registers this panel with the map controller and gives every clickable view the one shared
 * StartEndClickListener. The start may be the shared myLocationPoint object, which the code tells
 * apart by reference. refresh, setStartPoint, setEndPoint and swapPoints keep the views in step
 * with the two points. The isPreviewing and isPendingRefresh flags decide when setting a point
 * also triggers a refresh.
 */
package com.fenrovia.mymap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.fenrovia.engine.MapFeature;

public class StartEndManager extends RelativeLayout {
    TextView startNameView;
    TextView endNameView;
    ImageView startPointIcon;
    ImageView endPointIcon;
    ImageView exchangeIcon;
    Button navigateButton;
    RelativeLayout startFrame;
    RelativeLayout endFrame;
    MapFeature startPoint = null;
    MapFeature endPoint = null;
    /**
     * Static, so every instance shares it as the marker for the device's own position. Start
     * points are compared to it with == rather than by content.
     */
    public static MapFeature myLocationPoint = new MapFeature();
    NavigationHandler mapController;
    SearchPanel searchPanel;
    ArrangePanel mapOverlay;
    Placeholder pointState;
    SlidingTransferManager slidingTransferManager;
    CheckBox noStairCheckBox;
    /**
     * When true, setStartPoint calls refresh after showing the new start, and refresh leaves the
     * start label untouched.
     */
    boolean isPreviewing = false;
    /**
     * When true, setEndPoint calls refresh once the end is set, and refresh skips the router check
     * for the start.
     */
    boolean isPendingRefresh = false;
    /**
     * One listener instance serves the two name labels, the swap icon, the navigate button and the
     * arrange panel's path view.
     */
    OnClickListener clickListener = new StartEndClickListener(this);

    public StartEndManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every view field stays null until this runs, so refresh or the setters would throw if called
     * first.
     */
    public void setup(NavigationHandler mapController, SearchPanel searchPanel, ArrangePanel mapOverlay, SlidingTransferManager slidingTransferManager) {
        this.mapController = mapController;
        this.searchPanel = searchPanel;
        this.mapOverlay = mapOverlay;
        this.slidingTransferManager = slidingTransferManager;
        pointState = new Placeholder();
        this.mapController.setStartEndManager(this);
        LayoutInflater inflate = LayoutInflater.from(getContext());
        // Inflated without a parent, then attached to this panel by addView below.
        View layout = inflate.inflate(R.layout.startend_layout, null);
        startNameView = layout.findViewById(R.id.startNameText);
        endNameView = layout.findViewById(R.id.endNameText);
        endPointIcon = layout.findViewById(R.id.endpoint);
        startPointIcon = layout.findViewById(R.id.startpoint);
        exchangeIcon = layout.findViewById(R.id.exchange);
        navigateButton = layout.findViewById(R.id.navibutton);
        startFrame = layout.findViewById(R.id.startframe);
        endFrame = layout.findViewById(R.id.endframe);
        noStairCheckBox = layout.findViewById(R.id.noStairCheck);

        startNameView.setOnClickListener(clickListener);
        endNameView.setOnClickListener(clickListener);
        exchangeIcon.setOnClickListener(clickListener);
        navigateButton.setOnClickListener(clickListener);
        mapOverlay.root.findViewById(R.id.arrangepath).setOnClickListener(clickListener);

        addView(layout);
        // The panel starts hidden along with the notify banner; refresh is what makes it visible.
        setVisibility(INVISIBLE);
        ((MainActivity) getContext()).mapFragment.notifyBanner.root.setVisibility(INVISIBLE);

        SharedPreferences preference = ((MainActivity) getContext()).getPreferences(Context.MODE_PRIVATE);
        // Defaults to false when the key was never stored, which leaves the checkbox clear and the
        // routing mode at 0.
        boolean noWalkStair = preference.getBoolean("noWalkStair", false);
        if (noWalkStair) {
            noStairCheckBox.setChecked(true);
            // Routing mode 4 (any transfer but stairs) goes with the no-stair preference and mode 0
            // with the default. The checkbox state and the routing mode are set together so they
            // start out matching the stored value.
            mapController.mapView.getRoutingManager().setStyleMode(4);
        } else {
            noStairCheckBox.setChecked(false);
            mapController.mapView.getRoutingManager().setStyleMode(0);
        }
        noStairCheckBox.setText(getResources().getString(R.string.no_walk_stair));
        // The listener is attached after setChecked, so setting the initial state above does not
        // fire it.
        noStairCheckBox.setOnCheckedChangeListener(new NoWalkStairListener(this, mapController, preference));
    }

    /**
     * Shows the panel and hides the activity's controls. Unless a flag is set, the start follows
     * the router: a valid position makes myLocationPoint the start, and otherwise the label asks
     * for a start.
     */
    public void refresh() {
        if (!isPreviewing && !isPendingRefresh) {
            if (mapController.router.hasValidPosition()) {
                startNameView.setText(getResources().getString(R.string.myposition));
                startNameView.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                startPointIcon.setImageResource(R.drawable.mylocation);
                navigateButton.setText(getResources().getString(R.string.start_navi));
                startPoint = myLocationPoint;
            } else {
                startNameView.setText(getResources().getString(R.string.set_start_point));
                startNameView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                startPointIcon.setImageResource(R.drawable.start);
                navigateButton.setText(getResources().getString(R.string.start_preview));
                navigateButton.setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
                // A start that was my location goes with it, as the label now asks for a start.
                if (startPoint == myLocationPoint) {
                    startPoint = null;
                }
            }
        }

        // Any start other than myLocationPoint, including null, means a route preview rather than
        // navigation. So the button turns green and the cancel text names the preview; with my
        // location as the start, the button turns blue.
        if (startPoint != myLocationPoint) {
            navigateButton.setText(getResources().getString(R.string.start_preview));
            navigateButton.setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
            ((MainActivity) getContext()).mapFragment.cancelNaviText.setText(getResources().getString(R.string.cancel_preview));
        } else {
            navigateButton.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
        }

        // Both flags last for one refresh only, so the next refresh follows the router again.
        isPendingRefresh = false;
        isPreviewing = false;
        setVisibility(View.VISIBLE);
        ((MainActivity) getContext()).setControlsVisibility(INVISIBLE);
    }

    /**
     * Hides the panel and drops both points, so a later refresh has a start only if the router has
     * a valid position.
     */
    public void reset() {
        setVisibility(INVISIBLE);
        startPoint = null;
        endPoint = null;
        isPendingRefresh = false;
        isPreviewing = false;
    }

    public MapFeature getEnd() {
        return endPoint;
    }

    public MapFeature getStart() {
        return startPoint;
    }

    /**
     * The point must not be null, since its display name is read at once. A pending refresh runs
     * only after the end is stored.
     */
    public void setEndPoint(MapFeature endPoint) {
        this.endPoint = endPoint;
        this.endNameView.setText(this.endPoint.getDisplayName());
        this.endNameView.setTextColor(Color.parseColor("#555555"));
        if (this.isPendingRefresh) {
            this.refresh();
        }
    }

    /**
     * The point must not be null. Any chosen start switches the button to preview. If previewing,
     * refresh then runs, and because isPreviewing skips the router check, it keeps this start
     * instead of replacing it with myLocationPoint.
     */
    public void setStartPoint(MapFeature startPoint) {
        this.startPoint = startPoint;
        this.startNameView.setText(this.startPoint.getDisplayName());
        this.startNameView.setTextColor(Color.parseColor("#555555"));
        this.startPointIcon.setImageResource(R.drawable.start);
        this.navigateButton.setText(getResources().getString(R.string.start_preview));
        this.navigateButton.setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
        if (this.isPreviewing) {
            this.refresh();
        }
    }

    /**
     * Example: start A and end null become start null with the red set-start prompt, and end A. A
     * null side falls back to its prompt text.
     */
    public void swapPoints() {
        // the "my location" start point is never swapped
        if (this.startPoint != myLocationPoint) {
            MapFeature swap = startPoint;
            startPoint = endPoint;
            endPoint = swap;
            if (startPoint != null) {
                startNameView.setText(startPoint.getDisplayName());
                startNameView.setTextColor(Color.parseColor("#555555"));
            } else {
                startNameView.setText(getResources().getString(R.string.set_start_point));
                startNameView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            }
            if (endPoint != null) {
                endNameView.setText(endPoint.getDisplayName());
                endNameView.setTextColor(Color.parseColor("#555555"));
            } else {
                endNameView.setText(getResources().getString(R.string.set_end_point));
                endNameView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
            }

            // The map fragment is told only when a swap actually happened.
            MapFragment fragment = ((MainActivity) getContext()).mapFragment;
            fragment.onPointsChanged();
        }
    }
}
