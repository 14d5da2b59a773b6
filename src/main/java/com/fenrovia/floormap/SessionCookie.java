/*
 * Wraps a stored cookie string as a request header named Cookie, with the string as its value,
 * unchanged. getElements returns an empty array, so the header offers no parsed elements.
 */
package com.fenrovia.floormap;

import org.apache.http.Header;
import org.apache.http.HeaderElement;

class SessionCookie implements Header {

  final String value;
  final Session session;

  SessionCookie(Session session, String value){

    this.session = session;
    this.value = value;
  }

  @Override
  public String getName() {
    return "Cookie";
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public HeaderElement[] getElements() {
    return new HeaderElement[0];
  }
}
