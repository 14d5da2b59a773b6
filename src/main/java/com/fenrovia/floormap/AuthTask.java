/*
 * Runs on its own thread to log the client's stored session in again. It posts the session's
 * username and password as a UTF-8 form to the auth path, stores any returned token in the shared
 * static MapClient.token, and saves the first Set-Cookie value on the session so later requests
 * send it. The result goes to the optional callback; BuildingsFetcher and MapZipDownloader use
 * this path to answer a 302 before retrying.
 */
package com.fenrovia.floormap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class AuthTask implements Runnable{

  final MapClient client;
  final Callback callback;

  AuthTask(MapClient client, Callback callback){
    this.client = client;
    this.callback = callback;
  }

  @Override
  public void run() {
    HttpPost request = new HttpPost(MapClient.serverUrl+ MapClient.authPath);
    // client.httpParams travels on the request, because the HTTP client below is built from a
    // fresh parameter set.
    request.setParams(client.httpParams);

    List req = new ArrayList();
    req.add(new BasicNameValuePair("username", client.session.username));
    req.add(new BasicNameValuePair("password", client.session.password));

    try {

      request.setEntity(new UrlEncodedFormEntity(req, "UTF-8"));
      HttpClient httpClient = MapClient.createHttpClient(null);
      HttpResponse response = httpClient.execute(request);

      int httpCode = response.getStatusLine().getStatusCode();
      if(httpCode==200){
        String resp = EntityUtils.toString(response.getEntity());
        JSONObject obj = new JSONObject(resp);
        // onSuccess receives the token when one is present, otherwise the raw response body.
        if(!obj.isNull("token")){
          resp = obj.getString("token");
          MapClient.token = resp;
        }

        Header[] headers = response.getHeaders("Set-Cookie");
        // A 200 without a Set-Cookie header goes to onError, even if a token was already stored
        // above.
        if(headers.length != 0) {
          String cookie = headers[0].getValue();
          this.client.session.setCookie(cookie);

          if(this.callback!=null){
            this.callback.onSuccess(resp);
          }
          return;

        } else {

          if(this.callback!=null){
            this.callback.onError(resp);
          }
          return;
        }

      }else{
        // The error body is parsed as JSON, so a non-JSON body throws JSONException and the
        // callback gets "error" instead.
        String resp = EntityUtils.toString(response.getEntity());
        JSONObject obj = new JSONObject(resp);
        if(!obj.isNull("message")){
          resp = obj.getString("message");
        }

        if(this.callback!=null){
          this.callback.onError(resp);
        }
        return;
      }

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    catch (JSONException e){
      e.printStackTrace();
    }

    // Reached only after a caught exception, since every response branch returns.
    if(this.callback!=null){
      this.callback.onError("error");
    }

  }
}
