package com.fenrovia.floormap;

import a.a.b.e_2;
import a.a.b.f_2;

/**
 * Sends the stored Set-Cookie value as a Cookie request header. Any attributes in it are passed
 * along unchanged.
 */
class SessionCookie implements e_2 {

  final String value;
  final Session session;

  SessionCookie(Session session, String value){

    this.session = session;
    this.value = value;
  }

  @Override
  public String a() {
    return "Cookie";
  }

  @Override
  public String b() {
    return value;
  }

  @Override
  public f_2[] c() {
    // Returns an empty array, never null.
    return new f_2[0];
  }
}
