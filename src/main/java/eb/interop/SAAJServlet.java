package eb.interop;

import javax.xml.messaging.JAXMServlet;
import javax.xml.messaging.ReqRespListener;
import javax.xml.soap.SOAPMessage;

/**
 * Base of the servlets that answer a SOAP request with attachments: JAXMServlet parses the
 * request and writes the message onMessage returns (HTTP 204 when it returns null).
 */
public abstract class SAAJServlet extends JAXMServlet implements ReqRespListener {

    public abstract SOAPMessage onMessage(SOAPMessage message);
}
