/*
 * Echo endpoint: the request-response listener returns the received message unchanged as its
 * reply.
 */
package eb.interop;

import javax.xml.messaging.ReqRespListener;
import javax.xml.soap.SOAPMessage;

public class ReturnSOAPMessage extends SAAJServlet implements ReqRespListener {

    public SOAPMessage onMessage(SOAPMessage message) {
    	
    	return message;
    }
}
