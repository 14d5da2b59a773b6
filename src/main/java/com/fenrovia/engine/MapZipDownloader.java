/*
 * Downloads the current building's map zip on a worker thread. It sends a GET to
 * owner.building.mapZipUrl with the shared headers and streams a 200 response into map.zip in the
 * owner's cache directory. It then points both building.mapZipFile and owner.mapFile at that file
 * and calls onSuccess. Other statuses and I/O errors end in onFailure.
 */
package com.fenrovia.engine;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class MapZipDownloader implements Runnable{
    final BuildingClient owner;
    final LoadListener callback;

    MapZipDownloader(BuildingClient owner, LoadListener callback){
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpClient client = owner.createHttpClient(owner.httpParams);
        // downloadMapZip starts this thread only after checking that mapZipUrl is not null.
        HttpGet downloadHttp = new HttpGet(owner.building.mapZipUrl);

        downloadHttp.setHeaders(owner.headers);

        try {
            HttpResponse rsp = client.execute(downloadHttp);
            if (rsp.getStatusLine().getStatusCode() == 200) {
                HttpEntity zipEntity = rsp.getEntity();

                // The same path is overwritten on each download; if the write fails, a partial
                // file can remain, but mapFile is set only after the write completes.
                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(owner.cacheDir + "/map.zip"));
                try {
                    zipEntity.writeTo(os);
                    os.flush();
                } finally {
                    os.close();
                }
                owner.building.mapZipFile = new File(owner.cacheDir + "/map.zip");
                owner.mapFile = owner.building.mapZipFile;
                callback.onSuccess("");
            } else if (rsp.getStatusLine().getStatusCode() == 302) {
                String errorMsg = EntityUtils.toString(rsp.getEntity());
                callback.onFailure(errorMsg);
            } else{
                // Statuses other than 200 and 302 fail with an empty message.
                callback.onFailure("");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            callback.onFailure(e.toString());

        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e.toString());
        }
    }
}
