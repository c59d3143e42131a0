/*
 * Holds, for one target URL, the settings for three optional protections: S/MIME encryption,
 * signing and SSL. Each group is filled by its setter and reported active by its is-method. S/MIME
 * and signing count as active when their label is non-null, and SSL when its properties are
 * non-null. toString lists the settings but leaves out all passwords.
 */
package com.renmeno.ebxml.trp.security;

import java.io.Serializable;
import java.util.Properties;

public class SecurityTokens
	implements Serializable
{
	private String _url;

	private String _smimeLabel;
	private String _smimeAlgorithm;
	private String _smimeUserName;
	/**
	 * Holds the bytes of the password in the platform default charset.
	 */
	private byte[] _smimePassword;

	private String _signingLabel;
	private String _signingHashFunction;
	private String _signingAlgorithm;
	private String _signingUserName;
	private char[] _signingPassword;
	private boolean _bSignWithoutKeyElement;

	private String _sslLabel;
	private String _sslLabelPassword;
	private Properties _sslProps;


	public SecurityTokens(String theURL)
	{
		_url = theURL;
	}

	public String getUrl() { return _url; }

	public void setSMIME(String smimeLabel, String smimeAlgorithm)
	{
		_smimeLabel = smimeLabel;
		_smimeAlgorithm = smimeAlgorithm;
	}

	public void setSMIME(String smimeLabel, String smimeAlgorithm, String smimeUserName, String smimePassword)
	{
		_smimeLabel = smimeLabel;
		_smimeAlgorithm = smimeAlgorithm;
		_smimeUserName = smimeUserName;

		// A null password leaves any earlier value in place rather than clearing it.
		if(smimePassword != null)
			_smimePassword = smimePassword.getBytes();
	}

	public String getSMIMELabel() { return _smimeLabel; }
	public String getSMIMEAlgorithm() { return _smimeAlgorithm; }
	public String getSMIMEUserName() { return _smimeUserName; }
	/**
	 * Returns the held array itself, so changes made by the caller affect this object.
	 */
	public byte[] getSMIMEPassword() { return _smimePassword; }
	/**
	 * True once setSMIME has been given a non-null label; the algorithm is not checked.
	 */
	public boolean isSMIME() { return _smimeLabel != null; }

	public void setSigning(String signingLabel, String signingHashFunction,
			String signingAlgorithm, String signingUserName, String signingPassword, boolean bSignWithoutKeyElement)
	{
		_signingLabel = signingLabel;
		_signingHashFunction = signingHashFunction;
		_signingAlgorithm = signingAlgorithm;
		_signingUserName = signingUserName;

		// As with S/MIME, a null password keeps any earlier value.
		if(signingPassword != null)
			_signingPassword = signingPassword.toCharArray();

		_bSignWithoutKeyElement = bSignWithoutKeyElement;
	}

	public String getSigningLabel() { return _signingLabel; }
	public String getSigningHashFunction() { return _signingHashFunction; }
	public String getSigningAlgorithm() { return _signingAlgorithm; }
	public String getSigningUserName() { return _signingUserName; }
	public char[] getSigningPassword() { return _signingPassword; }
	/**
	 * Depends only on the label, so signing with a null label counts as off even when the other
	 * fields are set.
	 */
	public boolean isSigning() { return _signingLabel != null; }
	public boolean isSignWithoutKeyElement() { return _bSignWithoutKeyElement; }

	public void setSSL(String sslLabel, String sslLabelPassword, Properties sslProps)
	{
		_sslLabel = sslLabel;
		_sslLabelPassword = sslLabelPassword;
		_sslProps = sslProps;
	}

	public String getSSLLabel() { return _sslLabel; }
	public String getSSLPassword() { return _sslLabelPassword; }
	public Properties getSSLProperties() { return _sslProps; }
	/**
	 * Keyed on the properties, not the label: setSSL with a null label but non-null properties
	 * still counts as SSL.
	 */
	public boolean isSSL() { return _sslProps != null; }

	public String toString()
	{
		return "SecurityTokens: URL=" + _url +
				"\n\t S/MIME: label=" + _smimeLabel + "; Algorithm=" + _smimeAlgorithm + "; UserName=" + _smimeUserName +
				"\n\t Signing: label=" + _signingLabel + "; HashFunction=" + _signingHashFunction +
					"; Algorithm=" + _signingAlgorithm + "; UserName=" + _signingUserName +
					"; SignWithoutKeyElement=" + _bSignWithoutKeyElement +
				"\n\t SSL: label=" + _sslLabel + "; Props=" + _sslProps;
	}
}
