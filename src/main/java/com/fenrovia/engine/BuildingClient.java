/*
 * Holds the engine's shared HTTP settings, the app-signature identity and the current building
 * record, and hands work to background threads. fetchBuilding and downloadMapZip each start a
 * Runnable that builds a client through createHttpClient, sends the static headers and writes its
 * results back into building, cacheDir and mapFile. Until setHeaders runs, the headers array holds
 * nulls, so it is meant to be called before either request. downloadMapZip relies on a prior fetch
 * having filled building.mapZipUrl. The static fields are shared by every instance.
 */
package com.fenrovia.engine;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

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

    /**
     * Appended to baseUrl and then the building id, so id "abc" is read from baseUrl +
     * "/building/read/abc".
     */
    static String buildingPath = "/building/read/";

    private static String globalVersionPath = "/sdk/globalVersion/read";
    // Authorization, Verifier and Version headers sent with every request
    static Header[] headers = new Header[3];

    // Base64 hash of the signing certificate followed by the package name
    private static String signatureKey = null;
    private static String apiKey = null;
    // The system property "fenrovia.cloud.url" points the engine at another server, the same one as
    // MapClient's.
    static String baseUrl = System.getProperty("fenrovia.cloud.url", "https://cloud.mapservice.example");
    /**
     * Computed once when the class loads, so a later change to baseUrl does not reach this prefix.
     */
    static String mapZipUrlPrefix = baseUrl + "/building/getMapzip?mapzip=";

    private Context context;
    /**
     * Every client made for this instance reads these params, so a change made by setTimeouts
     * applies to all later requests.
     */
    final BasicHttpParams httpParams;

    File cacheDir = null;
    private File tempDir = null;

    /**
     * Starts empty; BuildingFetcher replaces it with a new record on each successful fetch.
     */
    MapFileInfo building = new MapFileInfo();
    File mapFile = null;


    public BuildingClient(Context context) {


        this.context = context;

        httpParams = new  BasicHttpParams();
        // Values are in milliseconds: 10 s to open a connection and 20 s of silence while waiting
        // for data.
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        // With redirects off, a 302 reaches the fetchers as is, and they treat it as a failure
        // carrying the response body.
        HttpClientParams.setRedirecting(httpParams, false);

        try
        {
            Log.d("Package Name: ", this.context.getPackageName());

            PackageInfo info = this.context.getPackageManager().getPackageInfo(
                    this.context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Each pass overwrites signatureKey, so when the package has several signatures only
            // the last one is kept; if the lookup throws, the key keeps its earlier value, which
            // is null at first.
            for (Signature signature : info.signatures)
            {
                // "SHA" is SHA-1, whose 20-byte digest Base64-encodes to 28 characters.
                MessageDigest digest = MessageDigest.getInstance("SHA");
                digest.update(signature.toByteArray());

                // Base64.DEFAULT ends the output with a line break, which is stripped below before
                // the package name is appended after a semicolon.
                String sign = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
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
            // Any other failure is only logged, so the constructor never throws and the rest of
            // the client still works without a signature key.
            Log.e("exception", e.toString());
        }
    }

    /**
     * Builds a client whose https scheme uses TlsSocketFactory and whose connections come from a
     * thread-safe pool. It sets the HTTP version and charset directly on the params passed in, so
     * the caller's httpParams are changed as well. On any exception it returns a DefaultHttpClient
     * with default settings, which drops the given timeouts and the redirect setting.
     */
    public static HttpClient createHttpClient(HttpParams params){

        HttpClient ret;
        try {

            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls creates an empty keystore, which KeyStore requires before use;
            // certificate checks are done by the factory's own SSLContext.
            trustStore.load(null, null);
            SSLSocketFactory socketFactory = new TlsSocketFactory(trustStore);

            if (params == null) {
                params = new BasicHttpParams();
            }

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", socketFactory, 443));

            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, schReg);

            ret = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            ret = new DefaultHttpClient();
        }
        return ret;
    }

    /**
     * A value of 0 means leave the current setting, so a timeout cannot be set to 0 (infinite)
     * here; values are in milliseconds.
     */
    void setTimeouts(int connection, int socket)
    {

        if (connection != 0) {
            HttpConnectionParams.setConnectionTimeout(httpParams, connection);
        }

        if (socket != 0) {
            HttpConnectionParams.setSoTimeout(httpParams, socket);
        }
    }

    /**
     * Failures from the network and map zip URL checks are reported synchronously on the caller's
     * thread, while success and any later failure arrive on the download thread.
     */
    void downloadMapZip( final LoadListener callback)
    {

        if (!isNetworkAvailable())
            callback.onFailure("no internet");
        else {

            // The cache directory is looked up only on first use and then reused for every later
            // download.
            if (cacheDir == null)
                cacheDir = context.getCacheDir();
            if (building.mapZipUrl == null)
                callback.onFailure("no map zip in this building");
            else {

                Thread downloadTask = new Thread(new MapZipDownloader(this,callback));
                downloadTask.start();
            }
        }
    }

     /**
      * Because headers is static, the latest call on any instance sets the headers sent by every
      * instance's later requests.
      */
     void setHeaders(String token)
    {
        String  verifier = signatureKey;
        String version = MapManager.sdkVersion;

        headers[0] = new AuthorizationHeader(this,token);
        headers[1] = new VerifierHeader(this,verifier);
        headers[2] = new VersionHeader(this,version);

    }

     /**
      * Unlike downloadMapZip, this does no network check first; every outcome is reported on the
      * new thread.
      */
     void fetchBuilding(String buildingId, final LoadListener callback)
    {
        Thread fetchTask = new Thread(new BuildingFetcher(this, buildingId, callback));
        fetchTask.start();

    }
    
    
    /**
     * A network that is still connecting also counts as available.
     */
    public boolean isNetworkAvailable() {
        Context context = this.context;
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
