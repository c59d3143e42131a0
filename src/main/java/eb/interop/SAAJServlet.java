package eb.interop;

import com.renmeno.ebxml.trp.SOAPConstants;
import com.renmeno.ebxml.trp.utils.SOAPFaultUtil;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import javax.xml.messaging.JAXMServlet;
import javax.xml.messaging.ReqRespListener;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Base of the servlets that answer a SOAP request with attachments: JAXMServlet parses the
 * request and writes the message onMessage returns (HTTP 204 when it returns null).
 */
public abstract class SAAJServlet extends JAXMServlet implements ReqRespListener {

    public abstract SOAPMessage onMessage(SOAPMessage message);

    /** The reply to a request that failed: a Server fault with the failure's text and stack trace. */
    static SOAPMessage faultReply(Throwable e) {
        try {
            return SOAPFaultUtil.createSOAPFaultMessage(new TRPSOAPException(SOAPConstants.FAULT_CODE_SERVER, e.toString(), e));
        } catch (SOAPException se) {
            se.printStackTrace();
            return null;
        }
    }
}
