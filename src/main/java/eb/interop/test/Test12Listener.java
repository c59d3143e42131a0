/*
 * Answers each one-way ebXML message by sending a new message back to its sender. onMessage prints
 * the request's header fields and the size of the first payload, then calls sendMessage.
 * sendMessage swaps the first from and to party ids, rewrites the action name and opens a provider
 * connection. It builds the reply with the "ebxml" message factory from the same CPA id and
 * service, the request's message id and copies of every request payload, then sends it.
 * copyPayloads is static and Test42Listener also uses it.
 */
package eb.interop.test;

import com.renmeno.ebxml.trp.messaging.EBXMLMessageFactory;
import com.renmeno.ebxml.trp.messaging.EBXMLProviderConnectionImpl;
import com.renmeno.ebxml.trp.messaging.MessagingRuntimeException;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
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

public class Test12Listener implements OnewayListener {
	/* 
	 * @see javax.xml.messaging.OnewayListener#onMessage(javax.xml.soap.SOAPMessage)
	 */
	public void onMessage(SOAPMessage reqsoapmsg) {
		System.out.println("=========================================");
		System.out.println("              Test 1-2");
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
		
		// Any failure while building or sending the reply is printed and rethrown unchecked, so in
		// that case the closing separator is not printed.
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
		
		// The branches are checked in this order and only the first match runs, so "SendRequest"
		// becomes "ReceiveRequest" and its "Request" is left alone. The test is case-sensitive,
		// and StringUtils.replace changes every occurrence. "Batch_Result" becomes "Batch", and an
		// action containing "Action", or none of the four words, is sent unchanged.
		if (action.indexOf("Send") > -1) {
			action = StringUtils.replace(action, "Send", "Receive");
		}
		else if (action.indexOf("Action") > -1) {
			// nothing to do
		}
		else if (action.indexOf("Request") > -1) {
			action = StringUtils.replace(action, "Request", "Response");
		}
		else if (action.indexOf("Batch") > -1) {
			action = StringUtils.replace(action, "Batch_Result", "Batch");
		}
		
		// Each call opens a new connection, and the method returns as soon as pc.sendMessage
		// returns.
		ProviderConnectionFactory pcf = ProviderConnectionFactory.newInstance();
		EBXMLProviderConnectionImpl pc = (EBXMLProviderConnectionImpl)pcf.createConnection();
		
		// 'ebxml' means to use EBXMLMessageFactory
		MessageFactory mf = pc.createMessageFactory("ebxml");
		
		// The request's own message id is passed in the argument after the action; Test42Listener
		// passes null there instead.
		SOAPMessage resmsg = ((EBXMLMessageFactory) mf).createMessage(
			cpaId,						// CPA ID
			fromPartyId,
			toPartyId,
			serviceName,
			action,
			ebmsg.getMessageId(),
			copyPayloads(ebmsg.getPayloads()));
		EBXMLMessage msg = (EBXMLMessage)resmsg;
		pc.sendMessage(msg);
	}

	/**
	 * Copies of the payload containers: the MSH destroys the request, and with it its
	 * containers, before the reply is sent.
	 */
	static Vector copyPayloads(Vector payloads) throws IOException {
		Vector copies = new Vector();
		// Each copy holds the raw bytes with the original content type and content id. An empty
		// vector gives an empty result, and one unreadable payload aborts the whole copy with
		// IOException.
		for (int i = 0; i < payloads.size(); i++) {
			PayloadContainer pCont = (PayloadContainer) payloads.elementAt(i);
			PayloadContainer copy = new PayloadContainer(new ByteArrayDataSource(pCont.getPayloadBytes(), pCont.getContentType()));
			copy.setContentID(pCont.getContentID());
			copies.addElement(copy);
		}
		return copies;
	}
}
