/*
 * Bridges AuthTask back to BuildingsFetcher: a successful login restarts the whole building load
 * with the original callback, and a failed one passes its message on.
 */
package com.fenrovia.floormap;

class BuildingsRetryCallback implements Callback{

  final BuildingsFetcher fetcher;

  BuildingsRetryCallback(BuildingsFetcher fetcher){

    this.fetcher = fetcher;
  }

  @Override
  public void onSuccess(String message) {

    fetcher.client.loadBuildings(fetcher.callback);
  }

  @Override
  public void onError(String message) {

    fetcher.callback.onError(message);
  }
}
