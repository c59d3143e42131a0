/*
 * Logs each one-way ebXML message it receives to standard output and sends no reply. onMessage
 * casts the incoming SOAP message to EBXMLMessage, then prints its CPA id, first from and to party
 * ids, service and action, followed by the payload count and the byte size of the first payload.
 */
package eb.interop.test;

import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;

import java.io.IOException;
import java.util.Vector;

import javax.xml.messaging.OnewayListener;
import javax.xml.soap.SOAPMessage;

public class Test11Listener implements OnewayListener {

	/* 
	 * @see javax.xml.messaging.OnewayListener#onMessage(javax.xml.soap.SOAPMessage)
	 */
	public void onMessage(SOAPMessage msg) {
		System.out.println("=========================================");
		System.out.println("              Test 1-1/4-1/4-2");
		System.out.println("-----------------------------------------");
		
		// The cast relies on the provider delivering an EBXMLMessage; any other SOAPMessage type
		// fails here with ClassCastException.
		EBXMLMessage reqmsg = (EBXMLMessage)msg;
		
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
		
		
		// With zero payloads the size line is skipped; payloads after index 0 are counted but
		// never read.
		if (payloads.size() > 0) {
			// get payload of index 0.
			PayloadContainer pcont = reqmsg.getPayloadContainer(0);
			try {
				// get byte array of the payload
				byte[] bytes = pcont.getPayloadBytes();
				System.out.println("payload byte size = " + bytes.length);
			} catch (IOException e) {
				// An unreadable payload is only reported, so the closing line is still printed and
				// the method returns normally.
				e.printStackTrace();
			}
		}
		
		System.out.println("=========================================");
	}
	
}
