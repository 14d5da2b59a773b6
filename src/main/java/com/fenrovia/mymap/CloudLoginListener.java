package com.fenrovia.mymap;

import android.app.ProgressDialog;

/**
 * Shows a progress dialog once the user has signed in to the cloud and
 * continues with the cloud client.
 */
class CloudLoginListener implements com.fenrovia.floormap.Callback
{
    final MapFragment fragment;
    
    CloudLoginListener(MapFragment mapFragment)
    {
        fragment = mapFragment;
    }

    @Override
    public void onSuccess(String message)
    {
        // The dialog cannot be cancelled; CloudTokenListener.onError, LocateCallback.onFailure and
        // DismissProgressRunnable close it.
        fragment.loadingDialog = ProgressDialog.show(fragment.getActivity(), "", fragment.getString(R.string.processing), true, false);
        ((MainActivity) fragment.getActivity()).mapClient.authenticate(
                new CloudTokenListener(this));
    }

    /**
     * Failure is ignored here.
     */
    @Override
    public void onError(String message)
    {
        
    }
}
