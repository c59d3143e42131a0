/*
 * Answers synchronous ebXML requests with a canned reply. onMessage first hands each ebXML message
 * to a one-way listener, then builds a response through MshUtils.createResponseMessage. The reply
 * action and payloads depend on the request action. A request with action "dogs" gets a
 * "dog-response" carrying an XML text part, plus a JPEG part when a server property names its
 * directory. Any other action gets a "Response" with only the XML text part, which
 * createResponsePayload builds in both cases.
 */
package com.renmeno.ebxml.trp.messaging;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.msh.MshUtils;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.xml.messaging.ReqRespListener;
import javax.xml.soap.SOAPMessage;

public class ReqRespListenerImpl implements ReqRespListener {

    private static Logger _log =
    Logger.getTrpLogger(ReqRespListenerImpl.class);

    private static final String PROP_KEY_RESPONSE_LOCATION = "com.sybase.jaguar.application.bis.sample.response.payload";

    private static final String ACTION_RESPONSE =
    "Response";

    private static final String PAYLOAD_TEXT =
    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
    "<Response>Received your message correctly. Thank you!</Response>";

    private static final String DOG_ACTION =  "dogs";

    private static final String DOG_RESPONSE = "dog-response";
    private static final String DOG_PAYLOAD_TEXT =
    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
    "<Response>Received your message correctly. Check out Murphy the dog!</Response>";
    private static final String DOG_RESPONSE_PAYLOAD = "murphy.jpg";
    private static final String DOG_RESPONSE_PAYLOAD_CID = "murphy";

    /**
     * Built with this listener; destroy releases it and sets it to null, so a second destroy call
     * does nothing.
     */
    private OnewayListenerImpl _oneWayListener = new OnewayListenerImpl();

    public ReqRespListenerImpl()
    throws TRPException {

        }

    public void destroy() {
        if (_oneWayListener != null) {
            _oneWayListener.destroy();
            _oneWayListener = null;
        }
    }


    /**
     * Handle synchronous SOAPMessages
     * @param msg an EBXMLMessage to be handled synchronously
     * @return message in reply to msg
     */
    public SOAPMessage onMessage(SOAPMessage msg) {
        // Only EBXMLMessage instances are handled; any other SOAPMessage is logged as a warning
        // and gets no reply (null).
        if (!(msg instanceof EBXMLMessage)) {
            _log.warn("trp.ebxml.log.0116",msg.getClass().getName());
            if (_log.isDebug())
                _log.debug("trp.ebxml.log.0001","onMessage Syncronous message:"+msg);
            return null;
        }

        try {
            // Runs before any reply is built, so if the one-way handling throws, no response is
            // created and the exception is wrapped below.
            _oneWayListener.onMessage(msg);

            EBXMLMessage response = null;
            // Exact, case-sensitive match on the action; for example "Dogs" falls through to the
            // generic reply.
            if( ((EBXMLMessage)msg).getAction().equals(DOG_ACTION)) {
                Vector payloads = new Vector();
                payloads.addElement(createResponsePayload(DOG_PAYLOAD_TEXT));
                // The property holds a directory. When it is missing, the error is logged and the
                // reply is still sent, with only the text payload.
                String fileLocations = PropertyUtils.getServerProperty(PROP_KEY_RESPONSE_LOCATION);
                if (fileLocations == null) {
                    _log.error("trp.ebxml.log.0001","onMessage: response attachment property not defined. Key="+PROP_KEY_RESPONSE_LOCATION);
                }
                else{
                    if (_log.isDebug()) _log.debug("trp.ebxml.log.0001","onMessage syncronous response attachment location="+fileLocations +" file="+DOG_RESPONSE_PAYLOAD);
                    // The image is read from "murphy.jpg" inside the configured directory.
                    ByteArrayDataSource bas =
                    new ByteArrayDataSource( new File(fileLocations,DOG_RESPONSE_PAYLOAD ),
                    "image/jpeg; charset=utf-8");
                    PayloadContainer pCont = new PayloadContainer(bas) ;
                    // A fixed Content-ID, so the second part can be referenced from the reply.
                    pCont.setContentID(DOG_RESPONSE_PAYLOAD_CID);
                    payloads.addElement(pCont);
                }
                response = MshUtils.createResponseMessage((EBXMLMessage)msg,DOG_RESPONSE,payloads );
            }
            else{   // Send back a generic response
                Vector payloads = new Vector();
                payloads.addElement(createResponsePayload(PAYLOAD_TEXT));
                response = MshUtils.createResponseMessage((EBXMLMessage)msg,ACTION_RESPONSE,payloads );
            }
            if (_log.isTrace()) _log.trace("trp.ebxml.log.0001","onMessage syncronous response:"+response);
            return response;

        } catch (TRPSOAPException ee) {
            // TRPSOAPException is wrapped as is; any other exception is logged and first wrapped
            // in a server-fault TRPSOAPException, so callers only ever see
            // MessagingRuntimeException.
            throw new MessagingRuntimeException(ee);
        } catch (Exception ee) {
            _log.error("trp.ebxml.log.0009", ee);
            throw new MessagingRuntimeException(new TRPSOAPException
            (TRPConstants.FAULT_CODE_SERVER+".Exception:" , "", ee));
        }



    }





    /**
     * Create a payload from the given text. The contentId
     * of the PayloadContainer is set to "Response" and the
     * contentType is set to "text/xml; charset=utf-8".
     * @param xmlText text of XML in the payload
     * @return PayloadContainer with the text
     */
    public PayloadContainer createResponsePayload(String xmlText)
    {
        // Built in four steps: UTF-8 bytes, a "text/xml" data source, part Content-Type and
        // charset, then the fixed Content-ID "Response".
        PayloadContainer pCont = new PayloadContainer();

        // Get text bytes in the declared charset
        byte[] data = null;
        try {
            data = xmlText.getBytes("utf-8");
        }
        catch (UnsupportedEncodingException ee) {
            // Only reached if UTF-8 were unsupported; Java requires every platform to support it,
            // so the platform-default fallback does not run in practice.
            data = xmlText.getBytes();
        }

        // Set data source with unspecified encoding and MIME type
        pCont.setPayload(new ByteArrayDataSource(data, "text/xml"));

        // Now set the Content-Type of the part to MIME type and Charset
        try {
            // The IOException is ignored, so a failure here leaves the part's Content-Type unset
            // while the charset below is still applied.
            pCont.setContentType("text/xml");
        }
        catch (IOException ee) {
            // ignore
        }
        pCont.setCharset("utf-8");

        // Set Content-ID for cross-reference without <CID: >
        pCont.setContentID("Response");

        return pCont;
    }

}
