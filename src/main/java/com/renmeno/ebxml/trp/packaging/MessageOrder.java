/*
 * Models the ebXML MessageOrder header block, whose one child is a SequenceNumber. An outgoing
 * block is built with the no-argument constructor and then given its SequenceNumber through
 * setSequenceNumber. An incoming block is rebuilt by getMessageOrder, which reads the attributes
 * and the child from the header, checks the mustUnderstand children and calls verify. The
 * field-name arrays are returned by getElementClassFields and getAttributeClassFields.
 */
package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A class which represents the &lt;MessageOrder&gt; header block: the SequenceNumber
 * of a message in its conversation.
 *
 */
public class MessageOrder extends EBXMLElement {

    public static final String EBXML_NODE_NAME = "MessageOrder";

    protected SequenceNumber _seqNum;

    protected Attribute _id;
    protected Attribute _version;
    protected Attribute _mustUnderstand;

    /**
     * Spelled exactly as the field names above, so renaming a field means changing its string here
     * too.
     */
    private static final String[] ELEMENT_FIELDS = { "_seqNum" };

    private static final String[] ATTRIBUTE_FIELDS = { "_id", "_version", "_mustUnderstand" };

    /**
     * Passed to checkMustUnderstands during parsing, with SequenceNumber as the only child listed.
     */
    private static final String[] ACCEPTABLE_ELEMENTS = { "SequenceNumber" };

    /**
     * Construct an object with eb:version 2.0 and SOAP-ENV:mustUnderstand 1.
     * You must call setSequenceNumber() before marshalling.
     */
    public MessageOrder() {
        // _id stays null and _seqNum stays unset, so verify fails until setSequenceNumber is
        // called.
        _version = getEBXMLAttr("version", "2.0");
        _mustUnderstand = Attribute.getAttribute("mustUnderstand", "1", TRPConstants.NS_SOAP_ENV);
    }

    /**
     * Create a MessageOrder from the SOAP Header element
     * @return a fully filled out MessageOrder, or null when there is none
     */
    public static MessageOrder getMessageOrder(Node soapHeader) throws TRPSOAPException {
        Node node = Utils.findNode((Element) soapHeader, TRPConstants.NS_URI_EBXML, EBXML_NODE_NAME);
        // A header without MessageOrder is not an error, and the caller gets null.
        if (node == null) {
            return null;
        }
        MessageOrder order = new MessageOrder();
        // Each value read here replaces the constructor defaults, so a parsed object carries the
        // header's own version and mustUnderstand rather than 2.0 and 1.
        order._id = Attribute.getAttribute(node, TRPConstants.NS_EBXML, "id");
        order._version = Attribute.getAttribute(node, TRPConstants.NS_EBXML, "version");
        order._mustUnderstand = Attribute.getAttribute(node, TRPConstants.NS_SOAP_ENV, "mustUnderstand");
        order._seqNum = SequenceNumber.getSequenceNumber(node);
        checkMustUnderstands((Element) node, ACCEPTABLE_ELEMENTS);
        // Runs after _seqNum is read, so a block without SequenceNumber throws a Client fault
        // instead of returning a half-filled object.
        order.verify();
        return order;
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
        if (_seqNum == null) {
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                    TRPResources.formatString("trp.ebxml.ex.0050", EBXML_NODE_NAME, SequenceNumber.EBXML_NODE_NAME));
        }
    }

    public SequenceNumber getSequenceNumber() {
        return _seqNum;
    }

    public void setSequenceNumber(SequenceNumber seqNum) {
        _seqNum = seqNum;
    }
}
