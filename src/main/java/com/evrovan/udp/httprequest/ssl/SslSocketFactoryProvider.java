package com.evrovan.udp.httprequest.ssl;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class SslSocketFactoryProvider {

    /**
     * The https socket factory: the platform's, checking certificates against the system trust
     * store and host names. The exceptions are those HttpRequest is written to catch.
     */
    public static SocketFactory getSocketFactory() throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, IOException {
        return SSLSocketFactory.getSocketFactory();
    }
}
