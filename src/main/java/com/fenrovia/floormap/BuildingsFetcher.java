/*
 * Fetches the building list on a background thread, sending the session cookie and using the
 * client's parameters, which turn redirects off. A 200 replaces client.buildings with one Building
 * per JSON entry. A 302 starts AuthTask with a BuildingsRetryCallback that repeats the load. Any
 * other status or a failure reaches the callback's onError.
 */
package com.fenrovia.floormap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BuildingsFetcher implements Runnable{

  final MapClient client;
  final Callback callback;

  BuildingsFetcher(MapClient client, Callback callback){
    this.client = client;
    this.callback = callback;
  }

  @Override
  public void run() {
      HttpClient httpClient = MapClient.createHttpClient(this.client.httpParams);
      HttpGet request =
          new HttpGet(MapClient.serverUrl + MapClient.buildingListPath);

      // The header is the cookie that an earlier AuthTask stored on the session.
      request.setHeader(client.session.cookie);

      try {
        HttpResponse response = httpClient.execute(request);
        int httpCode = response.getStatusLine().getStatusCode();
        if (httpCode == 200) {
          String resp = EntityUtils.toString(response.getEntity());
          JSONArray buildingsJsonArray = new JSONArray(resp);
          // The list is cleared before parsing, so a JSONException partway through leaves only the
          // entries read so far.
          client.buildings.clear();

          for (int i = 0; i < buildingsJsonArray.length(); i++) {
            Building bldg = new Building();

            JSONObject bldg_json = buildingsJsonArray.getJSONObject(i);
            bldg.name = bldg_json.getString("name");
            bldg.id = bldg_json.getString("_id");
            bldg.desc = bldg_json.getString("desc");
            bldg.upFloor = bldg_json.getInt("upfloor");
            bldg.downFloor = bldg_json.getInt("downfloor");
            bldg.pub = bldg_json.getBoolean("pub");
            // mapzip is optional: "a.zip" becomes serverUrl + "/building/getMapzip?mapzip=a.zip".
            // Every other field is required, and a missing one throws JSONException.
            if(!bldg_json.isNull("mapzip")){
              bldg.mapZipUrl = MapClient.mapZipUrl + bldg_json.getString("mapzip");
            }

            client.buildings.add(bldg);
          }

          // The callback is used without a null check throughout, so callers must pass one.
          callback.onSuccess("");

        } else if(response.getStatusLine().getStatusCode() == 302){

          client.authenticate(new BuildingsRetryCallback(this));

        } else {
          String resp = EntityUtils.toString(response.getEntity());
          callback.onError(resp);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        callback.onError(e.toString());
      } catch (ClientProtocolException e) {
        e.printStackTrace();
        callback.onError(e.toString());
      } catch (IOException e) {
        e.printStackTrace();
        callback.onError(e.toString());
      }
  }
}
