/*
 * Wraps the platform's default X509 trust manager and passes every client check, server check and
 * accepted-issuer request straight to it. A failed check therefore throws the platform's
 * CertificateException. TlsSocketFactory installs one of these in its SSL context.
 */
package com.fenrovia.floormap;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Checks certificates against the platform's trusted authorities.
class SystemTrustManager implements X509TrustManager {
  TlsSocketFactory myFactory;
  private final X509TrustManager platformTrustManager;

  SystemTrustManager(TlsSocketFactory myFactory) throws NoSuchAlgorithmException, KeyStoreException {
    this.myFactory = myFactory;
    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null KeyStore makes the factory use the platform's default trust store. The first manager
    // is cast to X509TrustManager, and any other type fails with ClassCastException.
    trustManagerFactory.init((KeyStore) null);
    platformTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    platformTrustManager.checkClientTrusted(chain, authType);
  }

  @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    platformTrustManager.checkServerTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return platformTrustManager.getAcceptedIssuers();
  }

}
