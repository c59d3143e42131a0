/*
 * Converts between a SAAJ SOAPMessage and an ebXML envelope model made of a header object, an
 * optional body object, a content ID, a charset and signed bytes. getEBXMLEnvelope checks the root
 * element and returns null when the SOAP Body carries a fault. Otherwise it builds the body and
 * header from the DOM and runs verify, which throws a client fault for any combination forbidden
 * alongside an ErrorList. buildErrorList instead appends non-fatal combination errors to a list
 * and then delegates to the parent. toSOAPMessage detaches ebXML-namespace children already in a
 * target envelope and writes the current header and body into it, so a header must be set first.
 */
package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.msh.MshUtils;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.util.Iterator;
import java.util.Vector;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * <code>EBXMLEnvelope</code> holds the information for the Envelope portion
 * of an ebXML SOAP message.
 * </p><p>
 * The <i>Envelope</i> is a mandatory and non-repeatable element and it
 * must be the root element of an SOAP message.  It also serves as the
 * container for the SOAP Header and Body elements.
 * </p>
 */
public class EBXMLEnvelope extends EBXMLElement {

    /** Logging object */
    private static Logger _log = Logger.getTrpLogger(EBXMLEnvelope.class);

    /** Node name of the Envelope element of a SOAP message */
    public static final String EBXML_NODE_NAME = "Envelope";

    /**
     * Holds the caller's array reference as given by setSignedContent; this class only stores and
     * returns it.
     */
    private byte[]     _signedHeader;
    /**
     * Stored without surrounding angle brackets, because setContentID strips them.
     */
    private String     _contentID;
    /**
     * Null means unset, in which case getCharsetOrDefault reports utf-8.
     */
    private String     _charset;

    /**
     * Required: verify and buildErrorList both throw a client fault when this is null.
     */
    protected EBXMLEnvelopeHeader _envHdr;

    /**
     * May be null, because the body parser returns null when the SOAP Body holds none of Manifest,
     * StatusRequest or StatusResponse.
     */
    protected EBXMLEnvelopeBody   _envBody;


    /**
     * Child-element fields are listed here by name as strings and returned by
     * getElementClassFields, so renaming _envHdr or _envBody must be mirrored in this array.
     */
    private static final String[] ELEMENT_FIELDS = {
        "_envHdr",
        "_envBody"
    };

    /** Post-construction destruction method */
    public void destroy() {
        // Drops all five references; afterwards verify would throw the missing-Header client
        // fault.
        _signedHeader = null;
        _contentID    = null;
        _charset      = null;
        _envHdr       = null;
        _envBody      = null;
    }

    /**
     * Returns an ebXML <code>Envelope</code> containing the values in the
     * supplied <code>SOAPMessage</code>.
     */
    public static EBXMLEnvelope getEBXMLEnvelope(SOAPMessage msg)
        throws TRPSOAPException, SOAPException {
        SOAPPart     sp  = msg.getSOAPPart();
        // SAAJ's SOAPPart implements the DOM Document interface, so the same object serves both
        // the SAAJ calls and the DOM lookups below.
        Document     doc = (Document)sp;
        Element      root = doc.getDocumentElement();

        // When the DOM has no document element yet, the envelope obtained through SAAJ is checked
        // instead.
        if (root == null) root = sp.getEnvelope();
        // Only the SOAP 1.1 envelope namespace is accepted; any other namespace logs the prefix
        // (or "default" when unprefixed) and the URI, then raises a VersionMismatch fault.
        if (!"http://schemas.xmlsoap.org/soap/envelope/".equals(root.getNamespaceURI())) {
            _log.error("trp.ebxml.log.0057",
                (root.getPrefix() == null) ? "default" : root.getPrefix(),
                root.getNamespaceURI());
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_VERSION_MISMATCH,
                "Envelope element must be associated with the '"+
                TRPConstants.NS_SOAP_ENV + "' namespace.");
        }
        // A null local name, as on a node built without namespace awareness, is rejected the same
        // way as a wrong name.
        if (root.getLocalName() == null ||
            !root.getLocalName().equals(EBXMLEnvelope.EBXML_NODE_NAME)) {
            _log.error("trp.ebxml.log.0058", root.getLocalName());
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_VERSION_MISMATCH,
                "Root element of a SOAP message must be: '" + EBXMLEnvelope.EBXML_NODE_NAME + "'.");
        }

        SOAPBody body = sp.getEnvelope().getBody();
        // A fault message yields null rather than an envelope, so callers must handle a null
        // result.
        if (body.hasFault()) {
            return null;
        }
        // Null here means the body has no ebXML elements; the envelope still accepts that.
        EBXMLEnvelopeBody ebXmlBody  = EBXMLEnvelopeBody.getEBXMLEnvelopeBody(body);

        EBXMLEnvelope envelope = new EBXMLEnvelope();

        // The SOAP part's Content-ID is preferred; an empty string counts as absent, so it falls
        // back to Content-Location.
        String contentId = sp.getContentId();
        // fall back to the Content-Location MIME header
        if (contentId == null || contentId.length() == 0) {
            String[] values = msg.getMimeHeaders().getHeader("Content-Location");
            if (values != null && values.length > 0) {
                contentId = values[0];
            }
        }
        // Decoding runs only when a value was found; with neither header present the content ID
        // stays null.
        if (contentId != null) {
			contentId = MshUtils.decodeURL(contentId);
		}
        EBXMLEnvelopeHeader header = 
            EBXMLEnvelopeHeader.getEBXMLEnvelopeHeader(doc);
        if (header != null) {
            header.getMessageHeader();
        }

        // setContentID strips enclosing angle brackets, so "<part1>" is stored as "part1".
        envelope.setContentID(contentId);
        // The header is null unless the document has exactly one SOAP 1.1 Header element, and
        // verify then throws a client fault.
        envelope.setEBXMLEnvelopeHeader(
            EBXMLEnvelopeHeader.getEBXMLEnvelopeHeader(doc));
        envelope.setEBXMLEnvelopeBody(ebXmlBody);
        // verify runs only after both header and body are set, since its rules look at both.
        envelope.verify();
        return envelope;
    }

    public String getNodeName() {
        return EBXMLEnvelope.EBXML_NODE_NAME;
    }

    public String[] getElementClassFields() { return ELEMENT_FIELDS; }

    /**
     * Returns the namespace that this element and its
     * children belong to.
     */
    public Namespace getNamespace() {
        return TRPConstants.NS_SOAP_ENV;
    }

    /**
     * Verifies the header and body element combination rules of the
     * ebXML Message Specification.
     */
    public void verify() throws TRPSOAPException {
        // make sure envelope header is not null
        if (_envHdr == null) {
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                TRPResources.formatString("trp.ebxml.ex.0004","Header"));
        }

        // Every rule below applies only when an ErrorList is present; without one, verify only
        // checks that the header exists.
        EBXMLEnvelopeHeader envHdr = _envHdr;
        /*
         * With an ErrorList present, no StatusRequest element is allowed.
         * If the highest severity of the ErrorList is Error, then neither
         * StatusResponse, Manifest nor AckRequested may be present.
         */
        if (envHdr.getErrorList() != null) {
            // StatusRequest is rejected alongside any ErrorList, whatever its highest severity.
            if (_envBody != null && _envBody.getStatusRequest() != null) {
                throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                    TRPResources.formatString("trp.ebxml.ex.0004",
                    "StatusRequest","ErrorList"));
            }
            // A list whose highest severity is Warning lets StatusResponse, Manifest and
            // AckRequested through; only Error blocks them.
            if (envHdr.getErrorList().isHighestSeverityError()) {
                if (_envBody != null && _envBody.getStatusResponse() != null) {
                    throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                        TRPResources.formatString("trp.ebxml.ex.0004",
                        "StatusResponse","ErrorList(highestSeverity=Error)"));
                }
                if (_envBody != null && _envBody.getManifest() != null) {
                    throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                        TRPResources.formatString("trp.ebxml.ex.0004",
                        "Manifest","ErrorList(highestSeverity=Error)"));
                }
                // An AckRequested for either actor, toPartyMSH or nextMSH, triggers this fault.
                if (envHdr.getAckReqToPartyMsh() != null ||
                    envHdr.getAckReqNextMsh() != null) {
                    throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                        TRPResources.formatString("trp.ebxml.ex.0004",
                        "AckRequested","ErrorList(highestSeverity=Error)"));
                }
            }
        }
    }

    /**
     * Unlike verify, this records each broken rule in errList and keeps going, so one call can add
     * several entries. It throws only when the header is missing. For example, a body with
     * StatusRequest, StatusResponse and Manifest gets three entries: StatusRequest with Manifest,
     * StatusResponse with StatusRequest, and StatusResponse with Manifest.
     */
    public void buildErrorList(ErrorList errList) throws TRPSOAPException {
        // make sure envelope header is not null
        if (_envHdr == null) {
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                TRPResources.formatString("trp.ebxml.ex.0004","Header"));
        }

        EBXMLEnvelopeHeader envHdr = _envHdr;
        if (_envBody != null && _envBody.getStatusRequest() != null &&
            _envBody.getManifest() != null) {
            errList.addErrorElement(new ErrorElement(
                TRPResources.formatString("trp.ebxml.ex.0004",
                "StatusRequest","Manifest"),
                TRPResources.getXmlLang(),1,2));
        }

        if (_envBody != null && _envBody.getStatusResponse() != null) {
            if (_envBody.getStatusRequest() != null) {
                errList.addErrorElement(new ErrorElement(
                    TRPResources.formatString("trp.ebxml.ex.0004",
                    "StatusResponse","StatusRequest"),
                    TRPResources.getXmlLang(),1,2));
            }
            if (_envBody.getManifest() != null) {
                errList.addErrorElement(new ErrorElement(
                    TRPResources.formatString("trp.ebxml.ex.0004",
                    "StatusResponse","Manifest"),
                    TRPResources.getXmlLang(),1,2));
            }
        }

        // Flags a message that both requests an acknowledgment and carries one while having no
        // Manifest. Here a null body counts as having no Manifest.
        if ((envHdr.getAckReqToPartyMsh() != null ||
            envHdr.getAckReqNextMsh() != null) &&
            (envHdr.getAcknowledgmentToPartyMsh() != null ||
             envHdr.getAcknowledgmentNextMsh() != null) &&
            (_envBody == null || _envBody.getManifest() == null)) {
            errList.addErrorElement(new ErrorElement(
                TRPResources.formatString("trp.ebxml.ex.0004",
                "AckRequested","Acknowledgment(no payloads)"),
                TRPResources.getXmlLang(),1,2));
        }

        // call the parent
        super.buildErrorList(errList);
    }

    public void setSignedContent(byte[] sc) {
        // No copy is made, so later changes to the caller's array show through getSignedContent.
        _signedHeader = sc;
    }

    public byte[] getSignedContent() {
        return _signedHeader;
    }

    public String getContentID() {
        return _contentID;
    }

    public void setContentID(String cd) {
        // Brackets are stripped only when both ends are present, so "<part1" is kept whole; null
        // is stored as null.
        if ((cd != null && cd.startsWith("<") && cd.endsWith(">"))) {
            _contentID = cd.substring(1,cd.length()-1);
        } else {
            _contentID = cd;
        }
    }

    public String getContentType() {
        // Fixed regardless of the charset field, which is reported separately.
        return "text/xml";
    }
    
    public String getCharset() {
    	return _charset;
    }
    
    public String getCharsetOrDefault() {
    	// Falls back to utf-8 only when no charset was set; whatever string was set, even an empty
    	// one, is returned unchanged.
    	if (_charset == null) return "utf-8";
    	return _charset;
    }
    
    public void setCharset(String cs) {
    	_charset = cs;
    }
    
    /**
     * Sets the message header for this message
     */
    public void setEBXMLEnvelopeHeader(EBXMLEnvelopeHeader hdr) {
        _envHdr = hdr;
    }

    public EBXMLEnvelopeHeader getEBXMLEnvelopeHeader() {
        return _envHdr;
    }
    
    /**
     * Same to <code>getEBXMLEnvelopeHeader</code>
     */
    public EBXMLEnvelopeHeader getHeader() {
        return _envHdr;
    }

    public void setEBXMLEnvelopeBody(EBXMLEnvelopeBody body) {
        _envBody = body;
    }

    public EBXMLEnvelopeBody getEBXMLEnvelopeBody() {
        return _envBody;
    }

    /**
     * Same to <code>getEBXMLEnvelopeBody</code>
     */
    public EBXMLEnvelopeBody getBody() {
        return _envBody;
    }

    /**
     * Rewrites the given envelope in place. Stale ebXML elements are removed first so that
     * re-serializing a parsed message does not duplicate them.
     */
    void toSOAPMessage(SOAPEnvelope envelope) 
        throws TRPException, TRPSOAPException, SOAPException {
    	
    	// delete previously parsed data.
    	SOAPHeader header = envelope.getHeader();
    	SOAPBody body = envelope.getBody();
    	// An envelope without a SOAP Header skips the header cleanup.
    	if( header != null ) {
    		Iterator i = header.getChildElements();
    		Name name = null;
    		// Matches are collected during iteration and detached afterwards, so the live child
    		// list is not modified while it is being iterated.
    		Vector v = new Vector();
    		while( i.hasNext() ) {
    			Object obj = i.next();
    			if( obj instanceof SOAPHeaderElement ) {
    				SOAPHeaderElement e = (SOAPHeaderElement)obj;
    				name = e.getElementName();
    				// Only header entries in the ebXML message-header namespace are removed; other
    				// header entries stay in place.
    				if( name.getURI().equals("http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd") ) {
    					v.add(e);
    				}
    			}	
    		}
    		for (int j= 0; j < v.size(); j++) {
    			SOAPElement e = (SOAPElement)v.get(j);
    			e.detachNode();
    		}	
    	} 
    	Iterator i = body.getChildElements();
    	Vector v = new Vector();
    	while( i.hasNext() ) {
    		Object obj = i.next();
    		if( obj instanceof SOAPBodyElement ) {
    			SOAPBodyElement e = (SOAPBodyElement)obj;
    			Name name = e.getElementName();
    			if( name.getURI().equals("http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd") ) {
    				v.add(e);
    				// The loop stops at the first body child in the ebXML namespace, so at most
    				// one body element is detached per call.
    				break;
    			}	
    		}	
    	}
		for (int j= 0; j < v.size(); j++) {
			SOAPElement e = (SOAPElement)v.get(j);
			e.detachNode();
		}	
    	
        // Write the ebXML header and body elements
        _envHdr.toSOAPMessage(envelope, envelope);
        
        // The header has just been written unconditionally; the body is written only when one is
        // set.
        if (_envBody != null) {
            _envBody.toSOAPMessage(envelope, envelope);
        }
    }

}
