/*
 * Parses the SOAP 1.1 Header element of a DOM document into one typed field per ebXML header
 * extension, and supplies the SAAJ Header as the parent element when writing back.
 * getEBXMLEnvelopeHeader accepts only a document with exactly one Header element and fills each
 * field through the static lookup of that element's class. It then runs verify, which demands a
 * MessageHeader. Acknowledgment and AckRequested each occupy two slots split by actor, and the
 * setters reject an element whose actor does not match its slot. buildErrorList appends
 * MessageOrder-related errors to a caller-supplied list before delegating to the parent class.
 */
package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * <code>EBXMLEnvelopeHeader</code> holds the information for the EbXMLHeader 
 * portion of a SOAP Header element of a complete messsage.
 * </p><p>
 * The <i>Header</i> element of a complete messsage is the parent to the
 * following elements:
 * <li><i>MessageHeader</i></li>
 * <li><i>Acknowledgment</i></li>
 * <li><i>AckRequested</i></i></li>
 * <li><i>ErrorList</i></i></li>
 * <li><i>Signature</i></i></li>
 * </p>
 */
public class EBXMLEnvelopeHeader extends EBXMLElement {

    /** Logging object */
    private static Logger _log = Logger.getTrpLogger(EBXMLEnvelopeHeader.class);

    /** Node name of the Header element of a SOAP message */
    public static final String EBXML_NODE_NAME = "Header";
    /**
     * Namespace and schema-location attributes start from shared constants and are exposed by name
     * through ATTRIBUTE_FIELDS.
     */
    protected Attribute  _ebNameSpace         = TRPConstants.ATTR_NS_EBXML;
    protected Attribute  _ebSchemaLocation    = TRPConstants.ATTR_EBXML_XSI_LOCATION;

    /**
     * The only mandatory child; verify throws a client fault when it is null.
     */
    protected MessageHeader          _messageHeader;            //minOccurs = "1" maxOccurs = "1"
    /**
     * The toPartyMSH and nextMSH slots are guarded by their setters, which throw
     * IllegalArgumentException on an actor mismatch.
     */
    protected Acknowledgment         _acknowledgmentToPartyMsh; //minOccurs = "0" maxOccurs = "1"
    protected Acknowledgment         _acknowledgmentNextMsh;    //minOccurs = "0" maxOccurs = "1"
    protected ErrorList              _errorList;                //minOccurs = "0" maxOccurs = "1"
    protected AckRequested           _ackReqToPartyMsh;         //minOccurs = "0" maxOccurs = "1"
    protected AckRequested           _ackReqNextMsh;            //minOccurs = "0" maxOccurs = "1"
    protected SyncReply              _syncReply;                //minOccurs = "0" maxOccurs = "1"
    protected MessageOrder           _messageOrder;             //minOccurs = "0" maxOccurs = "1"
    protected Signature              _signature;                //minOccurs = "0" maxOccurs = "1"

    /**
     * Child-element fields are listed by name as strings, so a renamed field must be renamed here
     * as well.
     */
    private static final String[] ELEMENT_FIELDS = {
        "_messageHeader",
        "_acknowledgmentToPartyMsh",
        "_acknowledgmentNextMsh",
        "_errorList",
        "_ackReqToPartyMsh",
        "_ackReqNextMsh",
        "_syncReply",
        "_messageOrder",
        "_signature",
    };

    private static final String[] ATTRIBUTE_FIELDS = {
        "_ebNameSpace",
        "_ebSchemaLocation"
    };

    /**
     * Returns an ebXML <code>EnvelopeHeader</code> containing the values in
     * the <code>Header</code> element of the supplied <code>Document</code>,
     * or <code>null</code> unless there is exactly one such element.
     */
    public static EBXMLEnvelopeHeader getEBXMLEnvelopeHeader(Document doc)
        throws TRPSOAPException {
        // look up the SOAP 1.1 Header element
        NodeList nl = doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/","Header");
        // Zero Header elements, or more than one, yields null instead of an exception; the
        // envelope's own verify then reports the missing header.
        if (nl.getLength() == 1) {
            Node ebHeaderNode = nl.item(0);
            EBXMLEnvelopeHeader envHdr = new EBXMLEnvelopeHeader();
            envHdr.setMessageHeader(MessageHeader.getMessageHeader(ebHeaderNode));
            // Index 0 goes to the toPartyMSH slot and index 1 to the nextMSH slot. An element at
            // the wrong index makes the matching setter throw IllegalArgumentException, while null
            // entries are accepted.
            Acknowledgment[] acks = Acknowledgment.getAllAcknowledgments(ebHeaderNode);
            if (acks != null) {
                envHdr.setAcknowledgmentToPartyMsh(acks[0]);
                envHdr.setAcknowledgmentNextMsh(acks[1]);
            }
            envHdr.setErrorList(ErrorList.getErrorList(ebHeaderNode));
            envHdr.setSignature(Signature.getSignature(ebHeaderNode));
            // Uses the same index convention as the acknowledgments: 0 for toPartyMSH, 1 for
            // nextMSH.
            AckRequested[] ackreqs = AckRequested.getAllAckRequested(ebHeaderNode);
            if (ackreqs != null) {
                envHdr.setAckReqToPartyMsh(ackreqs[0]);
                envHdr.setAckReqNextMsh(ackreqs[1]);
            }
            envHdr.setSyncReply(SyncReply.getSyncReply(ebHeaderNode));
            envHdr.setMessageOrder(MessageOrder.getMessageOrder(ebHeaderNode));
            // Runs after every field is filled; a Header lacking MessageHeader is rejected here
            // with a client fault.
            envHdr.verify();
            return envHdr;
        } else {
            return null;
        }
    }
    
    public String getNodeName() {
        return EBXML_NODE_NAME;
    }

    /**
     * Returns the namespace that this element and its
     * children belong to.
     */
    public Namespace getNamespace() {
        return TRPConstants.NS_SOAP_ENV;
    }

    public String[] getElementClassFields() { return ELEMENT_FIELDS;  }

    public String[] getAttributeClassFields() { return ATTRIBUTE_FIELDS; }

    /**
     * Verifies that the header contains the mandatory MessageHeader element.
     */
    public void verify() throws TRPSOAPException {
        // Only the presence of MessageHeader is checked; the other children are optional and are
        // not examined here.
        if (_messageHeader == null) {
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                TRPResources.formatString("trp.ebxml.ex.0004","MessageHeader"));
        }
    }

    /**
     * MessageOrder problems are added to errList rather than thrown. For example, MessageOrder
     * with SyncReply, a nextMSH AckRequested and no DuplicateElimination adds four entries: the
     * missing DuplicateElimination, the SyncReply conflict, the nextMSH entry and the
     * not-supported entry.
     */
    public void buildErrorList(ErrorList errList)
        throws TRPSOAPException {
        /*
         * MessageOrder requires DuplicateElimination and must not be combined
         * with SyncReply; MessageOrder itself is reported as not supported.
         */
        if (_messageOrder != null) {
            // A missing MessageHeader is also reported as missing DuplicateElimination, since
            // there is nothing to read it from.
            if (_messageHeader == null || _messageHeader.getDuplicateElimination() == null) {
                errList.addErrorElement(new ErrorElement(
                    TRPResources.formatString("trp.ebxml.ex.0002",
                        "MessageOrder","DuplicateElimination"),
                    TRPResources.getXmlLang(), 1, 2));
            }
            if (_syncReply != null) {
                errList.addErrorElement(new ErrorElement(
                    TRPResources.formatString("trp.ebxml.ex.0004",
                        "MessageOrder","SyncReply"),
                    TRPResources.getXmlLang(), 1, 2));
                // The nextMSH AckRequested is reported only inside the SyncReply case; without
                // SyncReply it adds no entry here.
                if (_ackReqNextMsh != null) {
                    errList.addErrorElement(new ErrorElement(
                        TRPResources.formatString("trp.ebxml.ex.0039",
                            "urn:oasis:names:tc:ebxml-msg:actor:nextMSH"),
                        TRPResources.getXmlLang(), 1, 2));
                }
            }
            // Added whenever MessageOrder is present, even if no other rule failed, so any
            // MessageOrder yields at least this one entry.
            errList.addErrorElement(new ErrorElement(
                TRPResources.getResourceProperty("trp.ebxml.ex.0040"),
                TRPResources.getXmlLang(), 1, 1));
        }
        // call the parent
        super.buildErrorList(errList);
    }

    /**
     * Returns the <code>MessageHeader</code> element of this instance.
     */
    public MessageHeader getMessageHeader() {
        return _messageHeader;
    }

    /**
     * Sets the <code>MessageHeader</code> element of this instance.
     */
    public void setMessageHeader(MessageHeader msgHdr) {
        _messageHeader = msgHdr;
    }

    public Acknowledgment getAcknowledgmentToPartyMsh() {
        return _acknowledgmentToPartyMsh;
    }

    public void setAcknowledgmentToPartyMsh(Acknowledgment ack) {
        // A null argument clears the slot; a non-null one must carry the toPartyMSH actor.
        if (ack != null && !ack.isToPartyMshActor()) {
            throw new IllegalArgumentException(
                "setAcknowledgmentToPartyMsh: Acknowledgment not actor:urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH");
        }
        _acknowledgmentToPartyMsh = ack;
    }

    public Acknowledgment getAcknowledgmentNextMsh() {
        return _acknowledgmentNextMsh;
    }

    public void setAcknowledgmentNextMsh(Acknowledgment ack) {
        // Mirrors the toPartyMSH check, requiring the nextMSH actor instead.
        if (ack != null && !ack.isNextMshActor()) {
            throw new IllegalArgumentException(
                "setAcknowledgmentNextMsh: Acknowledgment not actor:urn:oasis:names:tc:ebxml-msg:actor:nextMSH");
        }
        _acknowledgmentNextMsh = ack;
    }

    public ErrorList getErrorList() {
        return _errorList;
    }

    public void setErrorList(ErrorList err) {
        _errorList = err;
    }

    public Signature  getSignature() {
        return _signature;
    }

    public void setSignature(Signature sig) {
        _signature = sig;
    }

    public AckRequested getAckReqToPartyMsh() {
        return _ackReqToPartyMsh;
    }

    public void setAckReqToPartyMsh(AckRequested ackReqToPartyMsh) {
        // Same actor rule as the toPartyMSH acknowledgment slot.
        if (ackReqToPartyMsh != null && !ackReqToPartyMsh.isToPartyMshActor()) {
            throw new IllegalArgumentException(
                "setAckReqToPartyMsh: AckRequested was not actor:urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH");
        }
        _ackReqToPartyMsh = ackReqToPartyMsh;
    }

    public AckRequested getAckReqNextMsh() {
        return _ackReqNextMsh;
    }

    public void setAckReqNextMsh(AckRequested ackReqNextMsh) {
        // Same actor rule as the nextMSH acknowledgment slot.
        if (ackReqNextMsh != null && !ackReqNextMsh.isNextMshActor()) {
            throw new IllegalArgumentException(
                "setAckReqNextMsh: AckRequested was not actor:urn:oasis:names:tc:ebxml-msg:actor:nextMSH");
        }
        _ackReqNextMsh = ackReqNextMsh;
    }

    public SyncReply getSyncReply() {
        return _syncReply;
    }

    public void setSyncReply(SyncReply syncReply) {
        _syncReply = syncReply;
    }

    public MessageOrder getMessageOrder() {
        return _messageOrder;
    }

    public void setMessageOrder(MessageOrder messageOrder) {
        _messageOrder = messageOrder;
    }

    protected SOAPElement appendCurrentSOAPElement(SOAPElement parent) 
        throws SOAPException {
        // The parent must be a SOAPEnvelope, or the cast throws ClassCastException.
        SOAPEnvelope env = (SOAPEnvelope)parent;
        SOAPHeader header =  env.getHeader();
        // An existing SOAP Header is reused and one is created only when absent, so repeated
        // writes share a single Header.
        if (header == null) {
        	header = env.addHeader();
        }
        SOAPElement thisElem = header; 
        return thisElem;
    }

}
