package com.fenrovia.mymap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovia.engine.FloorMapView;
import com.fenrovia.engine.MapFeature;
import com.fenrovia.engine.MapManager;
import com.fenrovia.engine.geo.model.GeoPoint;
import com.fenrovia.engine.overlay.IconOverlay;
import com.fenrovia.floormap.Session;
import com.fenrovia.sailscloud.SignInActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main fragment class for the application. It holds and coordinates the 
 * majority of the application's functionality.
 */
public class MapFragment extends Fragment
{
    /**
     * A reference to the root view.
     */
    View rootView;
    
    /**
     * The dialog box that is displayed when loading processes occur.
     */
    ProgressDialog loadingDialog;
    
    
    
    /**
     * The view that controls the function menu.
     */
    FrameLayout functionFrame;
    
    /**
     * The list used to show route destinations.
     */
    ExpandableListView expandableList;
    
    /**
     * The adapter that feeds information to the above-mentioned list.
     */
    RouteListAdapter listAdapter;
    
    /**
     * The panel used to display navigation information.
     */
    ArrangePanel notifyBanner;
    
    /**
     * The panel used to show and manage multi-floor transfer instructions.
     */
    SlidingTransferManager slidingTransferInfo;
    
    /**
     * The left arrow icon used by the sliding panel.
     */
    ImageView leftArrow;
    
    /**
     * The right arrow icon used by the sliding panel.
     */
    ImageView rightArrow;
    
    /**
     * The general progress dialog used.
     */
    ProgressDialog progress;
    
    /**
     * The engine used to manage the function menu.
     */
    FunctionMenu functionMenu;
    
    
    
    
    /**
     * The layout containing the search bar and its components.
     */
    LinearLayout searchBar;
    
    /**
     * The panel showing the floor indicator.
     */
    RelativeLayout floorLayout;
    
    /**
     * The panel to be shown when navigation has begun.
     */
    RelativeLayout cancelNaviLayout;
    
    /**
     * The layout containing the multi-floor instruction panel.
     */
    RelativeLayout slidingTransferLayout;
    
    /**
     * The panel to be shown when the navigation request has failed.
     */
    RelativeLayout routeFailLayout;
    
    /**
     * The image of the cancel navigation icon.
     */
    ImageView cancelNaviIcon;
    
    /**
     * The cancellation text panel.
     */
    TextView cancelNaviText;
    
    /**
     * The image for the locate mode control button.
     */
    ImageView lockCenter;
    
    /**
     * The button to return to the selected route mode.
     */
    Button backNaviButton;
    
    /**
     * An interactive text displayer, the indicator for switching between floors.
     */
    AutoResizeTextView floorIndicator;
    
    
    
    /**
     * Set nowhere in this class; it starts false.
     */
    boolean positioningShown = false;
    
    /**
     * The start point of navigation.
     */
    MapFeature startPoint = null;
    
    /**
     * The end point of navigation.
     */
    MapFeature endPoint = null;
    
    /**
     * The goal point of navigation.
     */
    MapFeature goalPoint = null;
    
    /**
     * The results of search operations.
     */
    List searchResults = null;
    
    /**
     * A numeric marker depicting the current navigation state. 0 is the normal
     * state; 1 is set while the goal markers of a category are shown.
     */
    int navState = 0;
    
    /**
     * A listener to process cloud sign-in.
     */
    final com.fenrovia.floormap.Callback cloudListener = new CloudLoginListener(this);
    
    /**
     * The dialog box permitting the choice of a cloud building.
     */
    com.fenrovia.sailscloud.BuildingPicker cloudPicker = null;
    
    /**
     * The builder for the general error dialog box.
     */
    AlertDialog.Builder errorDialogBuilder = null;
    
    /**
     * Flag determining whether the destination list is showing.
     */
    boolean listShown = false;
    
    
        
    /**
     * The preview object to be used by the camera.
     */
    private SurfaceView cameraView = null;
        
    /**
     * The holder used by the preview interface.
     */
    private SurfaceHolder cameraHolder = null;
    
    /**
     * The object managing the camera.
     */
    Camera camera = null;
    
    /**
     * Flag demonstrating that the program is showing the preview surface.
     */
    private boolean previewing = false;
    
    /**
     * Global flag showing that the camera engine is active.
     */
    boolean cameraActive = false;
    
    /**
     * Flag demonstrating that a preview size has been set for the camera.
     */
    private boolean previewSizeSet = false;
            
    /**
     * The specialized object that manages the transparent camera preview.
     */
    SurfaceHolder.Callback surfaceCallback = new MapSurfaceCallback(this);
    
    
    
    /**
     * Gets the largest supported preview size that fits within the given
     * width and height.
     * 
     * @param width The maximum preview width.
     * @param height The maximum preview height.
     * @param parameters The viewing parameters being used by the camera.
     * @return Returns the chosen preview size, or null if none fits.
     */
    private Camera.Size findPreviewSize(int width, int height, 
            Camera.Parameters parameters)
    {
        // Tracks the best candidate so far; stays null when no supported size fits, which callers
        // must handle.
        Camera.Size size = null;
        
        for (Camera.Size candidate : parameters.getSupportedPreviewSizes())
        {
            // Both dimensions must fit; a size wider than the surface is skipped even if its area
            // is small.
            if ((candidate.width <= width) && (candidate.height <= height))
            {
                if (size == null)
                {
                    size = candidate;
                }
                
                else
                {
                    // Candidates are ranked by pixel area, so 640x480 (307200) beats 800x360
                    // (288000) although it is narrower.
                    int bestArea = size.width * size.height;
                    int candidateArea = candidate.width * candidate.height;
                    
                    // Strictly greater, so on equal area the size listed first by the camera is
                    // kept.
                    if (candidateArea > bestArea)
                    {
                        size = candidate;
                    }
                }
            }
        }
        
        return size;
    }
    
    /**
     * Attaches the camera to the preview surface and, if not done yet, sets
     * a preview size fitting the given dimensions.
     * 
     * @param width The available width.
     * @param height The available height.
     */
    void configurePreview(int width, int height)
    {
        // The surface may not exist yet when this runs; without it there is nothing to attach the
        // preview to.
        if ((camera != null) && (cameraHolder.getSurface() != null))
        {
            try
            {
                // Without a display the size stays unset, so resumePreview does not start a preview
                // that shows nothing; the surface callback comes again.
                camera.setPreviewDisplay(cameraHolder);
            }
            
            catch (Throwable t) { return; }
            
            // The size is chosen once; later surface changes keep the first size until the flag is
            // cleared.
            if (!previewSizeSet)
            {
                Camera.Parameters parameters =
                        camera.getParameters();
                Camera.Size size = findPreviewSize(width, height, parameters);
                
                if (size != null)
                {
                    parameters.setPreviewSize(size.width, size.height);
                    camera.setParameters(parameters);
                    // Only set when a fitting size exists; resumePreview refuses to start the
                    // preview until this is true.
                    previewSizeSet = true;
                }
            }
        }
    }
    
    /**
     * Starts the cloud when the screen opens: the sign-in screen without saved
     * credentials, the building CloudTokenListener saved with its token, or
     * else the building picker.
     */
    void startCloud()
    {
        String buildingId = getActivity().getSharedPreferences("saved_cloud_building", Context.MODE_PRIVATE).getString("buildingID", "");
        String token = getActivity().getSharedPreferences("user_token", Context.MODE_PRIVATE).getString("token", "");
        
        if (getActivity().getSharedPreferences("signin", Context.MODE_PRIVATE).getString("username", "").equals(""))
        {
            restartSignIn();
        }
        else if (!buildingId.equals("") && !token.equals(""))
        {
            // Shown first, as CloudLoginListener does: the load's callbacks close it.
            loadingDialog = ProgressDialog.show(getActivity(), "", getString(R.string.processing), true, false);
            loginAndLoad(token, buildingId);
        }
        else
        {
            showCloudPicker(cloudListener);
        }
    }
    
    /**
     * Shows the dialog for choosing a cloud building.
     */
    void showCloudPicker(com.fenrovia.floormap.Callback listener)
    {
        // Only one picker is kept; a previous one is closed before a new one replaces the field.
        if (cloudPicker != null)
        {
            cloudPicker.dismiss();
        }
        
        cloudPicker = new com.fenrovia.sailscloud.BuildingPicker(getActivity());
        cloudPicker.show();
        // The item listener is attached after show(), so the dialog's list exists by then.
        cloudPicker.buildingList.setOnItemClickListener(new FloorItemClickListener(this, listener));

        cloudPicker.refreshLayout.setRefreshing(false);
        cloudPicker.refreshLayout.setOnRefreshListener(new RefreshListener(this));
        cloudPicker.setOnShowListener(new DialogShowListener(this));
        
        ((MainActivity) getActivity()).mapClient.loadBuildings(new LoadListener(this));
    }
   
    /**
     * Callback allowing major actions to be taken from the function menu.
     * Receives function menu interactions and their relevant data, toggles
     * displays accordingly.
     * 
     * @param cat The category chosen.
     */
    void onCategorySelected(FunctionType cat)
    {
        // EXIT opens the destination list instead of showing goal markers like the other
        // categories.
        if (cat == FunctionType.EXIT)
        {
            MainActivity.category = "gateway";
            MainActivity.subCategory = null;
            
            showRouteList(MainActivity.category, MainActivity.subCategory);
        }
        
        else if (cat == FunctionType.FOOD)
        {
            MainActivity.category = "store";
            MainActivity.subCategory = "food";
            
            // A false result means no matching point is on the floor being browsed, though points
            // on other floors are still marked.
            if (!showGoalMarkers(MainActivity.category, MainActivity.subCategory))
            {
                Toast.makeText(getActivity(), 
                        String.format(getString(R.string.no_location_region), 
                            getString(R.string.food)),
                        Toast.LENGTH_LONG).
                        show();
            }
        }
        
        else if (cat == FunctionType.REFRESHMENT)
        {
            MainActivity.category = "store";
            MainActivity.subCategory = "drink";
            
            if (!showGoalMarkers(MainActivity.category, MainActivity.subCategory))
            {
                Toast.makeText(getActivity(), 
                        String.format(getString(R.string.no_location_region), 
                            getString(R.string.refreshment)),
                        Toast.LENGTH_LONG).
                        show();
            }
        }
        
        else if (cat == FunctionType.TOILET)
        {
            MainActivity.category = "facility";
            MainActivity.subCategory = "toilet";
            
            if (!showGoalMarkers(MainActivity.category, MainActivity.subCategory))
            {
                Toast.makeText(getActivity(), 
                        String.format(getString(R.string.no_location_region), 
                            getString(R.string.toilet)),
                        Toast.LENGTH_LONG).
                        show();
            }
        }
        
        else if (cat == FunctionType.SHOPPING)
        {
            MainActivity.category = "store";
            MainActivity.subCategory = "shopping";
            
            if (!showGoalMarkers(MainActivity.category, MainActivity.subCategory))
            {
                Toast.makeText(getActivity(), 
                        String.format(getString(R.string.no_location_region), 
                            getString(R.string.shopping)),
                        Toast.LENGTH_LONG).
                        show();
            }
        }
        
        else if (cat == FunctionType.ATM)
        {
            MainActivity.category = "facility";
            MainActivity.subCategory = "atm";
            
            if (!showGoalMarkers(MainActivity.category, MainActivity.subCategory))
            {
                Toast.makeText(getActivity(), 
                        String.format(getString(R.string.no_location_region), 
                            getString(R.string.atm)),
                        Toast.LENGTH_LONG).
                        show();
            }
        }
    }
    
    void showLoginError(String error)
    {
        // The builder is made once and reused, so each call sets the message and button anew.
        if (errorDialogBuilder == null)
        {
            errorDialogBuilder = new AlertDialog.Builder(getActivity());
            errorDialogBuilder.setTitle(R.string.error).setPositiveButton(
                        R.string.dg_yes, null).
                        setMessage(R.string.dg_internet_no_network);
        }
        
        // Only this exact server text switches the message and makes the button restart sign-in;
        // any other error shows the no-network message.
        if (error.equals("Incorrect username or password!!"))
        {
            errorDialogBuilder.setMessage(error);
            errorDialogBuilder.setPositiveButton(R.string.dg_yes, 
                        new DialogCancelListener(this));
        }
        else
        {
            errorDialogBuilder.setMessage(R.string.dg_internet_no_network).setPositiveButton(R.string.dg_yes, null);
        }
        
        // The dialog is shown on the UI thread because this may be called from a network callback.
        getActivity().runOnUiThread(new ShowDialogRunnable(this));
    }
    
    /**
     * Starts the login activity once more, encouraging the user to log in again
     * in the case of a failed attempt.
     */
    final void restartSignIn()
    {
        // Saved credentials are blanked before the sign-in screen opens, so a failed login is not
        // retried with them.
        SharedPreferences prefs = getActivity().getSharedPreferences("signin", Context.MODE_PRIVATE);
        
        prefs.edit().putString("username", "").commit();
        prefs.edit().putString("password", "").commit();
        
        Intent signinIntent = new Intent(getActivity(), SignInActivity.class);
        // Request code 1 identifies this sign-in result to the activity result handler.
        startActivityForResult(signinIntent, 1);
    }
    
    /**
     * Receives the sign-in (request code 1): the client gets a session with
     * the credentials SignInActivity checked and saved, and the picker opens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            SharedPreferences prefs = getActivity().getSharedPreferences("signin", Context.MODE_PRIVATE);
            ((MainActivity) getActivity()).mapClient.setSession(new Session(
                    prefs.getString("username", ""), prefs.getString("password", "")));
            showCloudPicker(cloudListener);
        }
    }
    
    /**
     * Creates the function items to be displayed on the screen.
     * 
     * @return Returns the generated list.
     */
    final List buildFunctionItems()
    {
        List list = new ArrayList();
        
        Activity activity = getActivity();
        
        // A detached fragment has no resources; an empty list is returned rather than failing.
        if (activity == null)
        {
            return list;
        }
        
        Resources res = activity.getResources();

        list.add(new FunctionItem(FunctionType.EXIT, res.getDrawable(R.drawable.exit),
                res.getString(R.string.exit)));
        
        list.add(new FunctionItem(FunctionType.FOOD, res.getDrawable(R.drawable.food),
                res.getString(R.string.food)));

        list.add(new FunctionItem(FunctionType.REFRESHMENT, 
                res.getDrawable(R.drawable.refreshment),
                res.getString(R.string.refreshment)));

        list.add(new FunctionItem(FunctionType.TOILET, res.getDrawable(R.drawable.toilet),
                res.getString(R.string.toilet)));

        list.add(new FunctionItem(FunctionType.SHOPPING, res.getDrawable(R.drawable.shopping),
                res.getString(R.string.shopping)));
        
        list.add(new FunctionItem(FunctionType.ATM, res.getDrawable(R.drawable.atm),
                res.getString(R.string.atm)));
        
        return list;
    }
    
    /**
     * Animates and hides the route list being shown.
     */
    final void hideRouteList()
    {
        FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.frameLayoutList);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.showlist);
        
        // The show animation is reused, played in reverse through the mirror interpolator, to hide
        // the list.
        animation.setInterpolator(new MirrorInterpolator());
        animation.setAnimationListener(new AnimationHideListener(this, frame));
        frame.startAnimation(animation);
        
        // Set at once, before the animation ends and the frame is hidden.
        listShown = false;
    }

    /**
     * Starts the camera preview if a preview size has been set and a camera
     * is open.
     */
    final void resumePreview()
    {
        // Starting the preview before a size is chosen is skipped; the surface callback is
        // expected to call this again later.
        if (previewSizeSet)
        {
            if (camera != null)
            {
                camera.startPreview();
                previewing = true;
                // The overlay is made mostly transparent so the camera image shows through.
                setOverlayAlpha(0.1f);
            }
        }
    }
    
    private void stopPreview()
    {
        // stopPreview is only called if the preview actually started; the camera is released
        // either way.
        if (previewing)
        {
            camera.stopPreview();
        }

        // Assumes a camera is open; called with camera null this throws.
        camera.release();
        camera = null;
        
        previewing = false;
        // The next camera gets its display and size anew from the surface callback.
        previewSizeSet = false;
        // Restores the overlay opacity lowered in resumePreview.
        setOverlayAlpha(1.0f);
    }
    
    final void startCamera()
    {
        camera = Camera.open();
        // The preview may not start here if no size has been set yet.
        resumePreview();

        cameraView.setVisibility(View.VISIBLE);
        // The camera view is made as tall as the root view is wide, giving a square preview.
        cameraView.getLayoutParams().height = rootView.getWidth();
        cameraActive = true;
    }

    final void stopCamera()
    {
        stopPreview();
        cameraView.setVisibility(View.GONE);
        cameraActive = false;
    }
    
    /**
     * Runs a UI update on the activity's thread, if the fragment is attached.
     */
    void refreshUi()
    {
        Activity activity = getActivity();
        
        if (activity != null)
        {
            activity.runOnUiThread(new SpinnerFillRunnable(this));
        }
    }

    void setOverlayAlpha(float alpha)
    {
        if (searchBar != null)
        {
            searchBar.setAlpha(alpha);
        }
        
        if (floorLayout != null)
        {
            floorLayout.setAlpha(alpha);
        }
    }
    
    void showDestination(MapFeature destination)
    {
        // The map switches floor only when the destination lies on a different floor than the one
        // browsed.
        if ((!destination.getLabel().equals(
                MainActivity.floorMapView.getCurrentBrowseFloorName())))
        {
            MainActivity.floorMapView.selectFloor(
                    destination.getLabel());
        }
        
        // Zooms before moving so the destination is centred at the new scale.
        MainActivity.floorMapView.setAnimationToZoom((byte) 20);
       
        
        // Clears all existing markers so only this destination remains marked.
        MainActivity.floorMapView.getMarkerManager().clearMarkers();
        if (MainActivity.mapManager.isDirectionValid())
            MainActivity.floorMapView.getMarkerManager().putMarker(
            destination,
            IconOverlay.createEndIcon(
            getActivity().getResources().getDrawable(R.drawable.destination)));
        else
            MainActivity.floorMapView.getMarkerManager().putMarker(
            destination,IconOverlay.createEndIcon(getActivity().getResources().getDrawable(R.drawable.map_destination)));
            
        MainActivity.floorMapView.setAnimationMoveMapTo(
        new GeoPoint(destination.getCenterY(), destination.getCenterX()));
        // Clears the center lock mode bit so the view stops following the locator and stays on the
        // destination.
        MainActivity.floorMapView.setMode(MainActivity.floorMapView.getMode() & ~FloorMapView.MODE_CENTER_LOCK);
        
        // While the start/end manager is previewing, a chosen place becomes the start; while a
        // refresh is pending, the end; otherwise a new route end with reset transfer info.
        if (MainActivity.startEndManager.isPreviewing)
        {
            MainActivity.startEndManager.setStartPoint(destination);
        } 
        
        else if (MainActivity.startEndManager.isPendingRefresh)
        {
            
            MainActivity.startEndManager.setEndPoint(destination);
        }
        
        else
        {
            slidingTransferInfo.reset();
            notifyBanner.setSelectedPath(destination);
            MainActivity.startEndManager.setEndPoint(destination);
        }
        
        // In state 4 the start and end markers are drawn again, since the marker clear above
        // removed them.
        if (navState == 4)
        {
            showRouteMarkers();
        }
    }
    
    void loadRouteList(String category, String subCategory)
    {
        List<Map<String, Object>>
                groups = new ArrayList<Map<String, Object>>();
        List<List<Map<String, MapFeature>>> children = new ArrayList<List<Map<String, MapFeature>>>();
 
        // Each floor from mapManager.getPageNames() is one group, named by the entry at the same
        // index in mapManager.getPageTitles().
        for (String page : (List<String>) MainActivity.mapManager.getPageNames())
        {
            Map<String, Object> group = new HashMap<String, Object>();
            group.put("group",
                    MainActivity.mapManager.getPageTitles().get(
                    MainActivity.mapManager.getPageNames().indexOf(page)));
            
            List<Map<String, MapFeature>> points = new ArrayList<Map<String, MapFeature>>();
            
            for (MapFeature point : (List<MapFeature>) MainActivity.mapManager.getPoints(page, category, subCategory))
            {
                // Points with a null or empty display name are left out of the list.
                if ((point.getDisplayName() != null) &&
                        (point.getDisplayName().length() != 0))
                {
                    Map<String, MapFeature> child = new HashMap<String, MapFeature>();
                    child.put("child", point);
                    points.add(child);
                }
            }
            
            // Floors with no listed points get no group, so group and child indices stay aligned.
            if (points.size() != 0)
            {
                groups.add(group);
                children.add(points);
            }
        }
        
        listAdapter = new RouteListAdapter(getActivity(), groups, children);
        expandableList.setAdapter(listAdapter);
    }
    
    /**
     * Draws the markers for the start and end points of navigation.
     */
    public void showRouteMarkers()
    {
        if (MainActivity.startEndManager.getStart() != null)
        {
            MainActivity.floorMapView.getMarkerManager().putMarker(
                    
                    MainActivity.startEndManager.getStart(),
                    IconOverlay.createStartIcon(
                            getResources().getDrawable(R.drawable.start_point)));
        }

        if (MainActivity.startEndManager.getEnd() != null)
        {
            MainActivity.floorMapView.getMarkerManager().putMarker(
                    MainActivity.startEndManager.getEnd(),
                    IconOverlay.createEndIcon(
                            getResources().getDrawable(R.drawable.map_destination)));
        }
    }

    /**
     * Redraws the start and end markers after the two points were swapped, so
     * the markers follow the points.
     */
    void onPointsChanged()
    {
        MainActivity.floorMapView.getMarkerManager().clearMarkers();
        showRouteMarkers();
    }

    /**
     * Displays the list of destinations.
     */
    void showRouteList(String category, String subCategory)
    {
        FrameLayout listFrame = (FrameLayout) rootView.findViewById(R.id.
                frameLayoutList);
        
        // The list layout is inflated fresh each time, replacing any earlier list view.
        View view = View.inflate(getActivity(), R.layout.expantablelist, null);
        listFrame.removeAllViews();
        listFrame.addView(view);
        
        ((TextView) rootView.findViewById(R.id.textViewListTitle)).setText(MainActivity.mapManager.getMapName());
        
        expandableList = (ExpandableListView)
                listFrame.findViewById(R.id.expandableListView);
        
        // Needs expandableList assigned above, as loadRouteList sets the adapter on it.
        loadRouteList(category, subCategory);
        
        expandableList.setOnChildClickListener(
                new RouteChildClickListener(this));
        
        rootView.findViewById(R.id.linearLayoutListTitle).setOnClickListener(
                new RouteCloseClickListener(this));
        
        (listFrame).setVisibility(View.VISIBLE);
        
        listFrame.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.showlist));
        
        listShown = true;
    }

    /**
     * Prepares the view of the map, assigning it certain graphics and listeners.
     */
    void initMapControls()
    {
        // Feature names are shown from their name field, with " - " removed.
        MapFeature.displayMode = 0;
        
        MainActivity.floorMapView.setLocatorMarkers(R.drawable.circle2, R.drawable.arrow2, null, 35);
        MainActivity.floorMapView.setLocatorMarkerVisible(true);
        // Positioning starts once a building is loaded, with the flags set in onCreateView.
        MainActivity.mapManager.startScanning();
        
        final Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner);
        
        // Opens the first floor only if the engine reports any floors.
        if (!MainActivity.mapManager.getPageNames().isEmpty())
        {
            MainActivity.floorMapView.selectFloor((String) MainActivity.mapManager.getPageNames().get(0));
        }

        spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this));
        
        MainActivity.floorMapView.setOnRegionClickListener(new RegionClickListener(this));
        MainActivity.floorMapView.setOnClickNothingListener(new NothingClickListener(this));
        MainActivity.floorMapView.setOnModeChangedListener(new ModeChangedListener(this));
    }
    
    /**
     * Shows the goal points on the floor map's view.
     * 
     * @param category The category of goal points to be shown.
     * @param subCategory The subcategory of goal points to be shown.
     * @return Returns a flag indicating whether goal positions of this 
     * designated type exist on the floor currently shown.
     */
    public boolean showGoalMarkers(String category, String subCategory)
    {
        // State 1 makes region and blank-map clicks be ignored while goal markers show.
        navState = 1;
        notifyBanner.hideInfo();
        // Removes old markers before placing the new category's markers.
        MainActivity.floorMapView.getMarkerManager().clearMarkers();
        boolean gotPoints = false;
        List floorPoints = new ArrayList();
        searchResults = new ArrayList();
        
        
        for (String page : (List<String>) MainActivity.mapManager.getPageNames())
        {
            
            for (MapFeature point : (List<MapFeature>) MainActivity.mapManager.getPoints(page,
                    category, subCategory))
            {
                // Only points on the browsed floor count towards the result and the position list;
                // all points are marked and added to the search results.
                if (MainActivity.floorMapView.getCurrentBrowseFloorName().equals(
                            page))
                {
                    
                    floorPoints.add(new GeoPoint(point.getCenterY(), point.getCenterX()));
                    gotPoints = true;
                }

                searchResults.add(point);
                
                MainActivity.floorMapView.getMarkerManager().putMarker(point,
                    IconOverlay.createEndIcon(
                    getResources().getDrawable(R.drawable.goal_pink)));
            }
        }
        
        Runnable zoomToPlaces = new PlaceListUpdater(this, floorPoints);
        // The position list is handled after 500 ms, letting the map finish drawing the new
        // markers first.
        new Handler().postDelayed(zoomToPlaces, 500);
        
        notifyBanner.showDetail(searchResults);
        
        return gotPoints;
    }
    
    /**
     * Toggles the function menu.
     * 
     * If the function menu is hidden, it opens the panel, displaying the
     * pop-up graphic. If it is displayed, the engine instructs it to close.
     */
    void toggleFunctionMenu()
    {
        if (!functionMenu.isOpen())
        {
            functionMenu.open();
        }
        
        else
        {
            functionMenu.close();
        }
    }
    
    /**
     * Loads the given cloud building and registers the engine listeners.
     */
    void loginAndLoad(String mapName, String cloudID)
    {
        MainActivity.mapManager.loadMapWithCache(mapName, cloudID, new LocateCallback(this));
        MainActivity.mapManager.setReadyListener(new PositioningListener(this));
        MainActivity.mapManager.setMessageListener(new LocationChangedListener(this));
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The activity must be a MainActivity; it is given a reference to this fragment for its
        // callbacks.
        MainActivity activity = (MainActivity) getActivity();
        activity.mapFragment = this;

        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        
        // Camera set-up
        
        cameraView = (SurfaceView)
                rootView.findViewById(R.id.svCamera);
        cameraHolder = cameraView.getHolder();
        cameraHolder.addCallback(surfaceCallback);
        // Push buffers are the surface type the older camera preview API expects.
        cameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        // A new engine is created with each view creation and stored statically, replacing any
        // earlier one.
        MainActivity.mapManager = new MapManager(activity);
        MainActivity.mapManager.setFlags(32);
        
        MainActivity.mapManager.setPositionListener(new RouteEngineCallback(this, activity));
        MainActivity.mapManager.setAutoUpdate(true);
        MainActivity.mapManager.setReversed(true);
        
        
        // The map view needs the engine set before it is added to the layout and before the
        // navigation handler is built.
        MainActivity.floorMapView = new FloorMapView(activity);
        MainActivity.floorMapView.setSAILSEngine(MainActivity.mapManager);
        slidingTransferInfo =  (SlidingTransferManager) rootView.findViewById(R.id.slidingTransferInfo);
        slidingTransferLayout =  (RelativeLayout) rootView.findViewById(R.id.slidingTransferLayout);
        leftArrow = (ImageView) rootView.findViewById(R.id.imageViewLeft);
        rightArrow = (ImageView)rootView.findViewById(R.id.imageViewRight);
        leftArrow.setVisibility(View.INVISIBLE);
        rightArrow.setVisibility(View.INVISIBLE);
               
        
        // Needs the engine, map view and transfer panel created above.
        MainActivity.navigationHandler = new NavigationHandler(getActivity(),
                MainActivity.mapManager,
                MainActivity.floorMapView, slidingTransferInfo);
                
        slidingTransferInfo.setRoutingManager(MainActivity.navigationHandler);
        FrameLayout frameLayout = ((FrameLayout) rootView.findViewById(R.id.frameLayout));
        frameLayout.addView(MainActivity.floorMapView);
        lockCenter = ((ImageView) rootView.findViewById(R.id.lockcenter));
        // The lock-centre button is hidden when the engine reports flag 256.
        lockCenter.setVisibility(MainActivity.mapManager.hasFlag(256) ? View.INVISIBLE : View.VISIBLE);
        backNaviButton = ((Button) rootView.findViewById(R.id.backNavibutton));
        backNaviButton.setVisibility(View.INVISIBLE);
        searchBar =  (LinearLayout)rootView.findViewById(R.id.searchBarLinearLayout);
        floorLayout =  (RelativeLayout)rootView.findViewById(R.id.floorRelativeLayout);
        cancelNaviLayout =  (RelativeLayout)rootView.findViewById(R.id.cancelNaviLayout);
        cancelNaviIcon = (ImageView)(rootView.findViewById(R.id.cancelNavi));
        cancelNaviText = (TextView)(rootView.findViewById(R.id.cancelNaviText));
        cancelNaviLayout.setVisibility(View.INVISIBLE);
        floorIndicator = (AutoResizeTextView)rootView.findViewById(R.id.floorIndicator);
        floorIndicator.setVisibility(View.INVISIBLE);
        routeFailLayout = (RelativeLayout) rootView.findViewById(R.id.routeFailInfoLayout);
        routeFailLayout.setVisibility(View.INVISIBLE);

        // The inflated view is discarded; it is not attached anywhere.
        View.inflate(activity, R.layout.function_layout, null);
        
        functionFrame = (FrameLayout)
                rootView.findViewById(R.id.frameLayoutFunction);
        
        // The menu gets the six items from buildFunctionItems, with 3 as its extra argument.
        functionMenu = new FunctionMenu(getActivity(), functionFrame,
                buildFunctionItems(), 3);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.showfunction);
        animation.setInterpolator(new MirrorInterpolator());
        functionMenu.setShowAnimation(animation);
        // The hide animation is the show animation played forwards, while the show animation is
        // reversed.
        Animation hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.showfunction);
        functionMenu.setHideAnimation(hideAnimation);
        functionMenu.setListener(
                new RouteUpdateListener(this));
        rootView.findViewById(R.id.functionButton).setOnClickListener(
                new FunctionMenuClickListener(this));
       
        ToggleViewsClickListener listener = 
                new ToggleViewsClickListener(this);
        
        cancelNaviLayout.setOnClickListener(listener);
        RelativeLayout panel = (RelativeLayout) 
                rootView.findViewById(R.id.frameLayoutNotification);
        notifyBanner = new ArrangePanel(panel);
        notifyBanner.setShowAnimation(
                AnimationUtils.loadAnimation(getActivity(), R.anim.shownotification));
        notifyBanner.setHideAnimation(
                AnimationUtils.loadAnimation(getActivity(), R.anim.hidenotification));
        notifyBanner.setTitleView(R.id.textViewMainNotify);
        notifyBanner.setInfoView(R.id.textViewSubNotify);
        
        MainActivity.searchPanel = new SearchPanel(activity,
                MainActivity.mapManager,
                (FrameLayout) rootView.findViewById(R.id.frameLayoutSearch));
        searchBar.setOnClickListener(new SearchBarClickListener());
        
        // Set up after the search panel and banner exist, since setup takes both.
        MainActivity.startEndManager = (StartEndManager)
                rootView.findViewById(R.id.start_end_frame);
        
        MainActivity.startEndManager.setup(
                MainActivity.navigationHandler,
                MainActivity.searchPanel,
                notifyBanner,
                slidingTransferInfo);
        
        // Posted so it runs after the map view is laid out.
        MainActivity.floorMapView.post(new MapTouchSetupRunnable(this));

        MainActivity.floorMapView.setOnFloorChangedListener(new FloorLoadedListener(this));
        
        RelativeLayout changeFloorButton =  (RelativeLayout)(rootView.findViewById(R.id.floorRelativeLayout));
        Spinner spinner = ((Spinner) rootView
                .findViewById(R.id.spinner));
        changeFloorButton.setOnClickListener(new SpinnerClickListener(this, spinner));
        
        backNaviButton.setOnClickListener(new ModeClickListener(this));
        lockCenter.setOnClickListener(new LocateClickListener(this));
        
        startCloud();
        return rootView;
    }

    @Override
    public void onPause()
    {
        // The camera is released on pause so other apps can use it; cameraActive stays true so
        // onResume reopens it.
        if (cameraActive)
        {
            stopPreview();
        }
        // Scanning and the sensors stop while the app is not in front; onResume restarts them.
        MainActivity.floorMapView.pauseLocation();

        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        if (cameraActive)
        {
            // Reopens the camera released in onPause; the surface callback gives it its display and
            // size and starts the preview.
            camera = Camera.open();
            resumePreview();
        }
        
        // Only once a loaded building has started positioning.
        if (MainActivity.mapManager.model.started)
        {
            MainActivity.mapManager.startScanning();
        }
    }
}
