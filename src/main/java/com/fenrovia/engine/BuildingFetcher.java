package com.fenrovia.engine;

import a.a.b.b.f_2;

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
        a.a.b.b.j ret = owner.createHttpClient(owner.httpClient);

        a.a.b.b.c.h getBuilding = new a.a.b.b.c.h(owner.baseUrl + owner.buildingPath +
                buildingId);

        getBuilding.a(owner.headers);
        try {
            a.a.b.s rsp = ret.a(getBuilding);

            if(rsp.a().b() == 200) {

                String json = a.a.b.n.f.c(rsp.b());
                owner.building = new MapFileInfo();

                JSONObject buildingJson = new JSONObject(json);
                owner.building.url = buildingJson.getString("name");
                owner.building.title = buildingJson.getString("_id");
                owner.building.filePath = buildingJson.getString("desc");

                owner.building.width = buildingJson.getInt("upfloor");
                owner.building.height = buildingJson.getInt("downfloor");

                owner.building.cached = buildingJson.getBoolean("pub");
                if (!buildingJson.isNull("mapzip"))
                    owner.building.cacheName = owner.mapZipUrlPrefix + buildingJson.getString("mapzip");
                if (!buildingJson.isNull("mapzipUpdateTime")) {
                    owner.building.checksum = buildingJson.getString("mapzipUpdateTime");
                }

                callback.onSuccess("");

            } else if (rsp.a().b() == 302) {

                String errorMsg = a.a.b.n.f.c(rsp.b());
                callback.onFailure(errorMsg);

            }

        } catch ( JSONException e) {
            e.printStackTrace();
            callback.onFailure(e.toString());
        } catch (f_2 e) {
            e.printStackTrace();
            callback.onFailure(e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e.toString());
        }
    }
}
