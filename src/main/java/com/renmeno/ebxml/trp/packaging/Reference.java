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
 * <p>This is a simple XLINK.</p>
 * 
 * <pre>
 * &lt;!ELEMENT Reference (Schema?, Description*)&gt;
 * &lt;!ATTLIST Reference
 *      id            ID              #REQUIRED
 *      xlink:type    CDATA           #FIXED "simple"
 *      xlink:href    CDATA           #REQUIRED
 *      xlink:role    CDATA           #IMPLIED&gt;
 * </pre>
 * 
 * <p>for more information, see http://www.w3.org/TR/xlink</p>
 * 
 * <p>This element is used to indicate a reference to data not
 * contained in the message package.  If any of the data referenced was
 * used to generate a digital signature, it is recommended that the
 * data be included in a Manifest element, rather than a Reference
 * element, as a Reference element can only point to data outside the
 * message package.</p>
 * 
 * <p>It is recommended that other schemes for external references,
 * such as W3C XLINK or URI attachments, be used instead of this means
 * of such reference.</p>
 * 
 * <ul><li>id
 *		<ul><li>An XML [XML 1.0]/[XMLSchema] ID attribute that provides
 *		a mechanism for XML applications to locate this element</li></ul></li>
 *    <li>Simple Link Attributes
 *		<ul><li>xlink:type="simple" identifies the element as a simple XLINK.</li>
 *		<li>xlink:href
 *		<ul><li>Although xlink:href is still an optional attribute, it MUST be
 *		present in a &lt;Reference&gt; element.</li>
 *		<li>It is RECOMMENDED that a valid URI always be present.</li></ul></li>
 *		<li>The application may use the value of the xlink:role attribute as its context
 *		identifier. 
 *		<ul><li>xlink:role - While xlink:role is still an optional attribute in
 *		XLINK, an &lt;Reference&gt; element MUST have a
 *		xlink:role attribute, whose content identifies the type of data
 *		found at the resource specified by xlink:href.</li>
 *		<li>Recommendations and restrictions on values that may appear in this
 *		attribute are specified in URI in section 3.2.1.</li></ul></li></ul></li></ul>
 */
public class Reference extends EBXMLElement {
    //<editor-fold desc="static variables">
    private static Logger _log = Logger.getTrpLogger(Reference.class);
    public static final String EBXML_NODE_NAME = "Reference";
    /**
     * The only xlink:type value buildErrorList accepts.
     */
    public static final String ATTR_TYPE_DEFAULT = "simple";
    /**
     * Field names of the child elements. They must match the field names exactly.
     */
    private static final String[] ELEMENT_FIELDS =
    {"_schema", "_descriptions",};
    /**
     * Field names of the attributes. They must match the field names exactly.
     */
    private static final String[] ATTRIBUTE_FIELDS =
    {"_id", "_type", "_href", "_role",};
    /**
     * Child element names passed to checkMustUnderstands for each Reference.
     */
    private static final String[] ACCEPTABLE_ELEMENTS =
    {"Schema", "Description"};

    //</editor-fold>
 /*    .................................................................    */
 /*    .................................................................    */
    //<editor-fold desc="variables">
    //////////////////////////////////
    // Elements first...
    /**
     *	identifies a Schema describing the data.
     */
    protected Schema _schema;

    /** Description of the Resource. */
    protected VectorElement _descriptions;

    //////////////////////////////////
    // Attributes...
    /** ID. */
    protected Attribute _id;

    /** xlink:type. Fixed value=simple. */
    protected Attribute _type;

    /** xlink:href. Recommended. */
    protected Attribute _href;

    /** xlink:role. Indicates type of data. */
    protected Attribute _role;

    //</editor-fold>
 /*    .................................................................    */
 /*    .................................................................    */
    //<editor-fold desc="constructors">
    public Reference() throws TRPSOAPException {
        // The default is created in NS_XLINK, matching what getReference reads.
        setType(ATTR_TYPE_DEFAULT);
    }

    //</editor-fold>
 /*    .................................................................    */
 /*    .................................................................    */
    //<editor-fold desc="static methods">

    public static Reference getReference(Node ParentNode)
            throws TRPSOAPException {
        Node refNode = Utils.findNode((Element) ParentNode,
                "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd",
                Reference.EBXML_NODE_NAME);
        if (refNode != null) {
            Reference ref = new Reference();
            ref.setSchema(Schema.getSchema(refNode));
            ref.setDescriptions(Description.getAllDescriptions(refNode));
            ref.setId(Attribute.getAttribute(refNode,
                    TRPConstants.NS_EBXML, "id"));
            // This overwrites the "simple" default set by the constructor. If the attribute is
            // absent it becomes null, which buildErrorList reports. id is read in NS_EBXML, while
            // type, href and role are read in NS_XLINK.
            ref.setType(Attribute.getAttribute(refNode,
                    TRPConstants.NS_XLINK, "type"));
            ref.setHref(Attribute.getAttribute(refNode,
                    TRPConstants.NS_XLINK, "href"));
            ref.setRole(Attribute.getAttribute(refNode,
                    TRPConstants.NS_XLINK, "role"));
            // This runs after all fields are read and before verify. Since verify is empty, a
            // failure here is the only way this method throws after the lookup.
            checkMustUnderstands((Element) refNode, ACCEPTABLE_ELEMENTS);
            ref.verify();
            return ref;
        }
        return null;
    }

    /**
     * There can be many Reference's.
     */
    public static VectorElement getAllReferences(
            Node ParentNode) throws TRPSOAPException {
        Element elem = (Element) ParentNode;
        // All descendant Reference elements are collected in document order. One failing
        // checkMustUnderstands aborts the whole list.
        NodeList nlist = elem.getElementsByTagNameNS(
                "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd",
                Reference.EBXML_NODE_NAME);
        if (nlist.getLength() == 0) {
            return null;
        }
        Vector items = new Vector();
        for (int ii = 0; ii < nlist.getLength(); ++ii) {
            Node refNode = (Node) nlist.item(ii);
            Reference ref = new Reference();
            ref.setSchema(Schema.getSchema(refNode));
            ref.setDescriptions(Description.getAllDescriptions(refNode));
            ref.setId(Attribute.getAttribute(refNode,
                    TRPConstants.NS_EBXML, "id"));
            ref.setType(Attribute.getAttribute(refNode,
                    TRPConstants.NS_XLINK, "type"));
            ref.setHref(Attribute.getAttribute(refNode,
                    TRPConstants.NS_XLINK, "href"));
            ref.setRole(Attribute.getAttribute(refNode,
                    TRPConstants.NS_XLINK, "role"));
            checkMustUnderstands((Element) refNode, ACCEPTABLE_ELEMENTS);
            ref.verify();
            items.addElement(ref);
        }
        if (items.size() > 0) {
            return new VectorElement(Reference.EBXML_NODE_NAME, items,
                    TRPConstants.NS_EBXML);
        }
        return null;
    }

    /**
     * Ids are renumbered in order as "Reference-ID0", "Reference-ID1" and so on, replacing any ids
     * read from the document. Calling again gives the same ids, and null is ignored.
     */
    public static void setVectorElementId(VectorElement ve) {
        if (ve == null) {
            return;
        }
        int id = 0;
        Enumeration enumeration = ve.elements();
        while (enumeration.hasMoreElements()) {
            Reference ref = (Reference) enumeration.nextElement();
            ref.setId("Reference-ID" + id++);
        }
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
     * String array of elements classes. This must match the number of
     * expliticit memer fields in the real class and the datatype.
     */
    @Override
    public String[] getElementClassFields() {
        return ELEMENT_FIELDS;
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
     * Verify this object. Nothing is checked here.
     *
     * @throws TRPSOAPException
     */
    @Override
    public void verify()
            throws TRPSOAPException {
    }

    /**
     * Rules are collected here as error elements rather than thrown, because verify checks
     * nothing.
     */
    @Override
    public void buildErrorList(ErrorList errList)
            throws TRPSOAPException {
        // A missing href or an empty value is reported. A present href must have a non-null value.
        if (_href == null || _href.getValue().length() == 0) {
            errList.addErrorElement(new ErrorElement(
                    TRPResources.formatString(
                    "trp.ebxml.ex.0051", EBXML_NODE_NAME, "href"),
                    TRPResources.getXmlLang(),
                    1, 2));
        }
        if (_role != null) {
            // A role passes only if its first colon has a character on each side. "urn:x" passes,
            // while "role", ":x" and "x:" are reported. An absent role adds no error.
            int index = _role.getValue().indexOf(':');
            if (index == -1 || index == 0 || index == (_role.getValue().length() - 1)) {
                if (_log.isDebug()) {
                    _log.debug("trp.ebxml.log.0020",
                            _role.getValue(), EBXML_NODE_NAME + " role");
                }
                errList.addErrorElement(new ErrorElement(
                        TRPResources.formatString(
                        "trp.ebxml.ex.0003",
                        EBXML_NODE_NAME + " role"),
                        TRPResources.getXmlLang(),
                        1, 2));
            }
        }

        // The comparison is exact and case-sensitive, so "Simple" or a missing xlink:type is
        // reported.
        if (_type == null || !_type.getValue().equals(ATTR_TYPE_DEFAULT)) {

            errList.addErrorElement(new ErrorElement(
                    TRPResources.formatString(
                    "trp.ebxml.ex.0052", EBXML_NODE_NAME, "type", "" + ATTR_TYPE_DEFAULT),
                    TRPResources.getXmlLang(),
                    1, 2));
        }
        // The checks of the superclass run after these, so the Reference errors come first in the
        // list.
        super.buildErrorList(errList);
    }
    //</editor-fold>
 /*    .................................................................    */
 /*    .................................................................    */
    //<editor-fold desc="getters">
    public Schema getSchema() {
        return _schema;
    }

    public Vector getDescriptions() {
        if (_descriptions == null) {
            return null;
        }
        return _descriptions.getNodeValues();
    }

    /**
     * Returns the first description for which isLang matches, or null.
     */
    public Description getDescription(String language) {
        if (_descriptions == null) {
            return null;
        }
        for (Enumeration enumeration = _descriptions.elements();
                enumeration.hasMoreElements();) {
            Description desc = (Description) enumeration.nextElement();
            if (desc.isLang(language)) {
                return desc;
            }
        }
        return null;
    }

    public Attribute getId() {
        return _id;
    }

    public Attribute getType() {
        return _type;
    }

    public Attribute getHref() {
        return _href;
    }

    public Attribute getRole() {
        return _role;
    }

    //</editor-fold>
 /*    .................................................................    */
 /*    .................................................................    */
    //<editor-fold desc="setters">
    public void setSchema(Schema schema) {
        this._schema = schema;
    }

    /**
     * Null clears every description, not just one. Otherwise the list is replaced by a single
     * entry.
     */
    protected void setDescription(Description desc) throws TRPSOAPException {
        if (desc == null) {
            this._descriptions = null;
        } else {
            Vector vv = new Vector();
            vv.addElement(desc);
            setDescriptions(vv);
        }
    }

    /**
     * Replacement.
     * Replace all in one fell swoop.
     */
    public void setDescriptions(Vector items) throws TRPSOAPException {
        // An empty vector is stored as null, so getDescriptions returns null rather than an empty
        // list. The VectorElement is built in NS_XML.
        if (items == null || items.size() == 0) {
            this._descriptions = null;
        } else {
            setDescriptions(new VectorElement("Description",
                    items, TRPConstants.NS_XML));
        }
    }

    public void setDescriptions(VectorElement desc) {
        this._descriptions = desc;
    }

    /**
     * Null is ignored. The first add creates the list through setDescription.
     */
    public void addDescription(Description desc) throws TRPSOAPException {
        if (desc != null) {
            if (_descriptions == null) {
                setDescription(desc);
            } else {
                _descriptions.addNodeItem(desc);
            }
        }
    }

    public void setId(Attribute id) {
        this._id = id;
    }

    public void setId(String idValue) {
        _id = getEBXMLAttr("id", idValue);
    }

    protected void setType(Attribute type) throws TRPSOAPException {
        this._type = type;
    }

    /**
     * Null clears the type, which buildErrorList then reports.
     */
    protected void setType(String typeValue) throws TRPSOAPException {
        if (typeValue == null) {
            _type = null;
        } else {
            _type = Attribute.getAttribute("type", typeValue,
                    TRPConstants.NS_XLINK);
        }
    }

    public void setHref(Attribute href) {
        this._href = href;
    }

    public void setHref(String attributeValue) {
        _href = Attribute.getAttribute("href", attributeValue,
                TRPConstants.NS_XLINK);
    }

    public void setRole(Attribute role) {
        this._role = role;
    }

    public void setRole(String attributeValue) {
        _role = Attribute.getAttribute("role", attributeValue,
                TRPConstants.NS_XLINK);
    }

    //</editor-fold>
 /*    .................................................................    */
 /*    .................................................................    */
}
