/*
 * Runs after the cloud client's authenticate call succeeds. It clears the map and its markers,
 * saves the selected building's id and any login token to private preferences, then has
 * MapFragment.loginAndLoad load that building. On failure it only dismisses the loading dialog
 * that CloudLoginListener opened before authenticating. MapFragment.startCloud reads both saved
 * values on the next start, so it can load directly without showing the picker.
 */
package com.fenrovia.mymap;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Performs actions assuming that a successful connection to the server has
 * taken place.
 */
class CloudTokenListener implements com.fenrovia.floormap.Callback
{
    final CloudLoginListener loginListener;
    
    CloudTokenListener(CloudLoginListener listener)
    {
        loginListener = listener;
    }

    @Override
    public void onSuccess(String message)
    {
        // The previous building's map and markers are cleared before the new one loads.
        MainActivity.floorMapView.clearMap();
        MainActivity.floorMapView.getMarkerManager().clearMarkers();
        
        // Save current building ID to preferences.
        //
        SharedPreferences prefs = loginListener.fragment.getActivity().
                getSharedPreferences("saved_cloud_building", Context.MODE_PRIVATE);
        // commit writes synchronously; startCloud reads buildingID from this file, and only loads
        // directly when a token is also saved.
        prefs.edit().putString("buildingID",
                ((MainActivity) loginListener.fragment.
                            getActivity()).mapClient.getSelectedBuilding().id).
                commit();
        
        // Store the login token, if there is one.
        //
        SharedPreferences userPrefs = loginListener.fragment.getActivity().
                getSharedPreferences("user_token", Context.MODE_PRIVATE);
        
        // An empty token skips saving, so any token saved earlier stays in the file.
        if (!((MainActivity) loginListener.fragment.
                getActivity()).mapClient.getToken().equals(""))
        {
            userPrefs.edit().putString("token", 
                    ((MainActivity) loginListener.fragment.
                            getActivity()).mapClient.getToken()).
                    commit();

            loginListener.fragment.loginAndLoad(
                    ((MainActivity) loginListener.fragment.
                            getActivity()).mapClient.getToken(),
                    
                    ((MainActivity) loginListener.fragment.
                            getActivity()).mapClient.
                            getSelectedBuilding().id);
        }
        
        // Without a token, load using the default value instead.
        //
        else
        {
            // MainActivity.defaultMapName takes the token's place as loginAndLoad's first
            // argument, which goes to mapManager.loadMapWithCache.
            loginListener.fragment.loginAndLoad(MainActivity.defaultMapName,
                    
                    ((MainActivity) 
                            loginListener.fragment.getActivity()).
                            mapClient.getSelectedBuilding().id);
        }
    }
    
    @Override
    public void onError(String message)
    {
        // Only the dialog is closed here; the picker is not reopened.
        loginListener.fragment.loadingDialog.dismiss();
    }
}
