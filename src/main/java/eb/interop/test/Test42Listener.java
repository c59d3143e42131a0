/*
 * Answers each one-way ebXML message with a new message sent back to its sender that echoes the
 * request's payloads. onMessage prints the header fields and first payload size, then calls
 * sendMessage. sendMessage swaps the first from and to party ids and rewrites the action. It
 * builds the reply with the "ebxml" message factory from the request's CPA id and service plus
 * copies of its payloads, and sends it on a new provider connection.
 */
package eb.interop.test;

import com.renmeno.ebxml.trp.messaging.EBXMLMessageFactory;
import com.renmeno.ebxml.trp.messaging.EBXMLProviderConnectionImpl;
import com.renmeno.ebxml.trp.messaging.MessagingRuntimeException;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.io.IOException;
import java.util.Vector;

import javax.xml.messaging.JAXMException;
import javax.xml.messaging.OnewayListener;
import javax.xml.messaging.ProviderConnectionFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang.StringUtils;

public class Test42Listener implements OnewayListener {

	/* 
	 * @see javax.xml.messaging.OnewayListener#onMessage(javax.xml.soap.SOAPMessage)
	 */
	public void onMessage(SOAPMessage reqsoapmsg) {
		System.out.println("=========================================");
		System.out.println("              Test 4-2");
		System.out.println("-----------------------------------------");
		
		EBXMLMessage reqmsg = (EBXMLMessage)reqsoapmsg;
		
		String cpaId       = reqmsg.getCPAId();
		String service     = reqmsg.getServiceValue();
		String action      = reqmsg.getAction();
		String fromPartyId = reqmsg.getFirstFromPartyId();
		String toPartyId   = reqmsg.getFirstToPartyId();
		
		System.out.println("cpaId           = " + cpaId);
		System.out.println("from partyid    = " + fromPartyId);
		System.out.println("to partyid      = " + toPartyId);
		System.out.println("service         = " + service);
		System.out.println("action          = " + action);
		
		// payload
		Vector payloads = reqmsg.getPayloads();
		System.out.println("num of payloads = " + payloads.size());
		
		if (payloads.size() > 0) {
			// get payload of index 0.
			PayloadContainer pcont = reqmsg.getPayloadContainer(0);
			try {
				// get byte array of the payload
				byte[] bytes = pcont.getPayloadBytes();
				System.out.println("payload byte size = " + bytes.length);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		System.out.println("===> Send a message to party '"+ fromPartyId + "'");
		
		// Any failure while building or sending is printed and rethrown unchecked, so the closing
		// separator is skipped.
		try {
			sendMessage(reqmsg);
		} catch (Exception e) {
			e.printStackTrace();
			throw new MessagingRuntimeException(e);
		}
		
		System.out.println("=========================================");
	}
	
	public void sendMessage(EBXMLMessage ebmsg) throws SOAPException, JAXMException, IOException, TRPSOAPException, TRPException {
		
		// cpaid, service and actino
		String cpaId       = ebmsg.getCPAId();
		String service     = ebmsg.getServiceValue();
		String action      = ebmsg.getAction();
		
		// from / to are swapped
		String fromPartyId = ebmsg.getFirstToPartyId();
		String toPartyId   = ebmsg.getFirstFromPartyId();
		
		String serviceName = ebmsg.getServiceValue();
		String actionName	= ebmsg.getAction();
		
		ProviderConnectionFactory pcf = ProviderConnectionFactory.newInstance();
		EBXMLProviderConnectionImpl pc = (EBXMLProviderConnectionImpl)pcf.createConnection();
		
		// 'ebxml' means to use EBXMLMessageFactory
		MessageFactory mf = pc.createMessageFactory("ebxml");

		// The checks run in order and the first match wins: "Send" becomes "Receive", an action
		// containing "Action" keeps its value, and "Request" becomes "Response". With no "Batch"
		// rule here, "Batch_Result" is sent unchanged.
		if (action.indexOf("Send") > -1) {
			action = StringUtils.replace(action, "Send", "Receive");
		}
		else if (action.indexOf("Action") > -1) {
			action = action;
		}
		else if (action.indexOf("Request") > -1) {
			action = StringUtils.replace(action, "Request", "Response");
		}

		// Null goes in the argument after the action, where Test12Listener passes the request's
		// message id. The payloads go through Test12Listener.copyPayloads, so the reply holds its
		// own containers rather than the request's.
		SOAPMessage resmsg = ((EBXMLMessageFactory) mf).createMessage(
				cpaId,						// CPA ID
				fromPartyId,
				toPartyId,
				serviceName,
				action,
				null,
				Test12Listener.copyPayloads(ebmsg.getPayloads()));
		
		EBXMLMessage msg = (EBXMLMessage)resmsg;
		pc.sendMessage(msg);
	}
}
