/*
 * Creates TLS sockets for the Apache client from its own SSLContext, which checks server
 * certificates with the platform's default trust managers. Sockets layered over an existing
 * connection are also checked against the platform's default hostname verifier before they are
 * returned.
 */
package com.fenrovia.engine;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class TlsSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {

    /**
     * The field initializer runs before the constructor body, so the context exists when init is
     * called below; its NoSuchAlgorithmException is covered by the constructor's throws clause.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TlsSocketFactory(KeyStore trustStore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // The trust store passed to the superclass is not the one that checks certificates;
        // sockets come from sslContext instead.
        super(trustStore);

        // validate server certificates against the platform's trusted CAs
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);

        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket() {
        try {
            return sslContext.getSocketFactory().createSocket();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }



    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // On a hostname mismatch the TLS socket is closed, which also closes s when autoClose is
        // true, and the connection fails with SSLPeerUnverifiedException.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
            sslSocket.close();
            throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
        }
        return sslSocket;
    }

    // rethrows a checked exception that the overridden method does not declare
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original IOException propagate unchanged without being
        // declared; the method never returns, and the throw at the call site only satisfies the
        // compiler.
        throw (T) thrown;
    }

}
