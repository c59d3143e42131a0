package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Human readable description of the purpose or intent of a Message or
 * some other specific element.
 */
public class Description extends EBXMLElement {

    /**
     * Element name as it appears in the DOM representation.
     */
    public static final String EBXML_NODE_NAME = "Description";

    /**
     * Default language if not specified.
     */
    public static final String ATTR_LANG_DEFAULT = "en-US";
    
    /**
     * Trimmed value of the element.
     */
    private String _nodeValue;

    /**
     * Language of the description (xml:lang).
     *
     * Default = "en-US" which means English in United States
     */
     protected Attribute _lang;

    /**
     * An array of attribute field names.
     * This array is used in query/set method of EBXMLElement class.
     */
    private static final String[] ATTRIBUTE_FIELDS = {
        "_lang"
    };

    /**
     * @param nodeValue Text node of the element
     */
    public Description(String nodeValue) {
        // The language always defaults to en-US here.
        setNodeValue(nodeValue);
        setLang(ATTR_LANG_DEFAULT);
    }

    /**
     * @param nodeValue Text node of the element
     */
    public Description(String nodeValue, Attribute lang) {
        // lang is stored as given. A null lang is accepted here, but verify() will reject it.
        setNodeValue(nodeValue);
        setLang(lang);
    }

    /**
     * @param nodeValue Text node of the element
     */
    public Description(String nodeValue, String attributeValue) {
        // A null or empty language string falls back to en-US.
        setNodeValue(nodeValue);
        if (attributeValue != null && attributeValue.length() > 0) {
            setLang(attributeValue);
        } else {
            setLang(ATTR_LANG_DEFAULT);
        }
    }
  
    /**
     * The text and the language both come from TRPResources, so the default Description varies
     * with the configured resources.
     */
    public static Description getDescriptionDefault(String elementName) {
        return new Description(
        		TRPResources.formatString("trp.ebxml.msg.0001", elementName), 
        		TRPResources.getXmlLang()
        );
    }

    public static Description getDescription(Node ParentNode) 
    	throws TRPSOAPException {

        // findNode yields a single match, so only one Description is read here. getAllDescriptions
        // reads every one.
        Node DescriptionNode = Utils.findNode(
        		(Element)ParentNode, 
        		"http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", 
        		EBXML_NODE_NAME
        );
         
        if (DescriptionNode != null) {
            String nodeValue = Utils.getTextValueOfNode(DescriptionNode);
            // No default is applied when xml:lang is absent, so verify() raises a client fault for
            // such an element.
            Attribute lang = Attribute.getAttribute(DescriptionNode, TRPConstants.NS_XML, "lang");

            Description desc = new Description(nodeValue, lang);
            desc.verify();
            return desc;
        }
        return null;
    }

    public static VectorElement getAllDescriptions(Node ParentNode) 
	    	throws TRPSOAPException {

	    Element elem = (Element)ParentNode;
	    // All descendant Description elements in the ebXML header namespace are collected,
	    // including ones nested below direct children.
	    NodeList nlist = elem.getElementsByTagNameNS(
	    		"http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", 
	    		EBXML_NODE_NAME
	    );

	    if (nlist.getLength() == 0) {
	      return null;
	    }

        Vector items = new Vector();

	    //Check each Description for next items vector
	    for(int ii=0; ii<nlist.getLength();ii++) {
	        Node DescriptionNode = nlist.item(ii); 
	        String nodeValue = Utils.getTextValueOfNode(DescriptionNode);
	        Attribute lang = Attribute.getAttribute(DescriptionNode, TRPConstants.NS_XML, "lang");
	        Description desc = new Description(nodeValue, lang);
	        if (desc != null) {
	            //Should be verified and added to whole vector.
	            desc.verify();
	            items.addElement(desc);
	        }
	    }

	    // An empty result is returned as null, never as an empty VectorElement.
	    if (items.size() > 0) {
	    	VectorElement ve = new VectorElement(
	    			EBXML_NODE_NAME, 
	    			items, 
	    			TRPConstants.NS_EBXML							   
	    	);
	        return ve;
	     } else {
	        return null;
	     }
    }

    public String getNodeName() {
        return EBXML_NODE_NAME;
    }

    public String getCharacterData() {
        return _nodeValue;
    }

    public String[] getAttributeClassFields() {
        return ATTRIBUTE_FIELDS;
    }

    public void verify() 
    	throws TRPSOAPException {

        // check global level non null attributes check
        if (_nodeValue == null || _nodeValue.length() == 0) {
            throw new TRPSOAPException(
            TRPConstants.FAULT_CODE_CLIENT,
            TRPResources.formatString(
            "trp.ebxml.ex.0050", EBXML_NODE_NAME, 
            "non-empty-string")
            );
        }

        if (_lang == null) {
            throw new TRPSOAPException(
            TRPConstants.FAULT_CODE_CLIENT,
            TRPResources.formatString(
            "trp.ebxml.ex.0051", 
            EBXML_NODE_NAME, "lang")
            );
        }
    }

    public String getNodeValue() {
        return _nodeValue;
    }

    public void setNodeValue(String nodeValue) {
        _nodeValue = nodeValue;
    }

    public boolean isLang(String language) {
        if (_lang == null) return false;
        // The language comparison ignores case, so "en-us" matches "en-US".
        return _lang.getValue().equalsIgnoreCase(language);
    }

    public Attribute getLang() {
        return _lang;
    }

    public void setLang(Attribute lang) {
        _lang = lang;
    }

    public void setLang(String attributeValue) {
        // Unlike the String constructor, this setter does no empty check and stores attributeValue
        // as given.
        _lang = Attribute.getAttribute("lang", attributeValue, TRPConstants.NS_XML);
    }

}
