/*
 * Sends one ebXML message from the command line. It reads six arguments and wraps the named file
 * as a single payload. It then gets a message factory from a provider connection and builds a SOAP
 * message from the agreement, party, service and action ids. Finally it prints the request, sends
 * it, and prints the reply if one comes back.
 */
package com.renmeno.ebxml.client;

import com.renmeno.ebxml.trp.messaging.EBXMLMessageFactory;
import com.renmeno.ebxml.trp.messaging.EBXMLProviderConnectionImpl;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;

import java.io.File;
import java.util.Vector;

import javax.xml.messaging.ProviderConnectionFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class EBXMLSender{

  public static void main(String[] args) throws Exception{

    // Any count other than exactly six prints the usage and exits with status 1 before any file or
    // connection is touched.
    if (args.length != 6){
      usage();
      System.exit(1);
    }   
    String cpaId = args[0];
    String fromPartyId = args[1];
    String toPartyId = args[2];
    String serviceName = args[3];
    String actionName = args[4];
    String payloadFile = args[5];
   
    Vector payloads = new Vector();
	PayloadContainer pCont = new PayloadContainer();
	pCont.setContentID("payload-0");
	// The file goes to ByteArrayDataSource with a null second argument. The container's content
	// type is set separately on the next line.
	pCont.setPayload(new ByteArrayDataSource(new File(payloadFile), null));
	pCont.setContentType("application/octet-stream");
	  
	payloads.add(pCont);
	  
	try {
      ProviderConnectionFactory pcf = ProviderConnectionFactory.newInstance();
	  // The cast requires the provider factory to yield this package's connection class; any other
	  // provider fails here with ClassCastException.
	  EBXMLProviderConnectionImpl pc = (EBXMLProviderConnectionImpl)pcf.createConnection();

      MessageFactory mf = pc.createMessageFactory("ebxml");

      SOAPMessage reqmsg = ((EBXMLMessageFactory)mf).createMessage(cpaId,
                                                    fromPartyId,
                                                    toPartyId,
                                                    serviceName,
                                                    actionName,
                                                    null,
                                                    payloads);
      System.out.println("------- REQUEST MESSAGE ------");
	  reqmsg.writeTo(System.out);
	  System.out.println("------------------------------");

      SOAPMessage resmsg = pc.sendMessage(reqmsg);

      // A null reply is simply not printed and is not treated as an error.
      if (resmsg != null) {
        System.out.println("------- RESPONSE MESSAGE ------");
        resmsg.writeTo(System.out);
        System.out.println("-------------------------------");
      }

    }catch(SOAPException e) {
      // Only SOAPException is caught, and when it wraps a cause, the cause's trace is printed
      // instead of the wrapper's. Every other exception propagates out of main.
      if(e.getCause() != null){
        System.err.println("SOAPException Cause = ");
        e.getCause().printStackTrace();
      }else{
        e.printStackTrace();
      }
    }
  }

  private static void usage(){
	System.out.println("* Usage ");
	System.out.println("==========");
    System.out.println("EBXMLSender cpaID fromPartyID toPartyID service action payload");
	
	}
}
