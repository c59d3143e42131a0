/*
 * Stand-in for the validation result of an XML signature library that no registry serves: only
 * the members the project calls, filled from a JSR 105 validation (see SignatureContext).
 */
package com.ibm.xml.dsig;

import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

public class Validity {

	private boolean _core;
	private boolean _signedInfo;
	private List _refs;
	private boolean[] _refValid;

	Validity(XMLSignature sig, DOMValidateContext ctx) throws Exception {
		_core = sig.validate(ctx);
		_signedInfo = sig.getSignatureValue().validate(ctx);
		_refs = sig.getSignedInfo().getReferences();
		_refValid = new boolean[_refs.size()];
		for (int i = 0; i < _refValid.length; i++)
			_refValid[i] = ref(i).validate(ctx);
	}

	private javax.xml.crypto.dsig.Reference ref(int i) {
		return (javax.xml.crypto.dsig.Reference) _refs.get(i);
	}

	public boolean getCoreValidity() {
		return _core;
	}

	public boolean getSignedInfoValidity() {
		return _signedInfo;
	}

	public String getSignedInfoMessage() {
		return _signedInfo ? "OK" : "SignatureValue does not verify";
	}

	public int getNumberOfReferences() {
		return _refValid.length;
	}

	public boolean getReferenceValidity(int i) {
		return _refValid[i];
	}

	public String getReferenceURI(int i) {
		return ref(i).getURI();
	}

	public String getReferenceType(int i) {
		return ref(i).getType();
	}

	public String getReferenceMessage(int i) {
		return _refValid[i] ? "OK" : "Digest value does not match";
	}
}
