/*
 * Stand-in for the signature template generator of an XML signature library that no registry
 * serves: only the members the project calls. Builds an unsigned ds:Signature element (default
 * namespace, as the callers look it up by the tag name "Signature") that SignatureContext signs.
 */
package com.ibm.xml.dsig;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateGenerator {

	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

	private Document _doc;
	private String _digestURI;
	private String _c14nURI;
	private String _signatureURI;
	private List<Reference> _refs = new ArrayList<Reference>();

	public TemplateGenerator(Document doc, String digestURI, String c14nURI, String signatureURI) {
		_doc = doc;
		_digestURI = digestURI;
		_c14nURI = c14nURI;
		_signatureURI = signatureURI;
	}

	public Reference createReference(String uri) {
		return new Reference(_doc, uri, _digestURI);
	}

	public void addReference(Reference ref) {
		_refs.add(ref);
	}

	public Element getSignatureElement() {
		Element sig = element(_doc, "Signature");
		sig.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", DSIG);
		Element si = element(_doc, "SignedInfo");
		si.appendChild(element(_doc, "CanonicalizationMethod", _c14nURI));
		si.appendChild(element(_doc, "SignatureMethod", _signatureURI));
		for (Reference ref : _refs)
			si.appendChild(ref.toElement());
		sig.appendChild(si);
		sig.appendChild(element(_doc, "SignatureValue"));
		return sig;
	}

	static Element element(Document doc, String name) {
		return doc.createElementNS(DSIG, name);
	}

	static Element element(Document doc, String name, String algorithm) {
		Element e = element(doc, name);
		e.setAttribute("Algorithm", algorithm);
		return e;
	}
}
