package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An identifier of a payload object or manifest object.
 * 
 * Note that this implementation allows only a subset of standard Reference element defined by 
 * the XML Signature specification.
 *
 */
public class DSReference extends EBXMLElement {
	
	/**
	 * Element and attribute names as they appear in the DOM representation.
	 */
	public static final String ELEM_TRANSFORMS = "Transforms";
	public static final String ELEM_DIGEST_METHOD = "DigestMethod";
	public static final String ELEM_DIGEST_VALUE = "DigestValue";
	public static final String ATTR_ID = "Id";
	public static final String ATTR_URI = "URI";
	public static final String ATTR_TYPE = "Type";
	public static final String EBXML_NODE_NAME = "Reference";
	

	

	/**
	 * Trimmed value of the element
	 */
	private String _nodeValue;


	/**
	 * Stores the raw XML data of the Reference element.
	 */
	private String _xmlData;

	/* the ds:Reference element as read */
	private transient Element _element;
	
	
	/**
	 * An id to be referred in other element.
	 * 
	 * Note that the ID mentioned in ebXML specification should be NmToken
	 * datatype. But the XML Signature specification defines Id to be ID
	 * which means this is a UNIQUE value within a signature.
	 */
	protected Attribute _id;
	
	/**
	 * A reference value(Identification of a resource which is transfered via
	 * a payload).
	 */
	protected Attribute _uri;
	
	/**
	 * A type value which mentions the datatype of a resource.
	 */
	protected Attribute _type;
	
    /**
     * Name space which is added to the DOM element as a prefix.
     */
    protected Attribute _dsNameSpace = TRPConstants.ATTR_NS_DSIG_DEFAULT;
 
        
	
	/**
	 * An array of attribute field names.
	 * This array is used in query/set method of EBXMLElement class.
	 */
	private static final String[] ATTRIBUTE_FIELDS = 
	{
	"_dsNameSpace",
	"_id",
	"_uri",
	"_type"
	};
	

	/**
	 * Only getAllDSReferences builds instances. value is the DigestValue text, and uri may be null
	 * when the Reference has no URI attribute.
	 */
	private DSReference(String value, Attribute uri) {
		_nodeValue = value;
		_uri = uri;
	}
	
	/**
	 * Create a list of references from the given parent element.
	 * 
	 * @param parentElement a parent element
	 * @return a list of new reference elements, or null if none is found
	 * 
	 * @throws TRPSOAPException if invalid data is found in a reference
	 */
	public static VectorElement getAllDSReferences(Element parentElement) throws TRPSOAPException {

		// getElementsByTagNameNS matches every descendant Reference in the XML Signature
		// namespace, not only direct children of parentElement.
		NodeList nlist = parentElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", EBXML_NODE_NAME);
		if (nlist.getLength() == 0) {
			return	null;
		}
		
		Vector items = new Vector();
        //Check each Reference for next items vector
 	   for(int ii=0; ii<nlist.getLength();ii++) {
 		   Node DSReferenceNode = nlist.item(ii);
 	   
    	   	Attribute uri = Attribute.getAttribute(DSReferenceNode, TRPConstants.NS_DSIG, ATTR_URI, true);
    	   	String nodeValue = Utils.getTextValueOfNode(
    	   			Utils.findNode((Element)DSReferenceNode, "http://www.w3.org/2000/09/xmldsig#", ELEM_DIGEST_VALUE)
    	   	);
    	   	
    	   	
    	   	// URI is looked up first as a dsig-qualified attribute and then unqualified. Id and
    	   	// Type below follow the same order.
    	   	if (uri == null) {
    	   		uri = Attribute.getAttribute(DSReferenceNode, null, ATTR_URI, true);
    	   	}
    	   	
    	   	// A Reference without DigestValue text is skipped silently, with no fault raised.
    	   	if (nodeValue != null) {
		        DSReference ref = new DSReference(nodeValue, uri);
		        
				Attribute id = Attribute.getAttribute(DSReferenceNode, TRPConstants.NS_DSIG, ATTR_ID);
				if (id == null) {
					id = Attribute.getAttribute(DSReferenceNode, null, ATTR_ID);
				}
				ref.setId(id);
	
				Attribute type = Attribute.getAttribute(DSReferenceNode, TRPConstants.NS_DSIG, ATTR_TYPE);
				if (type == null) {
					type = Attribute.getAttribute(DSReferenceNode, null, ATTR_TYPE);
				}
				ref.setType(type);
				
				//-----------------------------------------------
				//	Its XmlData is being created here
				//-----------------------------------------------
				StringWriter sw = new StringWriter();
				// Child elements are serialized at indent 4 so that they nest one level inside the
				// Reference wrapper written at indent 3 below.
				getDomAsString((Element)DSReferenceNode, sw, 4);
				String xmlValue = sw.toString();
								
				// Child content that is only whitespace gives null xmlData, and the reference is
				// then dropped at the continue below.
				if (xmlValue.trim().length() == 0) {
					xmlValue = null;
				} else {
					
					// getDomAsString ends every child with CR. The last one is removed so the
					// wrapped body does not end with an extra line break.
					if (xmlValue.endsWith(TRPConstants.CR)) {
						xmlValue = xmlValue.substring(0, xmlValue.length() - TRPConstants.CR.length());
					}
					
					// The attribute string follows the ATTRIBUTE_FIELDS order: namespace, Id, URI,
					// Type, separated by single spaces. trim() removes the leading space when
					// _dsNameSpace is null.
					StringBuffer sb = new StringBuffer();
					if (ref._dsNameSpace != null) {
						sb.append(ref._dsNameSpace.toString());
					}
					if (ref._id != null) {
						sb.append(' ').append(ref._id.toString());
					}
					if (ref._uri != null) {
						sb.append(' ').append(ref._uri.toString());
					}
					if (ref._type != null) {
						sb.append(' ').append(ref._type.toString());
					}
					
					// The same writer is reused. Clearing it keeps the child text out of the final
					// output, so sw then holds only the wrapped Reference element.
					sw.getBuffer().setLength(0);
					Throwable ee = null;
					try {
						EBXMLElement.writeTextNode(
								3,
								sw, 
								EBXML_NODE_NAME, 
								xmlValue, 
								sb.toString().trim(),
								null,
								false
						);
					} catch(Throwable fata) {
						ee = fata;
					}
					// Any failure while writing, including unchecked ones, becomes a server-side
					// SOAP fault that carries the cause.
					if(ee != null) {
						TRPSOAPException ex = new TRPSOAPException(
							TRPConstants.FAULT_CODE_SERVER+".Exception:", "", ee
						);
						throw ex;
					}
					xmlValue = sw.toString();			
				}	
				ref._element = (Element) DSReferenceNode.cloneNode(true);
				if(xmlValue != null) {
					ref.setXmlData(xmlValue);
				} else {
					// Skipping here also skips verify(), so the reference is never added to the
					// list.
					continue;
				}
				//-----------------------------------------------
				
				ref.verify();
				items.addElement(ref);
    	   }
      }
      // When every Reference was skipped, the result is null, never an empty VectorElement.
      if (items.size() > 0) {
          VectorElement ve = new VectorElement(EBXML_NODE_NAME, items, TRPConstants.NS_DSIG);
          return ve;
       } else {
          return null;
       }
	}
	
	/**
	 * Recursively writes each child element of parentElem at the given indent, each followed by
	 * CR. Nested children go one indent deeper.
	 */
	private static void getDomAsString(Element parentElem, StringWriter sw, int indent) 
		throws TRPSOAPException {
		
		try {
			Element elem = Utils.getFirstChildElement(parentElem);
			if (elem == null) {
				return;
			}
			
			while(elem != null) {
				String value = null;
				boolean bCharData = false;
				// A leaf with only text produces blank nested output and falls through to its text
				// value, which is flagged as character data.
				if (elem.hasChildNodes()) {
					StringWriter content = new StringWriter();
					getDomAsString(elem, content, indent+1);
					value = content.toString();
					if (value.trim().length() == 0) {
						value = null;
					} else if (value.endsWith(TRPConstants.CR)) {
						value = value.substring(
								0, 
								value.length() - TRPConstants.CR.length()
								);
					}
				}
				if (value == null){
					value = Utils.getTextValueOfNode(elem);
					if (value != null) {
						StringWriter esw = new StringWriter();
						esw.write(value);
						value = esw.toString();
						bCharData = true;
					}
				}
				String attributes = null;
				if (elem.hasAttributes()) {
					NamedNodeMap map = elem.getAttributes();
					StringWriter swAttr = new StringWriter();
					for (int jj = 0 ; jj < map.getLength(); jj++) {
						Attr attr = (Attr)map.item(jj); 
						// Attributes are written as name="value" in NamedNodeMap order, with one
						// space between pairs and none after the last.
						swAttr.write(attr.getName() + "=\"" + Utils.normalize(attr.getValue()) +"\"");
						if (jj+1 < map.getLength()) {
							swAttr.write(" ");
						} 
					}
					attributes = swAttr.toString();
				}
				writeTextNode(
						indent,
						sw,
						elem.getNodeName(),
						value,
						attributes,
						null,
						bCharData
				);
				sw.write(TRPConstants.CR);
				
				elem = Utils.getNextSiblingElement(elem);
			}
		} catch (TRPSOAPException ee) {
			// Rethrown unchanged so that faults from nested calls are not wrapped a second time.
			throw ee;
		} catch (Throwable ee) {
			throw new TRPSOAPException(
					TRPConstants.FAULT_CODE_SERVER+".Exception:", "", ee
					);
		}
	}
	
	/**
	 * Writes the cached xmlData exactly as stored and ignores indent. Nothing is written when
	 * xmlData is null.
	 */
	public void writeTo(Writer sink, Integer indent)
			throws TRPException, TRPSOAPException {
		try {
			if (this.getXmlData() != null) {
				sink.write(this.getXmlData());
			}
		} catch (Throwable ee) {
			throw new TRPException(
					TRPResources.formatString(
							"trp.ebxml.ex.0001", 
							this.getClass().getName()
					), 
					ee
			);
		}
	}

	/**
	 * Writes the ds:Reference as it was read, with its Transforms, DigestMethod and DigestValue
	 * (the attributes alone have no namespace to be written with).
	 */
	public void toSOAPMessage(SOAPEnvelope envelope, SOAPElement parent) throws SOAPException {
		parent.appendChild(parent.getOwnerDocument().importNode(_element, true));
	}

	public String getNodeName() {
		return EBXML_NODE_NAME;
	}

	public String getCharacterData() {
		return _nodeValue;
	}

	public  Namespace getNamespace() {
		return TRPConstants.NS_DSIG; 
	}
	
	public String[] getAttributeClassFields() {
		return ATTRIBUTE_FIELDS;
	}

	public void verify() throws TRPSOAPException {
	}

	public String getNodeValue() {
		return _nodeValue;
	}

	public void setNodeValue(String nodeValue) throws TRPSOAPException {
		_nodeValue = nodeValue;
	}

	public String getXmlData() {
		return _xmlData;
	}

	public void setXmlData(String xmlData) {
		_xmlData = xmlData;
	}

	public Attribute getURI() {
		return _uri;
	}
	public String getURIValue() {
		if (_uri == null) return null;
		return _uri.getValue();
	}

	public void setURI(Attribute uri) {
		_uri = uri;
	}
	
	/**
	 * A null or empty string clears the URI and does not create an empty attribute. setId and
	 * setType follow the same rule.
	 */
	public void setURI(String attributeValue) {
		if (attributeValue != null && attributeValue.length() > 0) {
			_uri = Attribute.getAttribute("URI", attributeValue, TRPConstants.NS_DSIG);
		} else {
			_uri = null;
		}
	}
	
	public Attribute getId() {
		return _id;
	}
	public String getIdValue() {
		if (_id == null) return null;
		return _id.getValue();
	}

	public void setId(Attribute id) {
		_id = id;
	}
	
	public void setId(String attributeValue) {
		if (attributeValue != null && attributeValue.length() > 0) {
			_id = Attribute.getAttribute("Id", attributeValue, TRPConstants.NS_DSIG);
		} else {
			_id = null;
		}
	}
	

	public Attribute getType() {
		return _type;
	}
	public String getTypeValue() {
		if (_type == null) return null;
		return _type.getValue();
	}

	public void setType(Attribute type) {
		_type = type;
	}
	public void setType(String attributeValue) {
		if (attributeValue != null && attributeValue.length() > 0) {
			_type = Attribute.getAttribute("Type", attributeValue, TRPConstants.NS_DSIG);
		} else {
			_type = null;
		}
	}	
}
