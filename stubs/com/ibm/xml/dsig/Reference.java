/*
 * Stand-in for a signature reference of an XML signature library that no registry serves: only
 * the members the project calls (see TemplateGenerator).
 */
package com.ibm.xml.dsig;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Reference {

	private Document _doc;
	private String _uri;
	private String _digestURI;
	private List<Element> _transforms = new ArrayList<Element>();

	Reference(Document doc, String uri, String digestURI) {
		_doc = doc;
		_uri = uri;
		_digestURI = digestURI;
	}

	/** Adds a transform without parameters. */
	public void addTransform(String algorithm) {
		_transforms.add(TemplateGenerator.element(_doc, "Transform", algorithm));
	}

	/** Adds a prebuilt Transform element. */
	public void addTransform(Element transform) {
		_transforms.add(transform);
	}

	Element toElement() {
		Element ref = TemplateGenerator.element(_doc, "Reference");
		ref.setAttribute("URI", _uri);
		if (!_transforms.isEmpty()) {
			Element ts = TemplateGenerator.element(_doc, "Transforms");
			for (Element t : _transforms)
				ts.appendChild(t);
			ref.appendChild(ts);
		}
		ref.appendChild(TemplateGenerator.element(_doc, "DigestMethod", _digestURI));
		ref.appendChild(TemplateGenerator.element(_doc, "DigestValue"));
		return ref;
	}
}
