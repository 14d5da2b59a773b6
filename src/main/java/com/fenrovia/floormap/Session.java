/*
 * Keeps the credentials so that AuthTask can log in again, and holds the cookie header, which
 * stays null until setCookie runs.
 */
package com.fenrovia.floormap;

import org.apache.http.Header;

public class Session {

  final String username;
  final String password;

  Header cookie;

  public Session(String username, String password){
    this.username = username;
    this.password = password;
  }

  public void setCookie(String cookieString){
    cookie = new SessionCookie(this, cookieString);
  }
}
