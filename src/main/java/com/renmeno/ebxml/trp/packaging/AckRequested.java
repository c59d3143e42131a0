package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The AckRequested Element indicates to the receiving party or MSH that an
 * Acknowledgment Message is requested. An AckRequested Element is targeted at a
 * SOAP next MSH or ultimate SOAP receiver (toPartyMSH). The Actor attribute on
 * the AckRequested Element informs a Message Service Handler on a SOAP
 * intermediary to include an Acknowledgment in a separate Message. The sender
 * MAY request synchronous delivery of the Acknowledgment instead of the default
 * asynchronous behavior
 * 
 */
public class AckRequested extends EBXMLElement {
    /** Element's tag name as defined in the ebXML spec */
    public static final String EBXML_NODE_NAME = "AckRequested";
    /** Index to use for AckRequested intended for toPartyMSH */
    public static final int TO_PARTY_MSH_INDEX = 0;
    /** Index to use for AckRequested intended for nextMSH */
    public static final int NEXT_MSH_INDEX = 1;

    /** Attribute Field */
    protected Attribute _id;
    /** Protected Fields */
    protected Attribute _version;
    protected Attribute _mustUnderstand;
    protected Attribute _actor;
    protected Attribute _signed;

    /**
     * Each entry is the name of one of the Attribute fields above. If a field is renamed, its
     * entry here must be renamed too.
     */
    private static final String[] ATTRIBUTE_FIELDS = { "_id", "_version",
            "_mustUnderstand", "_actor", "_signed" };
    private static final String[] ACCEPTABLE_ELEMENTS = {};

    /**
     * The defaults describe a toPartyMSH request: mustUnderstand "1", version "2.0", id
     * "AckRequested-ID-ToParty" and signed "false". A nextMSH request needs both setActor and
     * setId(true), because setActor does not change the id.
     */
    public AckRequested() throws TRPSOAPException {
        setMustUnderstand("1"); // boolean TRUE
        setActor("urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH");
        setVersion("2.0");
        setId(false);
        setSigned(false);
    }

    /**
     * Constructs and processes (retrieves info from) multiple AckRequested
     * Elements (for MSH and ultimate receiver) below the given parent element.
     * 
     * @param ParentNode
     *            The parent DOM node from which the AckRequested element should
     *            be retrieved
     */
    public static AckRequested[] getAllAckRequested(Node ParentNode)
            throws TRPSOAPException {
        // ParentNode must be an Element, or this cast throws ClassCastException.
        Element elem = (Element) ParentNode;

        // getElementsByTagNameNS finds matches at any depth below the parent, in document order,
        // not only direct children.
        NodeList nlist = elem.getElementsByTagNameNS(
                "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd",
                EBXML_NODE_NAME);
        // When there is no AckRequested, this returns null rather than an array, so callers must
        // check for null.
        if (nlist.getLength() == 0) {
            return null;
        } else if (nlist.getLength() > 2) {
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                    "Message contained more than 2 'AckRequested'"
                            + " elements(" + nlist.getLength() + ").");
        }

        // Slot 0 holds the toPartyMSH request and slot 1 the nextMSH one. A single element leaves
        // the other slot null.
        AckRequested[] acks = new AckRequested[2];// toPartyMSH, nextMSH
        for (int ii = 0; ii < nlist.getLength(); ii++) {
            Node ackNode = nlist.item(ii);
            AckRequested ack = new AckRequested();
            // An absent attribute arrives here as null. mustUnderstand and version then stay null
            // and are reported by buildErrorList. id replaces the default with null. signed
            // becomes null, which reads as not signed. actor falls back to toPartyMSH.
            ack.setMustUnderstand(Attribute.getAttribute(ackNode,
                    TRPConstants.NS_SOAP_ENV, "mustUnderstand"));
            // An actor other than nextMSH or toPartyMSH throws here and aborts the whole parse.
            ack.setActor(Attribute.getAttribute(ackNode,
                    TRPConstants.NS_SOAP_ENV, "actor"));
            ack.setVersion(Attribute.getAttribute(ackNode, TRPConstants.NS_EBXML, "version"));
            ack.setId(Attribute.getAttribute(ackNode, TRPConstants.NS_EBXML, "id"));
            ack.setSigned(Attribute.getAttribute(ackNode, TRPConstants.NS_EBXML, "signed"));

            EBXMLElement.checkMustUnderstands((Element) ackNode, ACCEPTABLE_ELEMENTS);

            ack.verify();

            // The actor must already be set at this point, because it alone picks the slot.
            int index;
            if (ack.isToPartyMshActor()) {
                index = TO_PARTY_MSH_INDEX;
            } else {
                index = NEXT_MSH_INDEX;
            }

            // The count check allows two elements, but both must not carry the same actor.
            if (acks[index] != null) {
                throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                        "Message contained 2 'AckRequested'"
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
        // Accepts "1", or "true" in any case. "0", "false" and an absent attribute are all
        // reported.
        if (_mustUnderstand == null
                || (!_mustUnderstand.getValue().equals("1") && !_mustUnderstand
                        .getValue().equalsIgnoreCase("true"))) {
            errList.addErrorElement(new ErrorElement(TRPResources.formatString(
                    "trp.ebxml.ex.0052", EBXML_NODE_NAME, "mustUnderstand", "1"),
                    TRPResources.getXmlLang(), 1,
                    2));
        }
        // An absent actor is not reported, because it counts as toPartyMSH.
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
                                            EBXML_NODE_NAME, "actor",
                                            "urn:oasis:names:tc:ebxml-msg:actor:nextMSH or urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH"),
                            TRPResources.getXmlLang(),
                            1,
                            2));
        }
        super.buildErrorList(errList);
    }

    public void setId(Attribute id) {
        _id = id;
    }

    public void setId(String idValue) {
        _id = getEBXMLAttr("id", idValue);
    }

    /**
     * Convenience method for setting a default Id value
     * 
     * @param bNextMsh
     *            True: nextMSH AckRequested, False: toPartyMSH AckRequested
     */
    public void setId(boolean bNextMsh) {
        if (bNextMsh) {
            setId("AckRequested-ID-Next");
        } else {
            setId("AckRequested-ID-ToParty");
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
        // A null or empty version clears the field, which buildErrorList then reports.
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
        // The empty-string guard is needed because the Attribute constructor throws on an empty
        // value.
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
        // A null actor defaults to toPartyMSH, so this setter never stores null.
        if (actor == null) {
            actor = Attribute.getAttribute("actor",
                    "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH",
                    TRPConstants.NS_SOAP_ENV);
        }
        // The comparison is exact and case-sensitive.
        if (actor.getValue().equals(
                "urn:oasis:names:tc:ebxml-msg:actor:nextMSH")
                || actor.getValue().equals(
                        "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH")) {
            _actor = actor;
        } else {
            throw new TRPSOAPException(
                    TRPConstants.FAULT_CODE_VERSION_MISMATCH,
                    TRPResources.formatString("trp.ebxml.ex.0052",
                            EBXML_NODE_NAME, "actor",
                            "urn:oasis:names:tc:ebxml-msg:actor:nextMSH or urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH"));
        }
    }

    public void setActor(String actorValue) throws TRPSOAPException {
        // As with the Attribute overload, null defaults to toPartyMSH and any other unknown value
        // throws.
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
                    TRPResources.formatString("trp.ebxml.ex.0052",
                            EBXML_NODE_NAME, "actor",
                            "urn:oasis:names:tc:ebxml-msg:actor:nextMSH or urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH"));
        }
    }

    /**
     * Returns an Attr object (so uri & prefix can be read from it if necessary)
     */
    public Attribute getActor() {
        return _actor;
    }

    /**
     * Returns the value part only of the actor Attribute. Useful for equality
     * checks, etc.
     */
    public String getActorValue() {
        if (_actor == null) {
            return null;
        } else {
            return _actor.getValue();
        }
    }

    /**
     * Returns true if this AckRequested's actor is the toPartyMSH. Note that
     * an absent actor is considered equivalent to an actor of toPartyMSH.
     */
    public boolean isToPartyMshActor() {
        if (_actor == null) {
            return true;
        } else {
            return _actor.getValue().equals(
                    "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH");
        }
    }

    /**
     * This method checks if this AckRequested's actor's value is
     * urn:oasis:names:tc: ebxml-msg:actor:nextMSH
     * 
     * @return true if actorValue is urn:oasis:names:tc:ebxml-msg:actor:nextMSH
     * @return false if actorValue is not urn:oasis:names:tc:
     *         ebxml-msg:actor:nextMSH or if the Attribute is null (i.e. not
     *         defined).
     */
    public boolean isNextMshActor() {
        if (_actor == null) {
            return false;
        } else {
            return _actor.getValue().equals(
                    "urn:oasis:names:tc:ebxml-msg:actor:nextMSH");
        }
    }

    protected void setSigned(Attribute signed) {
        _signed = signed;
    }

    public void setSigned(boolean bSigned) {
        // "" + bSigned yields "true" or "false". isSignedAckRequested compares that value
        // case-insensitively.
        _signed = getEBXMLAttr("signed", "" + bSigned);
    }

    /**
     * Returns an Attr object (so uri & prefix can be read from it if necessary)
     */
    public Attribute getSigned() {
        return _signed;
    }

    /**
     * Checks to see if this AckRequested is signed.
     * 
     * @return true - signed = "true" false - signed is null(not present), or
     *         signed = "false"
     */
    public boolean isSignedAckRequested() {
        if (_signed == null) {
            return false;
        } else {
            return _signed.getValue().equalsIgnoreCase("true");
        }
    }
}
