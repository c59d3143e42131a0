/*
 * Stand-in for the XPath transform of an XML signature library that no registry serves: only the
 * members the project calls. The XPath element gets the namespace declarations of the document
 * element, so that prefixes such as SOAP-ENV in the expression resolve.
 */
package com.ibm.xml.dsig.transform;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class XPathTransformer {

	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

	private String _expression;

	/** The element whose text is the XPath expression. */
	public void setParameter(Element xpath) {
		_expression = xpath.getTextContent();
	}

	public Element createTransformElement(Document doc, Object unused) {
		Element transform = doc.createElementNS(DSIG, "Transform");
		transform.setAttribute("Algorithm", "http://www.w3.org/TR/1999/REC-xpath-19991116");
		Element xpath = doc.createElementNS(DSIG, "XPath");
		NamedNodeMap attrs = doc.getDocumentElement().getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			if (attr.getName().startsWith("xmlns:"))
				xpath.setAttributeNS("http://www.w3.org/2000/xmlns/", attr.getName(), attr.getValue());
		}
		xpath.setTextContent(_expression);
		transform.appendChild(xpath);
		return transform;
	}
}
