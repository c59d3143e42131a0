/*
 * Callback contract for one send: receivedMessage gets the reply (null when none came back),
 * sendingError gets the failure, and SenderThread calls done after either one.
 */
package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.trp.packaging.EBXMLMessage;

import java.util.Properties;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public interface SenderThreadCB
{
	public void receivedMessage(String receiverURI, EBXMLMessage sentMessage, SOAPMessage receivedMessage, Properties msgProps)
		throws SOAPException;
	public void sendingError(String receiverURI, EBXMLMessage sentMessage, Properties msgProps, Throwable error);
	public void done();
}
