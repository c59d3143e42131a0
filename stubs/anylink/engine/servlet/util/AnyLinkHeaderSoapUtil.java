/*
 * Stand-in for the integration engine that hosts the interop batch code (a host program, not
 * rebuilt): only the members the project calls.
 * The engine's header travels as the HTTP headers inst_code and appl_code.
 */
package anylink.engine.servlet.util;

import anylink.common.object.AnyLinkHeader;

import javax.xml.soap.MimeHeaders;

public class AnyLinkHeaderSoapUtil {

	public static AnyLinkHeader getAnyLinkHeader(MimeHeaders headers) {
		return new AnyLinkHeader(first(headers, "inst_code"), first(headers, "appl_code"));
	}

	private static String first(MimeHeaders headers, String name) {
		String[] values = headers.getHeader(name);
		return (values == null || values.length == 0) ? null : values[0];
	}
}
