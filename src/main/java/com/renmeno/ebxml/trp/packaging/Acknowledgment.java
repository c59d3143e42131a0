package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Acknowledgment Element MAY be requested on a per message basis. The
 * Acknowledgment Message SHALL be targeted at the Party that originally sent
 * the message. An Acknowledgment can be requested on a message requesting
 * acknowledgment. An Acknowledgment is requested in the Message Header by the
 * AckRequested Element. An Acknowledgment cannot be requested on an
 * Acknowledgment Message, regardless as to whether the Acknowledgment Message
 * is sent synchronously or asynchronously
 * 
 */
public class Acknowledgment extends EBXMLElement {
    /** Element's tag name as defined in the ebXML spec */
    public static final String EBXML_NODE_NAME = "Acknowledgment";
    /** Index to use for Acknowledgments intended for toPartyMSH */
    public static final int TO_PARTY_MSH_INDEX = 0 ;
    /** Index to use for Acknowledgments intended for nextMSH */
    public static final int NEXT_MSH_INDEX = 1 ;
 
    protected From _from;
    protected Timestamp _timestamp;
    protected SimpleElement _refToMessageId;
    protected VectorElement _references; // DS References
    /** Attributes */
    protected Attribute _id;
    protected Attribute _version;
    protected Attribute _mustUnderstand;
    protected Attribute _actor;

    /**
     * Each entry names an element field above. These lists must change whenever a field is
     * renamed.
     */
    private static final String[] ELEMENT_FIELDS = { "_timestamp",
            "_refToMessageId", "_from", "_references" };
    private static final String[] ATTRIBUTE_FIELDS = { "_id", "_version",
            "_mustUnderstand", "_actor" };
    /**
     * Child element names, passed to checkMustUnderstands for every parsed Acknowledgment.
     */
    private static final String[] ACCEPTABLE_ELEMENTS = { "Timestamp",
            "RefToMessageId", "From", "Reference" };

    /**
     * This constructor is private, so outside callers must go through the constructor that takes a
     * RefToMessageId. The timestamp is the time of construction.
     */
    private Acknowledgment() throws TRPSOAPException {
        setMustUnderstand("1"); // boolean TRUE
        setActor("urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH");
        setVersion("2.0");
        setId(false);
        setTimestamp(new Timestamp(new Date()));
    }

    /**
     * Constructs an Acknowledgment referring to the given original message id.
     */
    public Acknowledgment(String origMsgId) throws TRPSOAPException{
        // Calling this() first puts the defaults in place before RefToMessageId is set.
        this();
        setRefToMessageId(origMsgId);
    }

    /**
     * Constructs and processes (retrieves info from) Acknowledgment Elements
     * (for MSH and ultimate receiver) below the given parent element.
     * 
     * @param ParentNode
     *            The parent DOM node from which the Acknowledgment element should
     *            be retrieved
     */
    public static Acknowledgment[] getAllAcknowledgments(Node ParentNode)
            throws TRPSOAPException {
        // ParentNode must be an Element, or this cast throws ClassCastException.
        Element elem = (Element) ParentNode;

        NodeList nlist = elem.getElementsByTagNameNS(
                "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd",
                EBXML_NODE_NAME);
        // When there is no Acknowledgment, this returns null rather than an array.
        if (nlist.getLength() == 0) {
            return null;
        } else if (nlist.getLength() > 2) {
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                    "Message contained more than 2 '"
                            + EBXML_NODE_NAME
                            + "'" + " elements(" + nlist.getLength() + ").");
        }

        Acknowledgment[] acks = new Acknowledgment[2]; // toPartyMSH, nextMSH
        for (int ii = 0 ; ii < nlist.getLength() ; ii++) {
            Node ackNode = nlist.item(ii);
            // The defaults set here, including the current Timestamp and the toPartyMSH id, are
            // overwritten below by what the node holds. Parts missing from the node become null.
            Acknowledgment ack = new Acknowledgment();
            ack.setFrom(From.getFrom(ackNode));
            // If the node has no Timestamp, the construction-time value is replaced with null, and
            // buildErrorList later reports it.
            ack.setTimestamp(Timestamp.getTimestamp(ackNode));
            ack.setRefToMessageId(SimpleElement.getSimpleElement(ackNode,
                    TRPConstants.NS_EBXML, "RefToMessageId", true));
            ack.setMustUnderstand(Attribute.getAttribute(ackNode,
                    TRPConstants.NS_SOAP_ENV, "mustUnderstand"));
            // An actor other than nextMSH or toPartyMSH throws here and aborts the whole parse.
            ack.setActor(Attribute.getAttribute(ackNode,
                    TRPConstants.NS_SOAP_ENV, "actor"));
            ack.setVersion(Attribute.getAttribute(ackNode, TRPConstants.NS_EBXML, "version"));
            ack.setId(Attribute.getAttribute(ackNode, TRPConstants.NS_EBXML, "id"));
            // Non-null references mark this Acknowledgment as a receipt (see isReceipt).
            ack.setReferences(DSReference.getAllDSReferences((Element) ackNode));

            EBXMLElement.checkMustUnderstands((Element) ackNode, ACCEPTABLE_ELEMENTS);

            ack.verify();

            // Slot 0 is for toPartyMSH and slot 1 for nextMSH. setActor never stores null, so
            // isToPartyMshActor returning false on null does not affect the choice.
            int index ;
            if (ack.isToPartyMshActor()) {
                index = TO_PARTY_MSH_INDEX ;
            } else {
                index = NEXT_MSH_INDEX ;
            }
            // Two Acknowledgments with the same actor are rejected even though the count check
            // passed.
            if (acks[index] != null) {
                throw new TRPSOAPException(
                        TRPConstants.FAULT_CODE_CLIENT,
                        "Message contained 2 '" + EBXML_NODE_NAME + "'"
                                + " elements with the same actor: "
                                + ack.getActorValue());
            }
            acks[index] = ack;
        }
        return acks;
    }

    public String getNodeName() {
        return EBXML_NODE_NAME;
    }

    public String[] getElementClassFields() {
        return ELEMENT_FIELDS;
    }

    public String[] getAttributeClassFields() {
        return ATTRIBUTE_FIELDS;
    }

    public void verify() throws TRPSOAPException {
    }

    public void buildErrorList(ErrorList errList) throws TRPSOAPException {
        // Only the exact string "2.0" passes. A missing version gets the same error.
        if (_version == null || !_version.getValue().equals("2.0")) {
            errList.addErrorElement(new ErrorElement(TRPResources.formatString(
                    "trp.ebxml.ex.0052", EBXML_NODE_NAME, "version", "2.0"),
                    TRPResources.getXmlLang(), 1,
                    1));
        }
        // Accepts "1", or "true" in any case. Anything else, or an absent attribute, is reported.
        if (_mustUnderstand == null
                || (!_mustUnderstand.getValue().equals("1") && !_mustUnderstand
                        .getValue().equalsIgnoreCase("true"))) {
            errList.addErrorElement(new ErrorElement(TRPResources.formatString(
                    "trp.ebxml.ex.0052", EBXML_NODE_NAME, "mustUnderstand","1"),
                    TRPResources.getXmlLang(), 1,
                    2 ));
        }
        if (_actor != null
                && (!_actor.getValue().equals(
                        "urn:oasis:names:tc:ebxml-msg:actor:nextMSH") && !_actor
                        .getValue().equals(
                                "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH"))) {
            errList
                    .addErrorElement(new ErrorElement(
                            TRPResources
                                    .formatString(
                                            "trp.ebxml.ex.0052",
                                            EBXML_NODE_NAME,"actor",
                                            "urn:oasis:names:tc:ebxml-msg:actor:nextMSH or urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH"),
                            TRPResources.getXmlLang(),
                            1,
                            2));
        }
        // RefToMessageId and Timestamp are both required. A missing one is reported rather than
        // thrown.
        if (_refToMessageId == null){
            errList.addErrorElement(new ErrorElement(TRPResources.formatString(
                    "trp.ebxml.ex.0050", EBXML_NODE_NAME, "RefToMessageId"),
                    TRPResources.getXmlLang(), 1, 2));
        }
        if (_timestamp == null){
            errList.addErrorElement(new ErrorElement(TRPResources.formatString(
                    "trp.ebxml.ex.0050", EBXML_NODE_NAME, "Timestamp"),
                    TRPResources.getXmlLang(), 1, 2));
        }
        super.buildErrorList(errList);
    }

    /**
     * @return RefToMessageId element of the Acknowledgment.
     */
    public String getRefToMessageId() {
        if (_refToMessageId != null) {
            return (_refToMessageId.getNodeValue());
        } else {
            /* If there is no refToMessageId */
            return null;
        }
    }

    /**
     * @param refToMessageId
     *            must be used to set refToMessageId .
     */
    public void setRefToMessageId(String refToMessageId) {
        // null clears the element. An existing SimpleElement is updated in place, so one passed
        // through the protected setter is changed, not replaced.
        if (refToMessageId == null) {
            _refToMessageId = null;
        } else if (_refToMessageId == null) {
            _refToMessageId = new SimpleElement("RefToMessageId", refToMessageId, TRPConstants.NS_EBXML, true);
        } else {
            _refToMessageId.setNodeValue(refToMessageId);
        }
    }
    
    /**
     * The element is kept by reference, so later string updates change this same object.
     */
    protected void setRefToMessageId(SimpleElement refToMessageId){
        if (refToMessageId == null) {
            _refToMessageId = null;
        } else {
            _refToMessageId = refToMessageId ;
        }

    }

    public void setTimestamp(Timestamp timestamp) {
        if (timestamp == null)
            _timestamp = null;
        else
            _timestamp = timestamp;
    }

    public Timestamp getTimestamp() {
        return _timestamp;
    }

    public void setFrom(From from) {
        _from = from;
    }

    public From getFrom() {
        return _from;
    }

    public void setId(Attribute id) {
        _id = id;
    }

    public void setId(String idValue) {
        _id = getEBXMLAttr("id", idValue);
    }

    /**
     * Convenience method for setting a default Id value
     * @param bNextMsh  True: nextMSH Acknowledgment, False: toPartyMSH Acknowledgment
     */
    public void setId(boolean bNextMsh) {
        if (bNextMsh) {
            setId("Acknowledgment-ID-Next");
        } else {
            setId("Acknowledgment-ID-ToParty");
        }
    }
    
    /**
     * Returns an Attr object (so uri & prefix can be read from it if necessary)
     */
    public Attribute getId() {
        return _id;
    }

    protected void setVersion(Attribute version) {
        _version = version;
    }

    protected void setVersion(String versionValue) {
        if (versionValue != null && versionValue.length() > 0) {
            _version = getEBXMLAttr("version", versionValue);
        } else {
            _version = null;
        }
    }

    /**
     * Returns an Attr object (so uri & prefix can be read from it if necessary)
     */
    public Attribute getVersion() {
        return _version;
    }

    protected void setMustUnderstand(Attribute mustUnderstand) {
        _mustUnderstand = mustUnderstand;
    }

    protected void setMustUnderstand(String mustUnderstandValue) {
        if (mustUnderstandValue != null && mustUnderstandValue.length() > 0) {
            _mustUnderstand = Attribute.getAttribute("mustUnderstand",
                    mustUnderstandValue, TRPConstants.NS_SOAP_ENV);
        } else {
            _mustUnderstand = null;
        }
    }

    /**
     * Returns an Attr object (so uri & prefix can be read from it if necessary)
     */
    public Attribute getMustUnderstand() {
        return _mustUnderstand;
    }

    public void setActor(Attribute actor) throws TRPSOAPException {
        if (actor == null) {
            actor = Attribute.getAttribute("actor",
                    "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH",
                    TRPConstants.NS_SOAP_ENV);
        }
        if (actor.getValue().equals(
                "urn:oasis:names:tc:ebxml-msg:actor:nextMSH")
                || actor.getValue().equals(
                        "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH")) {
            _actor = actor;
        } else {
            throw new TRPSOAPException(
                    TRPConstants.FAULT_CODE_VERSION_MISMATCH,
                    TRPResources.formatString("trp.ebxml.ex.0052",EBXML_NODE_NAME, "actor", "urn:oasis:names:tc:ebxml-msg:actor:nextMSH or urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH"));
        }
    }

    public void setActor(String actorValue) throws TRPSOAPException {
        if (actorValue == null) {
            actorValue = "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH";
        }
        if (actorValue.equals("urn:oasis:names:tc:ebxml-msg:actor:nextMSH")
                || actorValue
                        .equals("urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH")) {
            _actor = Attribute.getAttribute("actor", actorValue,
                    TRPConstants.NS_SOAP_ENV);
        } else {
            throw new TRPSOAPException(
                    TRPConstants.FAULT_CODE_VERSION_MISMATCH,
                    TRPResources.formatString("trp.ebxml.ex.0052",EBXML_NODE_NAME, "actor", "urn:oasis:names:tc:ebxml-msg:actor:nextMSH or urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH"));
        }
    }

    /**
     * Returns an Attr object (so uri & prefix can be read from it if necessary)
     */
    public Attribute getActor() {
        return _actor;
    }
    
    /**
     * Returns the value part of the actor Attribute
     */
    public String getActorValue() {
        if (_actor == null) {
            return null ;
        } else {
            return _actor.getValue();
        }
    }


    /**
     * This method checks if this Acknowledgment's actor's value is urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH
     * @return true if actorValue is urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH
     * @return false if actorValue is not urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH or if the
     *         Attribute is null (i.e. not defined).
     */
    public boolean isToPartyMshActor() {
        // Unlike AckRequested, a null actor gives false here. Since setActor never stores null,
        // this only shows when _actor is assigned directly.
        if (_actor == null) {
            return false ;
        } else {
            return _actor.getValue().equals("urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH");
        }
    }

    /**
     * This method checks if this Acknowledgment's actor's value is urn:oasis:names:tc:ebxml-msg:actor:nextMSH
     * @return true if actorValue is urn:oasis:names:tc:ebxml-msg:actor:nextMSH
     * @return false if actorValue is not urn:oasis:names:tc:ebxml-msg:actor:nextMSH or if the
     *         Attribute is null (i.e. not defined).
     */
    public boolean isNextMshActor() {
        if (_actor == null) {
            return false ;
        } else {
            return _actor.getValue().equals("urn:oasis:names:tc:ebxml-msg:actor:nextMSH");
        }
    }


    /**
     * Returns the vector of DS reference values as strings.
     */
    public Vector getReferences() {
        // This returns null, not an empty Vector, when no references were set.
        if (_references == null) {
            return null;
        }
        return _references.getNodeValues();
    }
    public VectorElement getReferenceElements() {
        return _references;
    }

    public void setReferences(VectorElement refs) throws TRPSOAPException {
        _references = refs;
    }

    /**
     * An Acknowledgment built with the public constructor is not a receipt until setReferences is
     * given a non-null value.
     */
    public boolean isReceipt() {
        return (_references != null);
    }
}
