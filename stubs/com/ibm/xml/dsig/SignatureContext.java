/*
 * Stand-in for the signing context of an XML signature library that no registry serves: only the
 * members the project calls, doing the work through the JDK's javax.xml.crypto.dsig (JSR 105).
 * cid: references are read through the entity resolver; rsa-sha1 is allowed in validation.
 */
package com.ibm.xml.dsig;

import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;

public class SignatureContext {

	private static final XMLSignatureFactory FACTORY = XMLSignatureFactory.getInstance("DOM");

	private EntityResolver _resolver;

	public void setEntityResolver(EntityResolver resolver) {
		_resolver = resolver;
	}

	/** Computes the digests and the signature value of the template element, in place. */
	public void sign(Element signature, Key key) throws Exception {
		XMLSignature template = FACTORY.unmarshalXMLSignature(validateContext(key, signature));
		SignedInfo si = template.getSignedInfo();
		List<javax.xml.crypto.dsig.Reference> refs = new ArrayList<javax.xml.crypto.dsig.Reference>();
		for (Object o : si.getReferences()) {
			javax.xml.crypto.dsig.Reference r = (javax.xml.crypto.dsig.Reference) o;
			refs.add(FACTORY.newReference(r.getURI(), r.getDigestMethod(), r.getTransforms(), r.getType(), r.getId()));
		}
		Element keyInfo = KeyInfo.searchForKeyInfo(signature);
		Node parent = signature.getParentNode();
		Node next = signature.getNextSibling();
		parent.removeChild(signature);
		DOMSignContext ctx = (next == null) ? new DOMSignContext(key, parent) : new DOMSignContext(key, parent, next);
		ctx.setURIDereferencer(dereferencer());
		FACTORY.newXMLSignature(FACTORY.newSignedInfo(si.getCanonicalizationMethod(), si.getSignatureMethod(), refs), null)
				.sign(ctx);
		// the template's KeyInfo (not signed) follows the SignatureValue of the signed element
		if (keyInfo != null)
			((next == null) ? parent.getLastChild() : next.getPreviousSibling()).appendChild(keyInfo);
	}

	public Validity verify(Element signature, Key key) throws Exception {
		DOMValidateContext ctx = validateContext(key, signature);
		return new Validity(FACTORY.unmarshalXMLSignature(ctx), ctx);
	}

	private DOMValidateContext validateContext(Key key, Element signature) {
		DOMValidateContext ctx = new DOMValidateContext(key, signature);
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		ctx.setURIDereferencer(dereferencer());
		return ctx;
	}

	private URIDereferencer dereferencer() {
		final URIDereferencer standard = FACTORY.getURIDereferencer();
		return new URIDereferencer() {
			public Data dereference(URIReference ref, XMLCryptoContext ctx) throws javax.xml.crypto.URIReferenceException {
				String uri = ref.getURI();
				if (uri == null || !uri.startsWith("cid:") || _resolver == null)
					return standard.dereference(ref, ctx);
				try {
					return new OctetStreamData(_resolver.resolveEntity(null, uri).getByteStream(), uri, null);
				} catch (Exception e) {
					throw new javax.xml.crypto.URIReferenceException(e);
				}
			}
		};
	}
}
