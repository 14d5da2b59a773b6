/*
 * Downloads the selected building's map zip on a background thread to map.zip in the client's
 * cache directory, overwriting any earlier file, and records that file on the building. A 302
 * starts AuthTask with a MapZipRetryCallback, which calls downloadMapZip again so the building and
 * URL checks run anew.
 */
package com.fenrovia.floormap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class MapZipDownloader implements Runnable{

  final MapClient client;
  final Callback callback;

  MapZipDownloader(MapClient client, Callback callback){
    this.client = client;
    this.callback = callback;
  }

  @Override
  public void run() {
    HttpClient httpClient = MapClient.createHttpClient(client.httpParams);
    // selectedBuilding and cacheDir are read when the task runs; downloadMapZip has already
    // checked the building and set cacheDir.
    HttpGet httpget = new HttpGet(client.selectedBuilding.mapZipUrl);

    httpget.setHeader(client.session.cookie);

    try {

      HttpResponse response = httpClient.execute(httpget);
      int httpCode = response.getStatusLine().getStatusCode();
      if (httpCode == 200) {

        HttpEntity zipEntity = response.getEntity();

        // If writing fails, the building's mapZipFile stays unchanged.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(client.cacheDir + "/map.zip"));
        // The stream is closed even when writeTo throws, and that IOException then reaches onError
        // below.
        try {
          zipEntity.writeTo(bos);
          bos.flush();
        } finally {
          bos.close();
        }

        client.selectedBuilding.mapZipFile = new File(client.cacheDir + "/map.zip");
        callback.onSuccess("");

      } else if (httpCode == 302) {
        client.authenticate(new MapZipRetryCallback(this));
      }else{
        String resp = EntityUtils.toString(response.getEntity());
        callback.onError(resp);
      }

    } catch (ClientProtocolException e) {
      e.printStackTrace();
      callback.onError(e.toString());
    } catch (IOException e) {
      e.printStackTrace();
      callback.onError(e.toString());
    }
  }
}
