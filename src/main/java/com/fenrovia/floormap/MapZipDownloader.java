package com.fenrovia.floormap;

import a.a.b.b.f_2;
import a.a.b.k_2;
import a.a.b.s;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads the selected building's zip to cacheDir/map.zip, overwriting any earlier download.
 */
class MapZipDownloader implements Runnable{

  final MapClient client;
  final Callback callback;

  MapZipDownloader(MapClient client, Callback callback){
    this.client = client;
    this.callback = callback;
  }

  @Override
  public void run() {
    a.a.b.b.j http_client = MapClient.createHttpClient(client.httpClient);
    a.a.b.b.c.h httpget = new a.a.b.b.c.h(client.selectedBuilding.mapZipUrl);

    httpget.b(client.session.cookie);

    try {

      s response = http_client.a(httpget);
      int httpCode = response.a().b();
      if (httpCode == 200) {

        k_2 post_entity = response.b();

        // If writing fails, the stream is not closed and the building's mapZipFile stays
        // unchanged.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(client.cacheDir + "/map.zip"));
        post_entity.a(bos);
        bos.flush();
        bos.close();

        client.selectedBuilding.mapZipFile = new File(client.cacheDir + "/map.zip");
        callback.onSuccess("");

      } else if (httpCode == 302) {
        // A 302 response means the login has lapsed; the download is retried after
        // re-authentication.
        client.authenticate(new MapZipRetryCallback(this));
      }else{
        String resp = a.a.b.n.f.c(response.b());
        callback.onError(resp);
      }

    } catch (f_2 e) {
      e.printStackTrace();
      callback.onError(e.toString());
    } catch (IOException e) {
      e.printStackTrace();
      callback.onError(e.toString());
    }
  }
}
