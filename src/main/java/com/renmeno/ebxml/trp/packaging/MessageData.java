/*
 * Holds the MessageData child of a MessageHeader. getMessageData reads it from the header's DOM
 * node, and verify requires MessageId and Timestamp. Setters let an outgoing message fill the same
 * fields. Both id children are kept as SimpleElements in the ebXML namespace, and the getters turn
 * them back into strings, with null standing for absent.
 */
package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A class which represents the &lt;MessageData&gt; entry of a MessageHeader:
 * MessageId, Timestamp, RefToMessageId and TimeToLive.
 *
 */
public class MessageData extends EBXMLElement {

    public static final String EBXML_NODE_NAME = "MessageData";

    protected SimpleElement _messageId;
    protected Timestamp _timestamp;
    protected SimpleElement _refToMessageId;
    protected TimeToLive _timeToLive;

    private static final String[] ELEMENT_FIELDS = { "_messageId", "_timestamp",
            "_refToMessageId", "_timeToLive" };

    /**
     * Construct an empty object.
     * You must call setXXX() methods for all required fields before
     * marshalling.
     */
    public MessageData() {
    }

    /**
     * Create a MessageData from a dom tree
     * @param messageHeader dom MessageHeader Element
     * @return a fully filled out MessageData, or null when there is none
     */
    public static MessageData getMessageData(Node messageHeader) throws TRPSOAPException {
        // An absent MessageData gives null, and MessageHeader.verify then reports it as the
        // missing child.
        Node node = Utils.findNode((Element) messageHeader, TRPConstants.NS_URI_EBXML, EBXML_NODE_NAME);
        if (node == null) {
            return null;
        }
        MessageData md = new MessageData();
        // The trailing true is passed the same way in setMessageId and setRefToMessageId, so
        // parsed and set ids are built alike.
        md._messageId = SimpleElement.getSimpleElement(node, TRPConstants.NS_EBXML, "MessageId", true);
        md._timestamp = Timestamp.getTimestamp(node);
        // RefToMessageId and TimeToLive are optional and may stay null.
        md._refToMessageId = SimpleElement.getSimpleElement(node, TRPConstants.NS_EBXML, "RefToMessageId", true);
        md._timeToLive = TimeToLive.getTimeToLive(node);
        md.verify();
        return md;
    }

    public String getNodeName() {
        return EBXML_NODE_NAME;
    }

    public String[] getElementClassFields() {
        return ELEMENT_FIELDS;
    }

    /**
     * MessageId and Timestamp are required.
     */
    public void verify() throws TRPSOAPException {
        // Only the first missing child is named. With both absent the message names MessageId;
        // with only Timestamp absent it names Timestamp.EBXML_NODE_NAME.
        if (_messageId == null || _timestamp == null) {
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                    TRPResources.formatString("trp.ebxml.ex.0050", EBXML_NODE_NAME,
                            (_messageId == null) ? "MessageId" : Timestamp.EBXML_NODE_NAME));
        }
    }

    public String getMessageId() {
        return (_messageId == null) ? null : _messageId.getNodeValue();
    }

    public void setMessageId(String messageId) {
        // Null clears the id, after which verify fails. Unlike MessageHeader's setters, this one
        // builds the element in the ebXML namespace.
        _messageId = (messageId == null) ? null
                : new SimpleElement("MessageId", messageId, TRPConstants.NS_EBXML, true);
    }

    public String getRefToMessageId() {
        return (_refToMessageId == null) ? null : _refToMessageId.getNodeValue();
    }

    public void setRefToMessageId(String refToMessageId) {
        _refToMessageId = (refToMessageId == null) ? null
                : new SimpleElement("RefToMessageId", refToMessageId, TRPConstants.NS_EBXML, true);
    }

    public Timestamp getTimestamp() {
        return _timestamp;
    }

    /**
     * Nothing is checked here; a null Timestamp is caught only when verify runs.
     */
    public void setTimestamp(Timestamp timestamp) {
        _timestamp = timestamp;
    }

    public TimeToLive getTimeToLive() {
        return _timeToLive;
    }

    public void setTimeToLive(TimeToLive timeToLive) {
        _timeToLive = timeToLive;
    }
}
