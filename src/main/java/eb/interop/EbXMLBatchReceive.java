/*
 * Receives one-way ebXML messages, hands each to process on a new SOAPBatch, and prints banner
 * lines around the work.
 */
package eb.interop;

import com.renmeno.ebxml.trp.packaging.EBXMLMessage;

import javax.xml.messaging.OnewayListener;
import javax.xml.soap.SOAPMessage;

public class EbXMLBatchReceive implements OnewayListener {

    public void onMessage(SOAPMessage message) {
  		System.out.println("=========================================");
		System.out.println("              EbXMLBatchReceive              ");
		System.out.println("-----------------------------------------");
		
		// The cast sits outside the try, so a message that isn't an EBXMLMessage throws past the
		// banner.
		EBXMLMessage reqmsg = (EBXMLMessage)message;
    	
    	try {
            SOAPBatch sb = new SOAPBatch();
    		sb.process(reqmsg);
    	}
    	catch(Exception e) {
    		// Exceptions from processing are printed and swallowed, so onMessage returns normally.
    		e.printStackTrace();
    	}
		System.out.println("=========================================");
	}
}
