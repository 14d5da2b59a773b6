package com.fenrovia.floormap;

import a.a.b.b.f_2;
import a.a.b.e_2;
import a.a.b.s;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with the session's credentials, then stores the token in MapClient and the first
 * Set-Cookie value in the session.
 */
class AuthTask implements Runnable{

  final MapClient client;
  final Callback callback;

  AuthTask(MapClient client, Callback callback){
    this.client = client;
    this.callback = callback;
  }

  @Override
  public void run() {
    a.a.b.b.c.j request = new a.a.b.b.c.j(MapClient.serverUrl+ MapClient.authPath);
    // This uses the client's shared parameters, which also carry its thirty-second timeouts.
    request.a(client.httpClient);

    List req = new ArrayList();
    req.add(new a.a.b.j.l("username", client.session.username));
    req.add(new a.a.b.j.l("password", client.session.password));

    try {

      request.a(new a.a.b.b.b.a_2(req, "UTF-8"));
      a.a.b.b.j client = MapClient.createHttpClient(null);
      s response = client.a(request);

      int httpCode = response.a().b();
      if(httpCode==200){
        String resp = a.a.b.n.f.c(response.b());
        JSONObject obj = new JSONObject(resp);
        if(!obj.isNull("token")){
          // When a token is present, it becomes the message passed to onSuccess or onError.
          // Otherwise the raw body is passed.
          resp = obj.getString("token");
          MapClient.token = resp;
        }

        // If the reply is 200 but sets no cookie, that counts as a failed login.
        e_2[] headers = response.b("Set-Cookie");
        if(headers.length != 0) {
          String cookie = headers[0].b();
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
        String resp = a.a.b.n.f.c(response.b());
        JSONObject obj = new JSONObject(resp);
        // Error replies are expected to be JSON. A body that does not parse ends up as the generic
        // "error" message.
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
    } catch (f_2 e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    catch (JSONException e){
      e.printStackTrace();
    }

    if(this.callback!=null){
      this.callback.onError("error");
    }

  }
}
