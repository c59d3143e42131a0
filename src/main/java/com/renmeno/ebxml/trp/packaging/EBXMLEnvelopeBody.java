package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Node;

/**
 * <p>
 * <code>EBXMLEnvelopeBody</code> holds the information for the EbXMLBody 
 * portion of a SOAP Body element of a complete messsage.
 * </p><p>
 * The <i>Body</i> element is the parent to the following elements:
 * <li><i>Manifest</i></li>
 * <li><i>StatusRequest</i></li>
 * <li><i>StatusResponse</i></li>
 * </p>
 */
public class EBXMLEnvelopeBody extends EBXMLElement {

    /** Logging object */
    private static Logger _log = Logger.getTrpLogger(EBXMLEnvelopeBody.class);

    /** Node name of the Body element of a SOAP message */
    public static final String EBXML_NODE_NAME = "Body";
    /**
     * The ebXML namespace and schema location attributes start with shared constant values for
     * every instance.
     */
    protected Attribute  _ebNameSpace         = TRPConstants.ATTR_NS_EBXML;
    protected Attribute  _ebSchemaLocation    = TRPConstants.ATTR_EBXML_XSI_LOCATION;

    protected Manifest        _manifest;       //minOccurs = "0" maxOccurs = "1"
    protected StatusRequest   _statusRequest;	 //minOccurs = "0" maxOccurs = "1"
    protected StatusResponse  _statusResponse; 	 //minOccurs = "0" maxOccurs = "1"

    /**
     * Names of the child element fields above. The trailing comma is legal Java and adds no entry.
     */
    private static final String[] ELEMENT_FIELDS = {
        "_manifest",
        "_statusRequest",
        "_statusResponse",
    };

    private static final String[] ATTRIBUTE_FIELDS = {
        "_ebNameSpace",
        "_ebSchemaLocation"
    };
    
    /**
     * Returns the namespace that this element and its
     * children belong to.
     */
    public Namespace getNamespace() {
        return TRPConstants.NS_SOAP_ENV;
    }

    /**
     * Returns an ebXML <code>EnvelopeBody</code> containing the values in the
     * <code>Body</code> element of the supplied <code>SOAPMessage</code>,
     * or <code>null</code> if none of its elements is present.
     */
    public static EBXMLEnvelopeBody getEBXMLEnvelopeBody(SOAPBody soapBody)
        throws TRPSOAPException {
        // The SAAJ SOAPBody is also a DOM Node, so each child parser searches it directly.
        Node bodyNode = (Node)soapBody;
        EBXMLEnvelopeBody body = new EBXMLEnvelopeBody();
        body.setManifest(Manifest.getManifest(bodyNode));
        body.setStatusRequest(StatusRequest.getStatusRequest(bodyNode));
        body.setStatusResponse(StatusResponse.getStatusResponse(bodyNode));
        // verify() checks nothing, so an empty or partly filled body never throws here.
        body.verify();
        // A body without Manifest, StatusRequest or StatusResponse becomes null. Envelope code
        // therefore treats a missing body as having none of them.
        if (body.isEmptyBody()) body = null;
        return body;
    }
    
    public String getNodeName() {
        return EBXMLEnvelopeBody.EBXML_NODE_NAME;
    }

    public String[] getElementClassFields() { return ELEMENT_FIELDS;  }

    public String[] getAttributeClassFields() { return ATTRIBUTE_FIELDS; }
    
    public void verify() throws TRPSOAPException {
    }

    public boolean isEmptyBody() {
        return (_manifest  == null)  &&
               (_statusRequest  == null) &&
               (_statusResponse == null);
    }

    public Manifest getManifest() {
        return _manifest;
    }

    public void setManifest(Manifest mf) {
        _manifest = mf;
    }

    public StatusRequest getStatusRequest() {
        return _statusRequest;
    }

    public void setStatusRequest(StatusRequest req) {
        _statusRequest = req;
    }

    public StatusResponse getStatusResponse() {
        return _statusResponse;
    }

    public void setStatusResponse(StatusResponse res) {
        _statusResponse = res;
    }

    protected SOAPElement appendCurrentSOAPElement(SOAPElement parent) 
        throws SOAPException {
        // parent must be the SOAPEnvelope, otherwise the cast throws ClassCastException. An
        // existing Body is reused, so later children are added to it and no second Body is
        // created.
        SOAPEnvelope env = (SOAPEnvelope)parent;
        SOAPBody body = env.getBody();
        if (body == null) {
        	body = env.addBody();
        }
        SOAPElement thisElem = body;
        return thisElem;
    }

}
