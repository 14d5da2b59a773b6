package com.fenrovia.engine;

import a.a.b.e_2;
import a.a.b.k.b;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class BuildingClient
{

    private static final String TAG = BuildingClient.class.getSimpleName();

    static String buildingPath = "/building/read/";

    private static String globalVersionPath = "/sdk/globalVersion/read";
    // Authorization, Verifier and Version headers sent with every request
    static e_2[] headers = new e_2[3];

    // Base64 hash of the signing certificate followed by the package name
    private static String signatureKey = null;
    private static String apiKey = null;
    static String baseUrl = "http://cloud.mapservice.example";
    static String mapZipUrlPrefix = baseUrl + "/building/getMapzip?mapzip=";

    private Context context;
    final b httpClient;

    File cacheDir = null;
    private File tempDir = null;

    MapFileInfo building = new MapFileInfo();
    File mapFile = null;


    public BuildingClient(Context context) {


        this.context = context;

        httpClient = new  b();
        a.a.b.k.c.c(httpClient, 10000);
        a.a.b.k.c.a(httpClient, 20000);
        a.a.b.b.d.b.a(httpClient, false);

        try
        {
            Log.d("Package Name: ", this.context.getPackageName());

            PackageInfo info = this.context.getPackageManager().getPackageInfo(
                    this.context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                String sign = Base64.encodeToString(md.digest(), 0);
                Log.d("Hash key:", sign);

                signatureKey = sign.replace("\n","") +
                        ";" + this.context.getPackageName();
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("name not found", e.toString());
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("no such an algorithm", e.toString());
        }
        catch (Exception e)
        {
            Log.e("exception", e.toString());
        }
    }

    public static a.a.b.b.j createHttpClient(a.a.b.k.e params){

        a.a.b.b.j ret;
        try {

            KeyStore unkStore = KeyStore.getInstance(KeyStore.getDefaultType());
            unkStore.load(null, null);
            a.a.b.e.e.h unkSF = new TlsSocketFactory(unkStore);

            if (params == null) {
                params = new b();
            }

            a.a.b.k.f.a(params, a.a.b.v.c);

            a.a.b.k.f.a(params, "UTF-8");

            a.a.b.e.c.i schReg = new a.a.b.e.c.i();
            schReg.a(new a.a.b.e.c.e("http", a.a.b.e.c.d.b(), 80));
            schReg.a(new a.a.b.e.c.e("https", unkSF, 443));

            a.a.b.h.c.a.h ccm = new a.a.b.h.c.a.h(params, schReg);

            ret = new a.a.b.h.b.k(ccm, params);
        } catch (Exception e) {
            ret = new a.a.b.h.b.k();
        }
        return ret;
    }

    void setTimeouts(int connection, int socket)
    {

        if (connection != 0) {
            a.a.b.k.c.c(httpClient, connection);
        }

        if (socket != 0) {
            a.a.b.k.c.a(httpClient, socket);
        }
    }

    void downloadMapZip( final LoadListener callback)
    {

        if (!isNetworkAvailable())
            callback.onFailure("no internet");
        else {

            if (cacheDir == null)
                cacheDir = context.getCacheDir();
            if (building.cacheName == null)
                callback.onFailure("no map zip in this building");
            else {

                Thread downloadTask = new Thread(new MapZipDownloader(this,callback));
                downloadTask.start();
            }
        }
    }

     void setHeaders(String token)
    {
        String  verifier = signatureKey;
        String version = MapManager.scaleText;

        headers[0] = new AuthorizationHeader(this,token);
        headers[1] = new VerifierHeader(this,verifier);
        headers[2] = new VersionHeader(this,version);

    }

     void fetchBuilding(String buildingId, final LoadListener callback)
    {
        Thread fetchTask = new Thread(new BuildingFetcher(this, buildingId, callback));
        fetchTask.start();

    }
    
    
    public boolean isNetworkAvailable() {
        Context context = this.context;
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
