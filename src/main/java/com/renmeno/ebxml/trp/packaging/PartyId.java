package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>The &lt;PartyId&gt; element is a unique identifier for an organization or
 * business entity.  It is strongly recommended that the value of this
 * element be taken from a known industry standard list, or that
 * qualifiers for this element be specified for unambiguous allocation
 * of names from distinct authorities.</p>
 * 
 * <pre>
 * &lt;!ELEMENT PartyId (#PCDATA)&gt;
 * &lt;!ATTLIST PartyId
 *      
 *      type CDATA #IMPLIED&gt;
 * </pre>
 * 
 * <ul>
 *    <li>type 
 * <ul><li>It is RECOMMENDED that this attribute be used to provide a
 * unique and unambiguous domain name for the organization.</li>
 * <li>For example, if type = \"DUNS\", then a content of
 * \"123456789\" identifies that company according to Dun &amp;
 * Bradstreet D-U-N-S number.  Similarly, if type = \"SCAC\",
 * then a content of \"UPSN\" is interpreted as UPS according to
 * the US ICC Standard Carrier Alpha Code list.</li>
 * <li>Note that it is strongly recommended that the type
 * attribute reference a publicly maintained list.  It must be
 * possible to uniquely identify the authority from the string
 * in the type attribute.</li></ul></li>
 * <li>When the attribute is not present it MUST be assumed
 *     that the content of the &lt;PartyId&gt; element is 
 *     a URI.</li></ul>
 */

public class PartyId extends EBXMLElement {
    //<editor-fold desc="static variables">
    private static Logger _log = Logger.getTrpLogger(PartyId.class);
    public static final String EBXML_NODE_NAME = "PartyId";
    /**
     * The entries are field names, so renaming _type needs this string changed too.
     */
    private static final String[] ATTRIBUTE_FIELDS =
    {"_type",};

    //</editor-fold>
 /*    .................................................................    */
 /*    .................................................................    */
    //<editor-fold desc="variables">

    /**
     * The actual content of this object is here.
     * Mandatory.
     */
    private String _nodeValue;

    /**
     * domain name for the organization.
     */
    protected Attribute _type;

    //</editor-fold>
 /*    .................................................................    */
 /*    .................................................................    */
    //<editor-fold desc="constructors">
    public PartyId() {
    }

    public PartyId(String nodeValue) throws TRPSOAPException {
        setNodeValue(nodeValue);
    }

    public PartyId(String nodeValue, Attribute type) throws TRPSOAPException {
        setNodeValue(nodeValue);
        setType(type);
    }

    /**
     * A null or empty attributeValue leaves _type null, which means the content must be a URI.
     */
    public PartyId(String nodeValue, String attributeValue) throws TRPSOAPException {
        setNodeValue(nodeValue);
        if (attributeValue != null && attributeValue.length() > 0) {
            setType(getEBXMLAttr("type", attributeValue));
        }
    }

    //</editor-fold>
 /*    .................................................................    */
 /*    .................................................................    */
    //<editor-fold desc="static methods">

    public static PartyId getPartyId(Node ParentNode) throws TRPSOAPException {
        Node partyIdNode = Utils.findNode((Element) ParentNode,
                "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", PartyId.EBXML_NODE_NAME);
        if (partyIdNode != null) {
            // Empty text makes the constructor throw a client fault, so verify never sees empty
            // content here.
            String nodeValue = Utils.getTextValueOfNode(partyIdNode);
            Attribute type = Attribute.getAttribute(partyIdNode,
                    TRPConstants.NS_EBXML, "type");
            PartyId pid = new PartyId(nodeValue, type);
            pid.verify();
            return pid;
        }
        return null;
    }

    /**
     * There can be many PartyId's.
     */
    public static VectorElement getAllPartyIds(Node ParentNode) throws TRPSOAPException {
        Element elem = (Element) ParentNode;
        // getElementsByTagNameNS matches all descendants in document order, not only direct
        // children.
        NodeList nlist = elem.getElementsByTagNameNS(
                "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", PartyId.EBXML_NODE_NAME);
        // No match gives null, not an empty VectorElement. buildPartyIdsErrorList accepts null.
        if (nlist.getLength() == 0) {
            return null;
        }
        Vector items = new Vector();
        for (int ii = 0; ii < nlist.getLength(); ++ii) {
            Node partyIdNode = (Node) nlist.item(ii);
            String nodeValue = Utils.getTextValueOfNode(partyIdNode);
            Attribute type = Attribute.getAttribute(partyIdNode,
                    TRPConstants.NS_EBXML, "type");
            // An empty PartyId throws from the constructor and aborts the whole list, so no
            // partial result is returned.
            PartyId pid = new PartyId(nodeValue, type);
            if (pid != null) {
                pid.verify();
                items.addElement(pid);
            }
        }
        if (items.size() > 0) {
            return new VectorElement(PartyId.EBXML_NODE_NAME, items,
                    TRPConstants.NS_EBXML);
        }
        return null;
    }

    //</editor-fold>
 /*    .................................................................    */
 /*    .................................................................    */
    //<editor-fold desc="overrides">

    /**
     * A sub class MUST implement this. It SHOULD be a one-word name.
     * Returns name of this node in ebXML header.
     */
    @Override
    public String getNodeName() {
        return EBXML_NODE_NAME;
    }

    /**
     * This subclass contains one string, which is the content of the XML
     * node. Other subclasses MUST override this.
     */
    @Override
    public String getCharacterData() {
        return _nodeValue;
    }

    /**
     * String array of attributes classes. This must match the number of
     * non-expliticit memer fields in the real class and the datatype.
     */
    @Override
    public String[] getAttributeClassFields() {
        return ATTRIBUTE_FIELDS;
    }

    //</editor-fold>
 /*    .................................................................    */
 /*    .................................................................    */
    //<editor-fold desc="verify classes">
    /**
     * Verify this object. The content must not be empty.
     */
    @Override
    public void verify() throws TRPSOAPException {
        if (_nodeValue == null || _nodeValue.length() == 0) {
            throw new TRPSOAPException(
                    TRPConstants.FAULT_CODE_CLIENT,
                    "PartyId: content was empty.");
        }
    }

    /**
     * Adds an error for each repeated type and for each content that is
     * not a URI although it has to be one.
     * @throws TRPSOAPException 
     */
    public static void buildPartyIdsErrorList(VectorElement partyIds, ErrorList errList) throws TRPSOAPException {
        // A null or empty list adds no errors.
        if (partyIds != null && partyIds.size() > 0) {
            Vector types = new Vector();
            for (Enumeration enumeration = partyIds.elements();
                    enumeration.hasMoreElements();) {
                PartyId pid = (PartyId) enumeration.nextElement();
                Attribute attr = pid.getType();
                if (attr != null) {
                    // Each repeat adds its own error, so three PartyIds with one type give two
                    // errors. Vector.contains compares by Attribute.equals.
                    if (types.contains(attr)) {
                        if(_log.isDebug()){
                            _log.debug("trp.ebxml.log.0020",
                                    "type="+attr, EBXML_NODE_NAME);
                        }
                        errList.addErrorElement(new ErrorElement(
                                TRPResources.formatString("trp.ebxml.ex.0003", EBXML_NODE_NAME),
                                TRPResources.getXmlLang(),
                                1, 2));
                    } else {
                        types.addElement(attr);
                    }

                }

                // The URI rule applies both when type is absent and when it equals "uriReference"
                // in any case. A present type must have a non-null value.
                if ((attr == null) || (attr.getValue().equalsIgnoreCase("uriReference"))) {
                    // The content counts as a URI only if its first colon has at least one
                    // character on each side. "urn:x" and "a::" pass, while "abc", ":abc" and
                    // "abc:" are reported.
                    int index = pid.getNodeValue().indexOf(':');
                    if (index == -1 || index == 0  ||
                            index == (pid.getNodeValue().length() - 1)) {
                        if(_log.isDebug()){
                            _log.debug("trp.ebxml.log.0020",
                                    pid.getNodeValue(), EBXML_NODE_NAME);
                        }
                    System.out.println("[EBXML] Violation to ebXML MSH 2.0 spec 3.1.1.1 - If the Partyid type attribute is not present, the content of the PartyId element MUST e a URI");
                    errList.addErrorElement(new ErrorElement(
                            TRPResources.formatString("trp.ebxml.ex.0003", EBXML_NODE_NAME),
                            TRPResources.getXmlLang(),
                            1, 2));
                    }
                }
            }
        }
    }
    //</editor-fold>
 /*    .................................................................    */
 /*    .................................................................    */
    //<editor-fold desc="getters">

    public String getNodeValue() {
        return _nodeValue;
    }

    //</editor-fold>
 /*    .................................................................    */
 /*    .................................................................    */
    //<editor-fold desc="setters">

    public void setNodeValue(String nodeValue) throws TRPSOAPException {
        // This is the same rule as verify, so only the no-arg constructor can leave _nodeValue
        // null.
        if (nodeValue == null || nodeValue.length() == 0) {
            throw new TRPSOAPException(
                    TRPConstants.FAULT_CODE_CLIENT,
                    "PartyId: content was empty.");
        }
        this._nodeValue = nodeValue;
    }

    public Attribute getType() {
        return _type;
    }

    /**
     * Null means no type attribute, in which case the content is to be read as a URI.
     */
    public String getTypeValue() {
        if (_type == null) {
            return null;
        }
        return _type.getValue();
    }

    public void setType(Attribute type) {
        _type = type;
    }

    public void setType(String attributeValue) {
        _type = getEBXMLAttr("type", attributeValue);
    }

    //</editor-fold>
 /*    .................................................................    */
 /*    .................................................................    */
}
