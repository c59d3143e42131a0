/*
 * Contract for opening an HTTPS connection to a URL string with given SSL properties, plus a
 * provider name and a destroy hook.
 */
package com.renmeno.ebxml.trp.security;

import com.renmeno.ebxml.trp.utils.TRPException;

import java.net.HttpURLConnection;
import java.util.Properties;

public interface SSLHandler
{
	void destroy();

	String getProvider();

	public HttpURLConnection createSSLConnection(Properties sslProps, String urlString)
		throws TRPException;
}
