/*
 * Entry point to the floor-map server: it holds the session, the shared HTTP parameters, the
 * loaded buildings and the selected building. It starts AuthTask, BuildingsFetcher and
 * MapZipDownloader on new threads, and those workers write their results back here before
 * reporting through a Callback. Callers set a Session first, then call loadBuildings, pick a
 * building with setSelectedBuilding and call downloadMapZip. The static login method and token
 * work without an instance.
 */
package com.fenrovia.floormap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MapClient {

  private static final String logTag = MapClient.class.getSimpleName();
  private static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

  // The system property "fenrovia.cloud.url" points the client at another server, such as the local
  // stand-in stubs/cloud/CloudStub.java; the URLs below are built from this one.
  static String serverUrl = System.getProperty("fenrovia.cloud.url", "https://cloud.mapserver.example");

  static String buildingListPath = "/building/list";
  private static String floorListPath = "/floor/list?buildingId=";
  private static String floorReadPath = "/floor/read/";
  static String authPath = "/authMobile";

  /**
   * These URLs are joined once, when the class loads, so serverUrl must be set through the
   * property before first use. A later change to serverUrl reaches only the URLs joined at call
   * time, such as the auth URL.
   */
  private static String mapUrl = serverUrl + "/floor/getMap?map=";
  private static String renderUrl = serverUrl + "/floor/getRender?render=";
  private static String regionUrl = serverUrl + "/floor/getRegion?region=";
  private static String pathUrl = serverUrl + "/floor/getPath?path=";

  //for Map Zips
  static String mapZipUrl = serverUrl + "/building/getMapzip?mapzip=";
  private static String packageMapZipUrl = serverUrl + "/building/packageMapzip";

  private static String uploadRenderAndRegionUrl = serverUrl + "/floor/uploadRenderAndRegion";
  private static String uploadMapZipUrl = serverUrl+"/floor/uploadMapzip";
  private static String uploadBtleZipUrl = serverUrl+"/floor/uploadBtlezip";
  private static String uploadBeaconListUrl = serverUrl+"/building/uploadBeaconlist";

  /**
   * Shared by all instances; AuthTask and login overwrite it whenever a response carries a token.
   */
  static String token = "";
  File cacheDir = null;

  /**
   * Filled by BuildingsFetcher on its own thread and handed out directly by getBuildings, not
   * copied.
   */
  List buildings = new ArrayList<Building>();
  private List floors = new ArrayList<>();

  Building selectedBuilding = null;

  private EmptyHolder holder = null;

  private Context context;
  Session session = null;
  /**
   * One parameter set shared by every worker this client starts; createHttpClient also writes the
   * HTTP version and charset into it.
   */
  final BasicHttpParams httpParams;

  /**
   * Builds a client whose https sockets come from TlsSocketFactory over a thread-safe connection
   * manager. The empty key store goes only to the superclass constructor, because sockets come
   * from the factory's own SSL context. A null params gets a fresh set, and a given set is changed
   * in place. If any step throws, a plain DefaultHttpClient without these settings is returned.
   */
  public static HttpClient createHttpClient(HttpParams params) {

    DefaultHttpClient client;

    try {
      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      trustStore.load(null, null);

      SSLSocketFactory sf = new TlsSocketFactory(trustStore);

      if(params == null){
        params = new BasicHttpParams();
      }

      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, "UTF-8");

      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      registry.register(new Scheme("https", sf, 443));

      ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

      client = new DefaultHttpClient(ccm, params);


    } catch (Exception e) {
      client =  new DefaultHttpClient();
    }
    return client;
  }

  public static String getToken(){
    return token;
  }

  /**
   * Logs in on the calling thread with 10 s connect and 20 s read timeouts, and returns name-value
   * pairs instead of calling back. "success" is always present. A 200 with Set-Cookie adds
   * "cookie" and "response", other outcomes add only "response", and an I/O or encoding failure
   * returns success=false alone.
   */
  public static List login(String username, String password){


    BasicHttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, 10000);
    HttpConnectionParams.setSoTimeout(params, 20000);

    HttpPost request = new HttpPost(serverUrl+authPath);
    request.setParams(params);

    List result = new ArrayList();

    //get token first
    List req = new ArrayList();
    req.add(new BasicNameValuePair("username", username));
    req.add(new BasicNameValuePair("password", password));

    try {

      request.setEntity(new UrlEncodedFormEntity(req, "UTF-8"));
      HttpClient client = MapClient.createHttpClient(null);
      HttpResponse response = client.execute(request);

      int httpCode = response.getStatusLine().getStatusCode();
      if(httpCode==200){
        String resp = EntityUtils.toString(response.getEntity());
        try{
          JSONObject obj = new JSONObject(resp);
          if(!obj.isNull("token")){
            token = obj.getString("token");
          }
        }catch (Exception x){
          // a response without a readable token keeps the previous one
        }

        Header[] headers = response.getHeaders("Set-Cookie");
        if (headers.length != 0) {
          String cookie = headers[0].getValue();
          result.add(new BasicNameValuePair("success", "true"));
          result.add(new BasicNameValuePair("cookie", cookie));
          result.add(new BasicNameValuePair("response", resp));
          return result;
        }else{
          result.add(new BasicNameValuePair("success", "false"));
          result.add(new BasicNameValuePair("response", resp));
          return result;
        }
      }else{
        String resp = EntityUtils.toString(response.getEntity());
        result.add(new BasicNameValuePair("success", "false"));
        result.add(new BasicNameValuePair("response",resp));
        return result;
      }

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    result.add(new BasicNameValuePair("success", "false"));
    return result;
  }

  public MapClient(Context context){
    this.context = context;

    httpParams = new BasicHttpParams();
    // 5 * 6000 is 30000 ms, so both connect and read time out after 30 seconds.
    HttpConnectionParams.setConnectionTimeout(httpParams, 5 * 6000);
    HttpConnectionParams.setSoTimeout(httpParams, 5 * 6000);
    // Redirects stay off so that a 302 reaches BuildingsFetcher and MapZipDownloader, which answer
    // it by reauthenticating and retrying.
    HttpClientParams.setRedirecting(httpParams, false);
  }

  public void setSelectedBuilding(Building building){
    selectedBuilding = building;
  }

  /**
   * A missing building or zip is reported on the caller's thread; only the download runs on a new
   * thread. cacheDir is set here before the worker reads it.
   */
  public void downloadMapZip(final Callback callback){

    if(cacheDir==null){
      cacheDir = context.getCacheDir();
    }

    if(selectedBuilding==null){
      callback.onError("no building select");
    }

    else if(selectedBuilding.mapZipUrl==null){
      callback.onError("no map zip in this building");
    }

    else{
      new Thread(new MapZipDownloader(this, callback)).start();
    }
  }

  public void setSession(Session session){
    this.session = session;
  }

  public List getBuildings(){
    return buildings;
  }

  /**
   * With no session set, nothing starts and the callback is never called; authenticate behaves the
   * same way.
   */
  public void loadBuildings(final Callback callback){
    if(session != null) {
      new Thread(new BuildingsFetcher(this, callback)).start();
    }
  }

  public Building getSelectedBuilding(){
    return selectedBuilding;
  }

  public void authenticate(final Callback callback){
    if(session != null){
      new Thread(new AuthTask(this, callback)).start();
    }
  }


}
