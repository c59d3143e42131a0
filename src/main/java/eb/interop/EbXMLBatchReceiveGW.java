/*
 * Receives one-way ebXML messages and passes each to unifyProcess on a new SOAPBatch, printing and
 * then swallowing any exception.
 */
package eb.interop;

import com.renmeno.ebxml.trp.packaging.EBXMLMessage;

import javax.xml.messaging.OnewayListener;
import javax.xml.soap.SOAPMessage;

public class EbXMLBatchReceiveGW implements OnewayListener {

    public void onMessage(SOAPMessage message) {
  		System.out.println("=========================================");
		System.out.println("              EbXMLBatchReceive              ");
		System.out.println("-----------------------------------------");
		
		// The cast is outside the try; a message of another type throws before the closing banner.
		EBXMLMessage reqmsg = (EBXMLMessage)message;
    	
    	try {
            SOAPBatch sb = new SOAPBatch();
    		sb.unifyProcess(reqmsg);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
		System.out.println("=========================================");
	}
}
