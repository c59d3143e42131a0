/*
 * Answers request-response ebXML messages synchronously: as a ReqRespListener, onMessage returns
 * the reply to the provider instead of sending it on a connection. It prints the request's header
 * fields and first payload size, then calls makeMessage. makeMessage rewrites the action name,
 * loads a fixed XML file as a single "text/xml" payload, and has MshUtils.createResponseMessage
 * build the reply from the request, the new action and that payload.
 */
package eb.interop.test;

import com.renmeno.ebxml.trp.messaging.MessagingRuntimeException;
import com.renmeno.ebxml.trp.msh.MshUtils;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import eb.interop.util.FileUtil;

import java.io.IOException;
import java.util.Vector;

import javax.xml.messaging.JAXMException;
import javax.xml.messaging.ReqRespListener;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang.StringUtils;

public class Test31Listener implements ReqRespListener {


	/* 
	 * @see javax.xml.messaging.ReqRespListener#onMessage(javax.xml.soap.SOAPMessage)
	 */
	public SOAPMessage onMessage(SOAPMessage reqmsg) {
		System.out.println("=========================================");
		System.out.println("              Test 3-1");
		System.out.println("-----------------------------------------");
		
		EBXMLMessage reqEbMsg = (EBXMLMessage)reqmsg;
		
		String cpaId       = reqEbMsg.getCPAId();
		String service     = reqEbMsg.getServiceValue();
		String action      = reqEbMsg.getAction();
		String fromPartyId = reqEbMsg.getFirstFromPartyId();
		String toPartyId   = reqEbMsg.getFirstToPartyId();
		
		System.out.println("cpaId           = " + cpaId);
		System.out.println("from partyid    = " + fromPartyId);
		System.out.println("to partyid      = " + toPartyId);
		System.out.println("service         = " + service);
		System.out.println("action          = " + action);
		
		// payload
		Vector payloads = reqEbMsg.getPayloads();
		System.out.println("num of payloads = " + payloads.size());
		
		if (payloads.size() > 0) {
			// get payload of index 0.
			PayloadContainer pcont = reqEbMsg.getPayloadContainer(0);
			try {
				// get byte array of the payload
				byte[] bytes = pcont.getPayloadBytes();
				System.out.println("payload byte size = " + bytes.length);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		System.out.println("===> make a response message");
		
		// Make a response
		EBXMLMessage resEbMsg = null;
		
		// If makeMessage fails, the error is rethrown unchecked, so no reply is returned and the
		// closing separator is not printed.
		try {
			resEbMsg = makeMessage(reqEbMsg);
		} catch (Exception e) {
			e.printStackTrace();
			throw new MessagingRuntimeException(e);
		}
		
		System.out.println("=========================================");
		
		return resEbMsg;
	}
	
	public EBXMLMessage makeMessage(EBXMLMessage ebmsg) throws SOAPException, JAXMException, IOException, TRPSOAPException, TRPException {
		
		String action = ebmsg.getAction();
		
		// The first matching branch wins, so "SendRequest" becomes "ReceiveRequest". There is no
		// "Batch" rule here, so an action such as "Batch" is returned unchanged, as is any action
		// containing "Action" or none of the three words.
		if (action.indexOf("Send") > -1) {
			action = StringUtils.replace(action, "Send", "Receive");
		}
		else if (action.indexOf("Action") > -1) {
			// nothing to do
		}
		else if (action.indexOf("Request") > -1) {
			action = StringUtils.replace(action, "Request", "Response");
		}

		// payload
		String resFile = "I:/response.xml";
		// The file is read on every request; any exception from reading it propagates out of
		// makeMessage into the rethrow in onMessage.
		byte[] dataBytes = FileUtil.readFileFully(resFile);
		
		Vector payloads = new Vector();
		
		PayloadContainer payload1 = new PayloadContainer();
		payload1.setContentID("payload-1");
		payload1.setContentType("text/xml");
		// The data source's content type is null because the container's type was already set to
		// "text/xml" above.
		payload1.setPayload(new ByteArrayDataSource(dataBytes, null));
		payloads.add(payload1);
		
		EBXMLMessage msg = MshUtils.createResponseMessage(ebmsg, action, payloads);
		
		return msg;
	}
}
