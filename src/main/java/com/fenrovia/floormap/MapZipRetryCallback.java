/*
 * After AuthTask finishes, either restarts the map zip download with the original callback or
 * forwards the login error to it.
 */
package com.fenrovia.floormap;

class MapZipRetryCallback implements Callback{

  final MapZipDownloader fetcher;

  MapZipRetryCallback(MapZipDownloader fetcher){
    this.fetcher = fetcher;
  }

  @Override
  public void onSuccess(String message) {
    fetcher.client.downloadMapZip(fetcher.callback);
  }

  @Override
  public void onError(String message) {

    fetcher.callback.onError(message);
  }
}
