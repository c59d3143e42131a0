/*
 * Reads and builds the ebXML MessageHeader block. getMessageHeader finds it in a SOAP Header,
 * reads its three attributes, then passes the same DOM node to each child parser in turn; the From
 * and MessageData parsers shown return null when their child is absent. checkMustUnderstands and
 * verify then run on the result. Required children are enforced by verify, which throws a client
 * fault, whereas a wrong version or mustUnderstand value is only collected by buildErrorList.
 * Outgoing headers start from the constructor's defaults and are filled through the setters.
 */
package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A class which represents the &lt;MessageHeader&gt; header block of an ebXML message.
 *
 */
public class MessageHeader extends EBXMLElement {

    public static final String EBXML_NODE_NAME = "MessageHeader";

    protected From _from;
    protected To _to;
    protected SimpleElement _cpaId;
    protected SimpleElement _conversationId;
    protected Service _service;
    protected SimpleElement _action;
    protected MessageData _messageData;
    protected DuplicateElimination _duplicateElimination;
    protected VectorElement _descriptions;

    protected Attribute _id;
    protected Attribute _version;
    protected Attribute _mustUnderstand;

    private static final String[] ELEMENT_FIELDS = { "_from", "_to", "_cpaId",
            "_conversationId", "_service", "_action", "_messageData",
            "_duplicateElimination", "_descriptions" };

    private static final String[] ATTRIBUTE_FIELDS = { "_id", "_version",
            "_mustUnderstand" };

    private static final String[] ACCEPTABLE_ELEMENTS = { "From", "To", "CPAId",
            "ConversationId", "Service", "Action", "MessageData",
            "DuplicateElimination", "Description" };

    /**
     * Construct an empty object with eb:version 2.0 and SOAP-ENV:mustUnderstand 1.
     * You must call setXXX() methods for all required fields before
     * marshalling.
     */
    public MessageHeader() {
        // These defaults serve only outgoing headers. getMessageHeader replaces both with what the
        // received node carries, which may be null.
        _version = getEBXMLAttr("version", "2.0");
        _mustUnderstand = Attribute.getAttribute("mustUnderstand", "1", TRPConstants.NS_SOAP_ENV);
    }

    /**
     * Create a MessageHeader from the SOAP Header element
     * @param soapHeader dom SOAP-ENV:Header Element
     * @return a fully filled out MessageHeader, or null when the header has none
     */
    public static MessageHeader getMessageHeader(Node soapHeader) throws TRPSOAPException {
        Node node = Utils.findNode((Element) soapHeader, TRPConstants.NS_URI_EBXML, EBXML_NODE_NAME);
        if (node == null) {
            return null;
        }
        MessageHeader hdr = new MessageHeader();
        hdr._id = Attribute.getAttribute(node, TRPConstants.NS_EBXML, "id");
        hdr._version = Attribute.getAttribute(node, TRPConstants.NS_EBXML, "version");
        // mustUnderstand is read from the SOAP-ENV namespace, while id and version come from the
        // ebXML one.
        hdr._mustUnderstand = Attribute.getAttribute(node, TRPConstants.NS_SOAP_ENV, "mustUnderstand");
        // A child parser throws as soon as a present child is invalid, for example a From without
        // any PartyId, so the children after it are never read.
        hdr._from = From.getFrom(node);
        hdr._to = To.getTo(node);
        hdr._cpaId = SimpleElement.getSimpleElement(node, TRPConstants.NS_EBXML, "CPAId");
        hdr._conversationId = SimpleElement.getSimpleElement(node, TRPConstants.NS_EBXML, "ConversationId");
        hdr._service = Service.getService(node);
        hdr._action = SimpleElement.getSimpleElement(node, TRPConstants.NS_EBXML, "Action");
        // A missing MessageData leaves null here; verify turns that into a fault naming
        // MessageData.
        hdr._messageData = MessageData.getMessageData(node);
        hdr._duplicateElimination = DuplicateElimination.getDuplicateElimination(node);
        hdr._descriptions = Description.getAllDescriptions(node);
        // Runs after every child is parsed, so a child's own fault is raised before any problem
        // this check finds.
        checkMustUnderstands((Element) node, ACCEPTABLE_ELEMENTS);
        // Runs last, so the object is fully filled before required children are checked.
        hdr.verify();
        return hdr;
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

    /**
     * From, To, CPAId, ConversationId, Service, Action and MessageData are required.
     */
    public void verify() throws TRPSOAPException {
        // Checks in a fixed order and stops at the first gap. A header lacking both To and Action
        // reports only To.
        String missing = null;
        if (_from == null) missing = From.EBXML_NODE_NAME;
        else if (_to == null) missing = To.EBXML_NODE_NAME;
        else if (_cpaId == null) missing = "CPAId";
        else if (_conversationId == null) missing = "ConversationId";
        else if (_service == null) missing = Service.EBXML_NODE_NAME;
        else if (_action == null) missing = "Action";
        else if (_messageData == null) missing = MessageData.EBXML_NODE_NAME;
        if (missing != null) {
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                    TRPResources.formatString("trp.ebxml.ex.0050", EBXML_NODE_NAME, missing));
        }
    }

    public void buildErrorList(ErrorList errList) throws TRPSOAPException {
        // Only exactly "2.0" passes; a missing attribute or a value such as "2.1" adds an error
        // instead of throwing.
        if (_version == null || !_version.getValue().equals("2.0")) {
            errList.addErrorElement(new ErrorElement(TRPResources.formatString(
                    "trp.ebxml.ex.0052", EBXML_NODE_NAME, "version", "2.0"),
                    TRPResources.getXmlLang(), 1, 1));
        }
        // Accepts "1" exactly or "true" in any letter case, such as "TRUE". Values like "0" or
        // "false", or a missing attribute, add an error.
        if (_mustUnderstand == null
                || (!_mustUnderstand.getValue().equals("1") && !_mustUnderstand
                        .getValue().equalsIgnoreCase("true"))) {
            errList.addErrorElement(new ErrorElement(TRPResources.formatString(
                    "trp.ebxml.ex.0052", EBXML_NODE_NAME, "mustUnderstand", "1"),
                    TRPResources.getXmlLang(), 1, 2));
        }
        // Runs after this header's own checks, so its entries come first in the list.
        super.buildErrorList(errList);
    }

    public String getCPAId() {
        return (_cpaId == null) ? null : _cpaId.getNodeValue();
    }

    public void setCPAId(String cpaId) {
        // Built without a namespace argument, unlike the parsed children read with NS_EBXML. Null
        // clears the field, which verify then reports.
        _cpaId = (cpaId == null) ? null : new SimpleElement("CPAId", cpaId);
    }

    public String getConversationId() {
        return (_conversationId == null) ? null : _conversationId.getNodeValue();
    }

    public void setConversationId(String conversationId) {
        _conversationId = (conversationId == null) ? null : new SimpleElement("ConversationId", conversationId);
    }

    public String getAction() {
        return (_action == null) ? null : _action.getNodeValue();
    }

    public void setAction(String action) {
        _action = (action == null) ? null : new SimpleElement("Action", action);
    }

    public Service getService() {
        return _service;
    }

    public void setService(Service service) {
        _service = service;
    }

    public From getFrom() {
        return _from;
    }

    public void setFrom(From from) {
        _from = from;
    }

    public To getTo() {
        return _to;
    }

    public void setTo(To to) {
        _to = to;
    }

    public MessageData getMessageData() {
        return _messageData;
    }

    public void setMessageData(MessageData messageData) {
        _messageData = messageData;
    }

    public DuplicateElimination getDuplicateElimination() {
        return _duplicateElimination;
    }

    public void setDuplicateElimination(DuplicateElimination duplicateElimination) {
        _duplicateElimination = duplicateElimination;
    }

    /**
     * Add a Description, appending to the existing ones
     */
    public void addDescription(Description desc) throws TRPSOAPException, TRPException {
        // A null Description is ignored rather than raising a fault.
        if (desc == null) {
            return;
        }
        // The first Description creates the container. Later ones are appended with addNodeItem,
        // whose exceptions pass to the caller.
        if (_descriptions == null) {
            Vector vv = new Vector();
            vv.addElement(desc);
            _descriptions = new VectorElement(Description.EBXML_NODE_NAME, vv, TRPConstants.NS_EBXML);
        } else {
            _descriptions.addNodeItem(desc);
        }
    }
}
