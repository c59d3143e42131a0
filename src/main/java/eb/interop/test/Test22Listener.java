/*
 * Answers each one-way ebXML message with a message sent back to its sender, carrying a fixed XML
 * file instead of the request's payloads. onMessage prints the request's header fields and first
 * payload size, then calls sendMessage. sendMessage swaps the first from and to party ids,
 * rewrites the action, reads the file into one "text/xml" payload with content id "payload-1", and
 * sends a message built from the request's CPA id, service and message id over a new provider
 * connection.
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

import eb.interop.util.FileUtil;

import java.io.IOException;
import java.util.Vector;

import javax.xml.messaging.JAXMException;
import javax.xml.messaging.OnewayListener;
import javax.xml.messaging.ProviderConnectionFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang.StringUtils;

public class Test22Listener implements OnewayListener {
	/* 
	 * @see javax.xml.messaging.OnewayListener#onMessage(javax.xml.soap.SOAPMessage)
	 */
	public void onMessage(SOAPMessage reqsoapmsg) {
		System.out.println("=========================================");
		System.out.println("              Test 2-2");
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
		
		// Failures in reading the file, building or sending are printed and rethrown unchecked,
		// which skips the closing separator.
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
		
		// The first match wins: "SendOrder" becomes "ReceiveOrder", "GetRequest" becomes
		// "GetResponse", "Batch" becomes "Batch_Result". An action containing "Action", or none of
		// the words, is kept as it is.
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
			action = StringUtils.replace(action, "Batch", "Batch_Result");
		}
		
		ProviderConnectionFactory pcf = ProviderConnectionFactory.newInstance();
		EBXMLProviderConnectionImpl pc = (EBXMLProviderConnectionImpl)pcf.createConnection();
		
		// 'ebxml' means to use EBXMLMessageFactory
		MessageFactory mf = pc.createMessageFactory("ebxml");

		//payloads attachments
		PayloadContainer pCont = new PayloadContainer();
		
		pCont.setContentID("payload-1");
		byte[] dataBytes = null;
		
		String resFile1 = "C:/response.xml";

		// The file is read again for every incoming message, so each reply carries whatever the
		// file holds at that moment.
		dataBytes = FileUtil.readFileFully(resFile1);

		Vector payloads = new Vector();
	
		// The data source gets a null content type; the container's own type is set explicitly
		// just after.
		pCont.setPayload(new ByteArrayDataSource(dataBytes, null));
		
		pCont.setContentType("text/xml");
		payloads.add(pCont);
		
		// As in Test12Listener, the request's message id goes after the action, and the payload
		// vector holds exactly one container.
		SOAPMessage resmsg = ((EBXMLMessageFactory) mf).createMessage(
			cpaId,						// CPA ID
			fromPartyId,
			toPartyId,
			serviceName,
			action,
			ebmsg.getMessageId(),
			payloads);
		EBXMLMessage msg = (EBXMLMessage)resmsg;
		pc.sendMessage(msg);
	}
}
