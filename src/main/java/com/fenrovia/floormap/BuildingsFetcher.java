package com.fenrovia.floormap;

import a.a.b.b.f_2;
import a.a.b.s;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the building list on a background thread and replaces the client's list with it.
 */
class BuildingsFetcher implements Runnable{

  final MapClient client;
  final Callback callback;

  BuildingsFetcher(MapClient client, Callback callback){
    this.client = client;
    this.callback = callback;
  }

  @Override
  public void run() {
      a.a.b.b.j httpClient = MapClient.createHttpClient(this.client.httpClient);
      a.a.b.b.c.h request =
          new a.a.b.b.c.h(MapClient.serverUrl + MapClient.buildingListPath);

      // The session cookie must be set before loadBuildings runs, or this call gets a null cookie.
      request.b(client.session.cookie);

      try {
        s response = httpClient.a(request);
        int httpCode = response.a().b();
        if (httpCode == 200) {
          String resp = a.a.b.n.f.c(response.b());
          JSONArray buildingsJsonArray = new JSONArray(resp);
          // Cleared only after the reply parses as an array. A missing field later in the loop
          // leaves the list partly filled.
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
            if(!bldg_json.isNull("mapzip")){
              // The stored value is a server-side name, so the full download URL is built here.
              bldg.mapZipUrl = MapClient.mapZipUrl + bldg_json.getString("mapzip");
            }

            client.buildings.add(bldg);
          }

          callback.onSuccess("");

        } else if(response.a().b() == 302){

          // A 302 response means the session has expired, so it logs in again and reruns the fetch
          // from the retry callback.
          client.authenticate(new BuildingsRetryCallback(this));

        } else {
          String resp = a.a.b.n.f.c(response.b());
          callback.onError(resp);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        callback.onError(e.toString());
      } catch (f_2 e) {
        e.printStackTrace();
        callback.onError(e.toString());
      } catch (IOException e) {
        e.printStackTrace();
        callback.onError(e.toString());
      }
  }
}
