/*
 * Models the Manifest of the SOAP Body in two directions. getManifest reads it from a received
 * Body, and getManifestFromPayloads builds one for an outgoing message from its payload containers
 * and per-payload Properties. Both paths keep the References in a VectorElement whose values the
 * getters expose. Field-name arrays report which fields hold child elements and which hold
 * attributes. verify has an empty body, so a version problem is only collected by buildErrorList
 * as an ErrorList entry, never thrown.
 */
package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A class which represents the &lt;Manifest&gt; of the SOAP Body: one Reference per
 * payload of the message.
 *
 */
public class Manifest extends EBXMLElement {

    public static final String EBXML_NODE_NAME = "Manifest";

    protected VectorElement _references;

    protected Attribute _id;
    protected Attribute _version;

    private static final String[] ELEMENT_FIELDS = { "_references" };

    private static final String[] ATTRIBUTE_FIELDS = { "_id", "_version" };

    private static final String[] ACCEPTABLE_ELEMENTS = { "Reference" };

    /**
     * Construct an object with eb:version 2.0.
     */
    public Manifest() {
        // This default serves only new manifests. getManifest overwrites it with the parsed
        // attribute, which may be null.
        _version = getEBXMLAttr("version", "2.0");
    }

    /**
     * Create a Manifest from the SOAP Body element
     * @return a fully filled out Manifest, or null when there is none
     */
    public static Manifest getManifest(Node soapBody) throws TRPSOAPException {
        // When the Body has no Manifest the result is null, not an error, so callers must check
        // for it.
        Node node = Utils.findNode((Element) soapBody, TRPConstants.NS_URI_EBXML, EBXML_NODE_NAME);
        if (node == null) {
            return null;
        }
        Manifest manifest = new Manifest();
        // Either attribute may be missing and leave its field null. A missing or wrong version is
        // reported later by buildErrorList.
        manifest._id = Attribute.getAttribute(node, TRPConstants.NS_EBXML, "id");
        manifest._version = Attribute.getAttribute(node, TRPConstants.NS_EBXML, "version");
        manifest._references = Reference.getAllReferences(node);
        // Checks the raw DOM element against the single acceptable child name Reference. It works
        // on the node, not on the fields just filled.
        checkMustUnderstands((Element) node, ACCEPTABLE_ELEMENTS);
        // verify has an empty body, so a Manifest without any Reference still parses.
        manifest.verify();
        return manifest;
    }

    /**
     * A Manifest with one Reference (xlink:href cid:&lt;Content-ID&gt;) per payload container;
     * the Properties at the same index (may be null) give the Reference's Description,
     * Schema and role.
     */
    public static Manifest getManifestFromPayloads(Vector payloadContainers, Vector payloadProps)
            throws TRPSOAPException {
        Manifest manifest = new Manifest();
        Vector refs = new Vector();
        // payloadContainers must not be null. When payloadProps is given it needs at least as many
        // elements, or elementAt throws ArrayIndexOutOfBoundsException.
        for (int ii = 0; ii < payloadContainers.size(); ii++) {
            PayloadContainer pCont = (PayloadContainer) payloadContainers.elementAt(ii);
            // A null list or null entry becomes empty Properties, so every lookup below returns
            // null and only the href is set.
            Properties props = (payloadProps == null || payloadProps.elementAt(ii) == null)
                    ? new Properties() : (Properties) payloadProps.elementAt(ii);
            Reference ref = new Reference();
            // The href is "cid:" followed by whatever getContentID returns, for example cid:part1
            // for part1.
            ref.setHref("cid:" + pCont.getContentID());
            ref.setRole(props.getProperty("RefRole"));
            String desc = props.getProperty("ContentDescription");
            if (desc != null) {
                String lang = props.getProperty("RefDescriptionLang");
                // When RefDescriptionLang is unset, Description's one-argument constructor is
                // used.
                ref.addDescription((lang == null) ? new Description(desc) : new Description(desc, lang));
            }
            String location = props.getProperty("RefSchemaLocation");
            if (location != null) {
                // RefSchemaVersion may be null. Only the location decides whether a Schema is
                // added.
                ref.setSchema(new Schema(location, props.getProperty("RefSchemaVersion")));
            }
            refs.addElement(ref);
        }
        // With no payloads the field stays null, so getNumberReferences returns 0 and
        // getReferences returns null.
        if (refs.size() > 0) {
            manifest._references = new VectorElement(Reference.EBXML_NODE_NAME, refs, TRPConstants.NS_EBXML);
            // Called only once the list is complete and wrapped, so it sees every Reference.
            Reference.setVectorElementId(manifest._references);
        }
        return manifest;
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
        // Adds an entry instead of throwing. Any value other than exactly "2.0", such as "2.1",
        // adds an error, and then the base class adds its own entries.
        if (_version == null || !_version.getValue().equals("2.0")) {
            errList.addErrorElement(new ErrorElement(TRPResources.formatString(
                    "trp.ebxml.ex.0052", EBXML_NODE_NAME, "version", "2.0"),
                    TRPResources.getXmlLang(), 1, 1));
        }
        super.buildErrorList(errList);
    }

    public int getNumberReferences() {
        return (_references == null) ? 0 : _references.size();
    }

    /**
     * Returns null both when no references were ever set and when the vector is empty.
     */
    public Reference getFirstReference() {
        Vector refs = getReferences();
        return (refs == null || refs.size() == 0) ? null : (Reference) refs.firstElement();
    }

    public Vector getReferences() {
        return (_references == null) ? null : _references.getNodeValues();
    }
}
