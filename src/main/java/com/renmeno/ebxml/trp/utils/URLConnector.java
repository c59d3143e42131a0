package com.renmeno.ebxml.trp.utils;

import eb.interop.util.SignatureUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Opens the connections the MSH posts messages on: plain HTTP, with an optional
 * timeout (milliseconds), or HTTPS with the configured SSL stores.
 */
public class URLConnector {

  public static URLConnection openConnection(URL url) throws IOException {
    return openConnection(url, -1);
  }

  public static URLConnection openConnection(URL url, int timeout) throws IOException {
    URLConnection conn = url.openConnection();
    if (timeout > 0) {
      conn.setConnectTimeout(timeout);
      conn.setReadTimeout(timeout);
    }
    return conn;
  }

  public static URLConnection openConnection(URL url, String truststoreAlias) throws IOException {
    return openConnection(url, -1, truststoreAlias);
  }

  /**
   * An HTTPS connection that trusts the certificate stored under truststoreAlias in the
   * msh-config truststore and presents the key of the msh-config keystore; null when the
   * truststore holds no such certificate.
   */
  public static URLConnection openConnection(URL url, int timeout, String truststoreAlias) throws IOException {
    try {
      KeyStore truststore = SignatureUtil.getTrustStore();
      Certificate cert = (truststore == null) ? null : truststore.getCertificate(truststoreAlias);
      if (cert == null) {
        return null;
      }
      KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
      trusted.load(null, null);
      trusted.setCertificateEntry(truststoreAlias, cert);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trusted);

      KeyManagerFactory kmf = null;
      if (SignatureUtil.getKeyStore() != null) {
        kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(SignatureUtil.getKeyStore(), SignatureUtil.getKeystore_password().toCharArray());
      }
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);

      HttpsURLConnection conn = (HttpsURLConnection) openConnection(url, timeout);
      conn.setSSLSocketFactory(ctx.getSocketFactory());
      return conn;
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }
}
