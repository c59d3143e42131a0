package eb.interop;

import javax.xml.messaging.JAXMServlet;
import javax.xml.messaging.ReqRespListener;
import javax.xml.soap.SOAPMessage;

public class SAAJImageReceive extends JAXMServlet implements ReqRespListener {

    /**
     * Hands the message to SOAPBatch.process and returns its reply. If processing throws, the
     * stack trace is printed and the reply is a SOAP fault.
     */
    public SOAPMessage onMessage(SOAPMessage message) {
		System.out.println("=========================================");
		System.out.println("             SOAPImageReceive              ");
		System.out.println("-----------------------------------------");
    	
		SOAPMessage responseMessage = null;    	
    	new SOAPBatch();
    	
    	try {
            SOAPBatch sb = new SOAPBatch();
            responseMessage = sb.process(message);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		responseMessage = SAAJServlet.faultReply(e);
    	}   	
    	return responseMessage;
	}
}
