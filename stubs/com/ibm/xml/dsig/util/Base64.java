/*
 * Stand-in for the Base64 helper of an XML signature library that no registry serves: only the
 * member the project calls, on java.util.Base64.
 */
package com.ibm.xml.dsig.util;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
