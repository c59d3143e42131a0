package com.renmeno.ebxml.trp.utils;

import com.renmeno.ebxml.trp.packaging.EBXMLMessage;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.soap.Detail;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

/**
 * Contains utilities used to generate/parse SOAP faults.
 */
public class SOAPFaultUtil {

  /**
   * Creates a SOAP message based on the TRPSOAPException passed in.
   */
  public static SOAPMessage createSOAPFaultMessage(TRPSOAPException ee)
      throws SOAPException {

    // Initialize declaration.
    MessageFactory mf = MessageFactory.newInstance();
    SOAPMessage msg = mf.createMessage();
    SOAPFault fault = msg.getSOAPBody().addFault();
    fault.setFaultCode(ee.getFaultCode());
    fault.setFaultString(ee.getMessage());

    // Check if there is a Throwable stacktrace to include.
    Throwable root = ee.getRootException();
    // Without a root exception the fault gets no detail element at all. With one, its full stack
    // trace goes into a stacktrace child element.
    if (root != null) {
      // Add the <detail> section to include the stacktrace info.
      Detail detail = fault.addDetail();
      SOAPElement se = detail.addChildElement("stacktrace");
      se.addTextNode(buildDetailsFromThrowable(root));
    }
    return msg;
  }

  /**
   * A utility that builds a String containing the entire stack trace of the
   * throwable.
   */
  public static String buildDetailsFromThrowable(Throwable t) {
    // Initialize declaration.
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // The text includes the cause chain as printStackTrace prints it.
    t.printStackTrace(pw);
    pw.close();
    return sw.toString();
  }

  /**
   * Creates a SOAP fault message with fault code, fault string and fault
   * actor. The detail argument is not used.
   */
  public static SOAPMessage createSOAPFaultMessage(String faultCode,
      String faultString, EBXMLMessage detail, String actor)
      throws SOAPException, IOException {

    // Initialize declaration.
    MessageFactory mf = MessageFactory.newInstance();
    SOAPMessage msg = mf.createMessage();
    SOAPFault fault = msg.getSOAPBody().addFault();
    fault.setFaultCode(faultCode);
    fault.setFaultString(faultString);
    // No detail element is added here, unlike the exception-based overload.
    fault.setFaultActor(actor);

    return msg;
  }

  /**
   * Builds a TRPSOAPException from the fault actor and fault string; the
   * <detail> section is not carried over.
   */
  public static TRPSOAPException buildTRPSOAPException(SOAPFault fault) {
    // Only the actor and string are carried over. The fault code is dropped.
    return new TRPSOAPException(fault.getFaultActor(), fault.getFaultString());
  }

}
