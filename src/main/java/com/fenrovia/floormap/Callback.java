/*
 * Receives the result of an asynchronous request; the message text depends on which caller sends
 * it.
 */
package com.fenrovia.floormap;

public interface Callback{
  void onSuccess(String msg);
  void onError(String msg);
}
