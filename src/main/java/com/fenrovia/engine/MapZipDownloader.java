package com.fenrovia.engine;

import a.a.b.b.f_2;
import a.a.b.k_2;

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
        a.a.b.b.j ret = owner.createHttpClient(owner.httpClient);
        a.a.b.b.c.h downloadHttp = new a.a.b.b.c.h(owner.building.cacheName);

        downloadHttp.a(owner.headers);

        try {
            a.a.b.s rsp = ret.a(downloadHttp);
            if (rsp.a().b() == 200) {
                k_2 zipEntity = rsp.b();

                BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(owner.cacheDir + "/map.zip"));
                zipEntity.a(os);
                os.flush();
                os.close();
                owner.building.cacheFile = new File(owner.cacheDir + "/map.zip");
                owner.mapFile = owner.building.cacheFile;
                callback.onSuccess("");
            } else if (rsp.a().b() == 302) {
                String errorMsg = a.a.b.n.f.c(rsp.b());
                callback.onFailure(errorMsg);
            } else{
                callback.onFailure("");
            }
        } catch (f_2 e) {
            e.printStackTrace();
            callback.onFailure(e.toString());

        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(e.toString());
        }
    }
}
