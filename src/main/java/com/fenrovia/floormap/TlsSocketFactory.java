/*
 * Makes an Apache SSLSocketFactory produce its sockets from its own TLS SSLContext, which uses a
 * SystemTrustManager; createHttpClient registers it for https on port 443.
 */
package com.fenrovia.floormap;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class TlsSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {
  /**
   * getInstance can throw NoSuchAlgorithmException, so the constructor has to declare it.
   */
  SSLContext sslContext = SSLContext.getInstance("TLS");

  public TlsSocketFactory (KeyStore keyStore) throws java.security.KeyManagementException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.UnrecoverableKeyException{
    super(keyStore);
    TrustManager tm = new SystemTrustManager(this);
    sslContext.init(null, new TrustManager[] { tm }, null);
  }

  @Override
  public Socket createSocket() {
    try {
      return this.sslContext.getSocketFactory().createSocket();
    } catch (Throwable t) {
      // This override declares no checked exceptions, so the original exception is rethrown
      // through sneakyThrow.
      throw sneakyThrow(t);
    }
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException{
    return this.sslContext.getSocketFactory().createSocket(socket,host,port,autoClose);
  }

  // Rethrows the exception unchanged, even a checked one.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the compiler treats the throw as unchecked.
    throw (T) thrown;
  }
}
