package com.renmeno.ebxml.trp.security;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import com.renmeno.ebxml.cpa.CpaFactory;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPResources;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import javax.net.ssl.SSLSocketFactory;

/**
 * SSL handler implementation based on the javax.net.ssl JSSE API
 */
public class SSLHandlerImpl implements SSLHandler
{
	private static Logger _log = Logger.getTrpLogger(SSLHandlerImpl.class);

	private static String PROVIDER = "JSSE";
	private static Object _lock = new Object();
	private static volatile boolean _bJsseSSL;

	public SSLHandlerImpl()
		throws TRPException
	{
		// Double-checked under _lock, so the system properties are set up once per JVM, not once
		// per instance.
		if (!_bJsseSSL) {
			synchronized(_lock) {
				if (!_bJsseSSL) {
					String keystore = System.getProperty("javax.net.ssl.keyStore");
					if(keystore == null || keystore.length() == 0) {
						keystore = System.getProperty("user.home")+File.separator+".keystore";
						if (_log.isDebug()) {
							_log.debug("trp.ebxml.log.0001",
										"javax.net.ssl.keyStore not defined. Using default=" + keystore);
						}
						System.setProperty("javax.net.ssl.keyStore", keystore);
					}

					// With no truststore set, the keystore file also serves as the truststore, so
					// peers are trusted by the certificates in that same file.
					String truststore = System.getProperty("javax.net.ssl.trustStore");
					if (truststore == null || truststore.length() == 0) {
						if (_log.isDebug()) {
							_log.debug("trp.ebxml.log.0001",
										"javax.net.ssl.trustStore not defined. Using keystore="+keystore);
						}
						System.setProperty("javax.net.ssl.trustStore", keystore);
					}

					String keypwd = System.getProperty("javax.net.ssl.keyStorePassword");
					if(keypwd == null || keypwd.length() == 0) {
						keypwd = CpaFactory.getTokenPassword();
						System.setProperty("javax.net.ssl.keyStorePassword", keypwd);
					}

					// Falls back to the keystore password, matching the fallback of the truststore
					// to the keystore file.
					String storepwd = System.getProperty("javax.net.ssl.trustStorePassword");
					if (storepwd == null || storepwd.length() == 0) {
						if (_log.isDebug()) {
							_log.debug("trp.ebxml.log.0001",
										"javax.net.ssl.trustStorePassword not defined. Using keystore password.");
						}
						System.setProperty("javax.net.ssl.trustStorePassword", keypwd);
					}
					_bJsseSSL = true;
				}
			}
		}
	}

	public void destroy()
	{
	}

	public String getProvider()
	{
		return PROVIDER;
	}

	/**
	 * Create client (viewpoint of requestor) ssl connection.
	 * Create and return HttpURLConnection.
	 *
	 * The client keystore is taken from the System properties
	 * "javax.net.ssl.keyStore" and "javax.net.ssl.keyStorePassword".
	 */
	public HttpURLConnection createSSLConnection(Properties sslProps, String urlString)
		throws TRPException
	{
		try {

		  URL url = new URL(urlString);
		  if (_log.isTrace()) {
			_log.trace("trp.ebxml.log.0001", PROVIDER + ": open connection");
		  }
		  HttpsURLConnection https_conn = (HttpsURLConnection)url.openConnection();
		  if (_log.isTrace()) {
			_log.trace("trp.ebxml.log.0001", PROVIDER + ": after connection");
		  }
		  // Accepts the peer only when the URL host equals the certificate host name (the CN of the
		  // peer certificate), ignoring case.
		  https_conn.setHostnameVerifier((hostname, session) -> {
			try {
				for (Rdn rdn : new LdapName(session.getPeerPrincipal().getName()).getRdns()) {
					if ("CN".equalsIgnoreCase(rdn.getType()) && hostname.equalsIgnoreCase(String.valueOf(rdn.getValue()))) {
						return true;
					}
				}
				return false;
			} catch (SSLPeerUnverifiedException | InvalidNameException e) {
				return false;
			}
		  });
		  // A new factory per connection, so the keystore file is read again for every connection.
		  https_conn.setSSLSocketFactory(getSSLSocketFactory());
		  if (_log.isTrace()) {
			_log.trace("trp.ebxml.log.0001", PROVIDER + ": after set hostname verifier");
		  }

		  return https_conn;
		}
		catch (Throwable e) {
		  // Every failure is wrapped here, including a cast failure when the URL does not open as
		  // HTTPS.
		  throw new TRPException(TRPResources.getResourceProperty("trp.ebxml.ex.0007"), e);
		}
  }

  private SSLSocketFactory getSSLSocketFactory()
		throws TRPException
  {
	  // Socket factory from an SSLContext using the keystore's KeyManagers and the default trust
		try {
			SSLContext ctx = SSLContext.getInstance("SSL");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			KeyStore ks = KeyStore.getInstance("JKS");

			String keystore = System.getProperty("javax.net.ssl.keyStore");
			String keypwd = System.getProperty("javax.net.ssl.keyStorePassword");

			char[] passphrase = keypwd.toCharArray();

			// Load this KeyStore from the filesystem protected by password.
			try (FileInputStream in = new FileInputStream(keystore)) {
				ks.load(in, passphrase);
			}
			if (_log.isTrace())
				_log.trace("trp.ebxml.log.0001", "getSSLSocketFactory: Loaded keystore "+keystore);

			// Initialize the KeyManager with that KeyStore
			kmf.init(ks, passphrase);

			// Create an SSL context and initialize it.
			ctx.init(kmf.getKeyManagers(), null, null);

			return ctx.getSocketFactory();
		}
		catch (Exception e) {
			throw new TRPException("Failed to get KeyStore instance.", e);
		}
	}
}
