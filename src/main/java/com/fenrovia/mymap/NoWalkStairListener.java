package com.fenrovia.mymap;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class NoWalkStairListener implements CompoundButton.OnCheckedChangeListener
{
    final StartEndManager manager;
    final NavigationHandler navigator;
    final SharedPreferences prefs;
    
    NoWalkStairListener(StartEndManager startEndManager, NavigationHandler navigationHandler, SharedPreferences preferences)
    {
        this.manager = startEndManager;
        this.navigator = navigationHandler;
        this.prefs = preferences;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // The checked state selects routing mode 4 (escalators and elevators, no stairs), otherwise
        // mode 0, and the choice is stored under noWalkStair. commit() writes synchronously.
        if (isChecked)
        {
            navigator.mapView.getRoutingManager().setStyleMode(4);
            prefs.edit().putBoolean("noWalkStair", true).commit();
        }
        else
        {
            navigator.mapView.getRoutingManager().setStyleMode(0);
            prefs.edit().putBoolean("noWalkStair", false).commit();
        }
    }
}
