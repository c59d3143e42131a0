/*
 * Stand-in for the KeyInfo of an XML signature library that no registry serves: only the members
 * the project calls, built and read through the JDK's javax.xml.crypto.dsig (JSR 105).
 */
package com.ibm.xml.dsig;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KeyInfo {

	static final KeyInfoFactory FACTORY = XMLSignatureFactory.getInstance("DOM").getKeyInfoFactory();

	private PublicKey _keyValue;
	private X509Data[] _x509Data;

	public KeyInfo() {
	}

	/** Reads a ds:KeyInfo element. */
	public KeyInfo(Element keyInfo) throws Exception {
		List<X509Data> data = new ArrayList<X509Data>();
		for (Object content : FACTORY.unmarshalKeyInfo(new DOMStructure(keyInfo)).getContent()) {
			if (content instanceof KeyValue) {
				_keyValue = ((KeyValue) content).getPublicKey();
			} else if (content instanceof javax.xml.crypto.dsig.keyinfo.X509Data) {
				X509Data x5 = new X509Data();
				for (Object o : ((javax.xml.crypto.dsig.keyinfo.X509Data) content).getContent()) {
					if (o instanceof X509Certificate)
						x5._certs.add((X509Certificate) o);
				}
				data.add(x5);
			}
		}
		_x509Data = data.toArray(new X509Data[data.size()]);
	}

	/** The ds:KeyInfo child of a signature element, or null. */
	public static Element searchForKeyInfo(Element signature) {
		for (Node n = signature.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "KeyInfo".equals(n.getLocalName())
					&& TemplateGenerator.DSIG.equals(n.getNamespaceURI()))
				return (Element) n;
		}
		return null;
	}

	public PublicKey getKeyValue() {
		return _keyValue;
	}

	public void setKeyValue(PublicKey key) {
		_keyValue = key;
	}

	public X509Data[] getX509Data() {
		return _x509Data;
	}

	public void setX509Data(X509Data[] data) {
		_x509Data = data;
	}

	/** Appends the ds:KeyInfo element (X509Data, then KeyValue) to the signature element. */
	public void insertTo(Element signature) throws Exception {
		List<XMLStructure> content = new ArrayList<XMLStructure>();
		if (_x509Data != null) {
			for (X509Data x5 : _x509Data)
				content.add(x5.toJsr105());
		}
		if (_keyValue != null)
			content.add(FACTORY.newKeyValue(_keyValue));
		DOMSignContext ctx = new DOMSignContext(_keyValue, signature);
		FACTORY.newKeyInfo(content).marshal(new DOMStructure(signature), ctx);
	}

	public static class X509Data {

		private List<X509Certificate> _certs = new ArrayList<X509Certificate>();
		private boolean _issuerSerial;
		private boolean _subjectName;
		private boolean _certificate = true;

		public void setCertificate(X509Certificate cert) {
			_certs.clear();
			_certs.add(cert);
		}

		/** Which children to write: X509IssuerSerial, X509SubjectName, X509Certificate. */
		public void setParameters(X509Certificate cert, boolean issuerSerial, boolean subjectName, boolean certificate) {
			setCertificate(cert);
			_issuerSerial = issuerSerial;
			_subjectName = subjectName;
			_certificate = certificate;
		}

		public X509Certificate[] getCertificates() {
			return _certs.toArray(new X509Certificate[_certs.size()]);
		}

		javax.xml.crypto.dsig.keyinfo.X509Data toJsr105() {
			List<Object> content = new ArrayList<Object>();
			for (X509Certificate cert : _certs) {
				if (_issuerSerial)
					content.add(FACTORY.newX509IssuerSerial(cert.getIssuerX500Principal().getName(), cert.getSerialNumber()));
				if (_subjectName)
					content.add(cert.getSubjectX500Principal().getName());
				if (_certificate)
					content.add(cert);
			}
			return FACTORY.newX509Data(content);
		}
	}
}
