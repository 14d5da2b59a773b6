package com.fenrovia.floormap;

import a.a.b.b.f_2;
import a.a.b.e_2;
import a.a.b.s;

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

  static String serverUrl = "https://cloud.mapserver.example";

  static String buildingListPath = "/building/list";
  private static String floorListPath = "/floor/list?buildingId=";
  private static String floorReadPath = "/floor/read/";
  static String authPath = "/authMobile";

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

  static String token = "";
  File cacheDir = null;

  List buildings = new ArrayList<Building>();
  private List floors = new ArrayList<>();

  Building selectedBuilding = null;

  private EmptyHolder holder = null;

  private Context context;
  Session session = null;
  final a.a.b.k.b httpClient;

  /**
   * Builds a client whose https scheme uses TlsSocketFactory on port 443 and plain sockets on port
   * 80. If any setup step throws, a default client is returned instead, without that registry.
   */
  public static a.a.b.b.j createHttpClient(a.a.b.k.e params) {

    a.a.b.h.b.k mTrustfulHttpClient;

    try {
      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      trustStore.load(null, null);

      a.a.b.e.e.h sf = new TlsSocketFactory(trustStore);

      // A null argument gets fresh parameters, so callers may pass null.
      if(params == null){
        params = new a.a.b.k.b();
      }

      a.a.b.k.f.a(params, a.a.b.v.c);
      a.a.b.k.f.a(params, "UTF-8");

      a.a.b.e.c.i registry = new a.a.b.e.c.i();
      registry.a(new a.a.b.e.c.e("http", a.a.b.e.c.d.b(), 80));
      registry.a(new a.a.b.e.c.e("https", sf, 443));

      a.a.b.h.c.a.h ccm = new a.a.b.h.c.a.h(params, registry);

      mTrustfulHttpClient = new a.a.b.h.b.k(ccm, params);


    } catch (Exception e) {
      mTrustfulHttpClient =  new a.a.b.h.b.k();
    }
    return mTrustfulHttpClient;
  }

  public static String getToken(){
    return token;
  }

  /**
   * Posts the credentials to the auth path and sets the shared static token when the reply carries
   * one. The result is a list of name/value pairs whose "success" entry is "true" only when the
   * reply is 200 and sets a cookie.
   */
  public static List login(String username, String password){


    a.a.b.k.b params = new a.a.b.k.b();
    // Ten-second and twenty-second limits, in milliseconds, apply to this request only.
    a.a.b.k.c.c(params, 10000);
    a.a.b.k.c.a(params, 20000);

    a.a.b.b.c.j request = new a.a.b.b.c.j(serverUrl+authPath);
    request.a(params);

    List result = new ArrayList();

    //get token first
    List req = new ArrayList();
    req.add(new a.a.b.j.l("username", username));
    req.add(new a.a.b.j.l("password", password));

    try {

      request.a(new a.a.b.b.b.a_2(req, "UTF-8"));
      a.a.b.b.j client = MapClient.createHttpClient(null);
      s response = client.a(request);

      int httpCode = response.a().b();
      if(httpCode==200){
        String resp = a.a.b.n.f.c(response.b());
        try{
          JSONObject obj = new JSONObject(resp);
          if(!obj.isNull("token")){
            token = obj.getString("token");
          }
        }catch (Exception x){
          // a response without a readable token keeps the previous one
        }

        // Only the first Set-Cookie header is kept.
        e_2[] headers = response.b("Set-Cookie");
        if (headers.length != 0) {
          String cookie = headers[0].b();
          result.add(new a.a.b.j.l("success", "true"));
          result.add(new a.a.b.j.l("cookie", cookie));
          result.add(new a.a.b.j.l("response", resp));
          return result;
        }else{
          result.add(new a.a.b.j.l("success", "false"));
          result.add(new a.a.b.j.l("response", resp));
          return result;
        }
      }else{
        String resp = a.a.b.n.f.c(response.b());
        result.add(new a.a.b.j.l("success", "false"));
        result.add(new a.a.b.j.l("response",resp));
        return result;
      }

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (f_2 e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Reached only when an exception was caught; no response text is added.
    result.add(new a.a.b.j.l("success", "false"));
    return result;
  }

  public MapClient(Context context){
    this.context = context;

    httpClient = new a.a.b.k.b();
    // 5 * 6000 is 30000 ms, which is thirty seconds.
    a.a.b.k.c.c(httpClient, 5 * 6000);
    a.a.b.k.c.a(httpClient, 5 * 6000);
    a.a.b.b.d.b.a(httpClient, false);
  }

  public void setSelectedBuilding(Building building){
    selectedBuilding = building;
  }

  /**
   * Reports an error synchronously when there is no building or zip URL. Otherwise it downloads on
   * a new thread, and the callback runs on that thread.
   */
  public void downloadMapZip(final Callback callback){

    // Falls back to the app cache directory once, then reuses the same value.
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
   * Does nothing, not even calling back, when no session is set.
   */
  public void loadBuildings(final Callback callback){
    if(session != null) {
      new Thread(new BuildingsFetcher(this, callback)).start();
    }
  }

  public Building getSelectedBuilding(){
    return selectedBuilding;
  }

  /**
   * Does nothing, not even calling back, while the session is null.
   */
  public void authenticate(final Callback callback){
    if(session != null){
      new Thread(new AuthTask(this, callback)).start();
    }
  }


}
