package com.renmeno.ebxml.trp;

import com.renmeno.ebxml.trp.packaging.Namespace;

/**
 * SOAP 1.1 constants: fault codes (SOAP-ENV prefix), namespaces and the line separator.
 */
public class SOAPConstants {

  public static final String CR = "\r\n";

  // SOAP 1.1 fault codes
  public static final String FAULT_CODE_VERSION_MISMATCH = "SOAP-ENV:VersionMismatch";
  public static final String FAULT_CODE_MUST_UNDERSTAND = "SOAP-ENV:MustUnderstand";
  public static final String FAULT_CODE_CLIENT = "SOAP-ENV:Client";
  public static final String FAULT_CODE_SERVER = "SOAP-ENV:Server";
  // Faults of the MIME packaging or its security: the sender is at fault.
  public static final String FAULT_CODE_PROTOCOL = "SOAP-ENV:Client.Protocol";

  // Namespaces
  public static Namespace NS_SOAP_ENV = Namespace.getNamespace("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
  public static Namespace NS_XLINK = Namespace.getNamespace("xlink", "http://www.w3.org/1999/xlink");
  public static Namespace NS_XML = Namespace.getNamespace("xml", "http://www.w3.org/XML/1998/namespace");
  public static Namespace NS_XMLNS = Namespace.getNamespace("xmlns", "http://www.w3.org/2000/xmlns/");
  public static Namespace NS_SCHEMA_XSI = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
}
