/*
 * Fetches one building's metadata on a worker thread and stores it on the owning client. It sends
 * a GET to baseUrl + buildingPath + id with the shared headers, parses a 200 response's JSON into
 * a new MapFileInfo on owner.building and calls onSuccess. Any other status, as well as JSON or
 * I/O errors, ends in onFailure with a message. The client made for the run is shut down when the
 * run ends.
 */
package com.fenrovia.engine;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class BuildingFetcher implements Runnable{
    final BuildingClient owner;
    final String buildingId;
    final LoadListener callback;

    BuildingFetcher(BuildingClient owner, String id, LoadListener callback){
        this.owner = owner;
        this.buildingId = id;
        this.callback = callback;
    }
    @Override
    public void run() {
        // A fresh client is made for each run and torn down in the finally block, so no
        // connections outlive the fetch.
        HttpClient client = owner.createHttpClient(owner.httpParams);

        HttpGet getBuilding = new HttpGet(owner.baseUrl + owner.buildingPath +
                buildingId);

        getBuilding.setHeaders(owner.headers);
        try {
            HttpResponse rsp = client.execute(getBuilding);

            if(rsp.getStatusLine().getStatusCode() == 200) {

                String json = EntityUtils.toString(rsp.getEntity());
                // The old record is replaced before parsing, so if a required key is missing
                // partway through, owner.building keeps only the fields read so far.
                owner.building = new MapFileInfo();

                JSONObject buildingJson = new JSONObject(json);
                // getString and getInt throw JSONException for a missing key, which leads to the
                // onFailure path below.
                owner.building.name = buildingJson.getString("name");
                owner.building.id = buildingJson.getString("_id");
                owner.building.desc = buildingJson.getString("desc");

                owner.building.upFloor = buildingJson.getInt("upfloor");
                owner.building.downFloor = buildingJson.getInt("downfloor");

                owner.building.pub = buildingJson.getBoolean("pub");
                // isNull is true both for an absent key and for JSON null, and mapZipUrl then
                // stays null, so a later downloadMapZip reports that there is no map zip;
                // "mapzip":"a.zip" gives mapZipUrlPrefix + "a.zip".
                if (!buildingJson.isNull("mapzip"))
                    owner.building.mapZipUrl = owner.mapZipUrlPrefix + buildingJson.getString("mapzip");
                if (!buildingJson.isNull("mapzipUpdateTime")) {
                    owner.building.mapZipUpdateTime = buildingJson.getString("mapzipUpdateTime");
                }

                callback.onSuccess("");

            } else if (rsp.getStatusLine().getStatusCode() == 302) {

                // A 302 arrives here only because redirects are turned off in the owner's params.
                String errorMsg = EntityUtils.toString(rsp.getEntity());
                callback.onFailure(errorMsg);

            } else {
                // Any other status (such as 404 for a building the cloud no longer has) fails too,
                // so the caller's loading dialog closes.
                callback.onFailure(EntityUtils.toString(rsp.getEntity()));
            }

        } catch ( JSONException e) {
            e.printStackTrace();
            callback.onFailure(e.toString());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            callback.onFailure(e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e.toString());
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
