/*
 * Loads a JKS keystore from the file named by the javax.net.ssl.keyStore system property and
 * serves keys and certificates by alias from it. The constructor fills in that property and the
 * password property when they are unset or empty. It then loads the file once, so a bad path or
 * password fails construction. getKey and getCertificate strip a pkcs11 token prefix from the
 * alias and look it up in the held keystore. On a miss they reload the file and retry once, so
 * entries added to the file after startup can be found.
 */
package com.renmeno.ebxml.trp.security;

import com.renmeno.ebxml.cpa.CpaFactory;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.utils.TRPException;

import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.cert.Certificate;

public class KeyStoreHandlerImpl
	implements KeyStoreHandler
{
	private static Logger _log = Logger.getTrpLogger(KeyStoreHandlerImpl.class);
	/**
	 * Replaced by each reload in getKey or getCertificate, and set to null by destroy.
	 */
	private KeyStore _keystore;

	public KeyStoreHandlerImpl()
		throws TRPException
	{
		try
		{
			String keystore = System.getProperty("javax.net.ssl.keyStore");

			// When the path is unset or empty, it defaults to .keystore in the user's home
			// directory and is written back, because getKeyStore reads the path only from the
			// system property.
			if(keystore == null || keystore.length() == 0)
			{
				keystore = System.getProperty("user.home")+File.separator+".keystore";

				if(_log.isDebug())
					_log.debug("trp.ebxml.log.0001", "javax.net.ssl.keyStore not defined. Using default="+keystore);

				System.setProperty("javax.net.ssl.keyStore", keystore);
			}

			String keypwd = System.getProperty("javax.net.ssl.keyStorePassword");

			if(keypwd == null || keypwd.length() == 0)
			{
				// An unset or empty password is taken from CpaFactory and stored as the property,
				// since getKeyStore reads it only from there.
				keypwd = CpaFactory.getTokenPassword();
				System.setProperty("javax.net.ssl.keyStorePassword", keypwd);
			}

			// Check KeyStore access
			_keystore = getKeyStore();
		}
		catch(TRPException e)
		{
			// Rethrown as is, so the message from getKeyStore is not wrapped a second time.
			throw e;
		}
		catch(Throwable e)
		{
			throw new TRPException("Failed to get KeyStore instance.", e);
		}
	}

	private KeyStore getKeyStore()
		throws TRPException
	{
		// Loads the JKS keystore named by the system properties, using the keystore password property.
		try
		{
			// KeyStore provider
			KeyStore keystore = KeyStore.getInstance("JKS");

			if(keystore == null)
				throw new TRPException("No Java KeyStore implementation found.");

			String keystorepath = System.getProperty("javax.net.ssl.keyStore");
			String password = System.getProperty("javax.net.ssl.keyStorePassword");
			// This relies on the constructor having set the property; a null value throws here and
			// is reported as the wrapped TRPException below.
			char[] storepass = password.toCharArray();

			// Load this KeyStore from the filesystem protected by password.
			FileInputStream in = new FileInputStream(keystorepath);
			try
			{
				keystore.load(in, storepass);
			}
			finally
			{
				// Closed in finally, so the file is not left open when load throws, for example on
				// a wrong password.
				in.close();
			}

			if(_log.isDebug())
				_log.debug("trp.ebxml.log.0001", "Loaded keystore "+keystorepath);

			return keystore;
		}
		catch(Throwable e)
		{
			throw new TRPException("Failed to get KeyStore instance. KeyStore password may be incorrect. " +
					"Verify -Djavax.net.ssl.keyStorePassword value.", e);
		}
	}

	public void destroy()
	{
		_keystore = null;
	}

	public String getProvider()
	{
		// Name of the provider behind the JKS instance, or null if it has none.
		Provider pp = _keystore.getProvider();

		if(pp != null)
			return pp.getName();

		return null;
	}

	// Supports change of keystore during server lifetime (re-load keystore)
	public Key getKey(String certId, char[] password)
		throws TRPException
	{
		// Get the key stored under the given alias from the keystore.
		try
		{
			if(certId.startsWith("pkcs11://tokenName/"))
				certId = certId.substring("pkcs11://tokenName/".length());

			Key theKey = _keystore.getKey(certId, password);

			// On a miss, the file is read again and asked once more, so each miss costs one file
			// read and a key still absent is returned as null.
			if(theKey == null)
			{
				// Try loading again from file
				_keystore = getKeyStore();

				theKey = _keystore.getKey(certId, password);
			}

			if(_log.isDebug())
				_log.debug("trp.ebxml.log.0001", "KeyStore.getkey "+certId+" found key="+(theKey != null));

			return theKey;
		}
		catch(TRPException e)
		{
			throw e;
		}
		catch(Throwable e)
		{
			// Other errors, such as an unrecoverable key under the given password, are wrapped
			// here.
			throw new TRPException("KeyStore.getKey failed.", e);
		}
	}

	// Supports change of keystore during server lifetime (re-load keystore)
	public Certificate getCertificate(String certId)
		throws TRPException
	{
		// Get the certificate stored under the given alias from the keystore.
		try
		{
			if(certId.startsWith("pkcs11://tokenName/"))
				certId = certId.substring("pkcs11://tokenName/".length());

			Certificate cert = _keystore.getCertificate(certId);

			// Same reload-and-retry as getKey: one extra file read per miss, and null if the alias
			// is still absent.
			if(cert == null)
			{
				// Try loading again from file
				_keystore = getKeyStore();
				cert = _keystore.getCertificate(certId);
			}

			if(_log.isDebug())
				_log.debug("trp.ebxml.log.0001", "KeyStore.getCertificate "+certId+" found cert="+(cert != null));

			return cert;
		}
		catch(TRPException e)
		{
			throw e;
		}
		catch(KeyStoreException e)
		{
			throw new TRPException("KeyStore.getCertificate failed.", e);
		}
	}
}
