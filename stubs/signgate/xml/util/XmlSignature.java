/*
 * Stand-in for the SOAP signature of an XML encryption/signature library that no registry
 * serves: only the members the project calls, on the served Apache xmlsec. soapSignData puts a
 * ds:Signature (SHA-1 digests, the key and certificate of XmlSecu's setting) in the SOAP Header;
 * a cid: reference digests the bytes given with addCidFileData. The two int arguments are taken
 * and not used.
 */
package signgate.xml.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlSignature {

	private XmlSecu _secu;
	private String _c14nAlgo;
	private String _sigAlgo;
	private List _refs = new ArrayList();
	private Ref _current;

	private static class Ref {
		String uri;
		List transforms = new ArrayList(); // String[] {algorithm, xpath or null}
		byte[] data;
	}

	public XmlSignature(XmlSecu secu) {
		_secu = secu;
	}

	public void setCanonicalAlgo(String algo) {
		_c14nAlgo = algo;
	}

	public void setSignatureAlgo(String algo) {
		_sigAlgo = algo;
	}

	/** The URI may be quoted: "\"\"" is the whole document. */
	public void addReference(String uri) {
		_current = new Ref();
		_current.uri = uri.replace("\"", "");
	}

	public void addTransformElement(String algo, String xpath) {
		_current.transforms.add(new String[] { algo, xpath });
	}

	public void addCidFileData(byte[] data) {
		_current.data = data;
	}

	public void setTransformElementFinal() {
		_refs.add(_current);
		_current = null;
	}

	public String soapSignData(String envelope, int unused1, int unused2) throws Exception {
		Document doc = _secu.parse(envelope);
		Element env = doc.getDocumentElement();
		Element header = null;
		for (Node n = env.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "Header".equals(n.getLocalName())) {
				header = (Element) n;
				break;
			}
		}
		if (header == null) {
			header = doc.createElementNS(env.getNamespaceURI(), env.getPrefix() + ":Header");
			env.insertBefore(header, env.getFirstChild());
		}

		XMLSignature sig = new XMLSignature(doc, "", _sigAlgo, _c14nAlgo);
		header.appendChild(sig.getElement());
		sig.addResourceResolver(new CidResolver());
		for (int i = 0; i < _refs.size(); i++) {
			Ref ref = (Ref) _refs.get(i);
			Transforms transforms = new Transforms(doc);
			for (int j = 0; j < ref.transforms.size(); j++) {
				String[] t = (String[]) ref.transforms.get(j);
				if (t[1] == null) {
					transforms.addTransform(t[0]);
				} else {
					XPathContainer xpath = new XPathContainer(doc);
					xpath.setXPath(t[1]);
					transforms.addTransform(t[0], xpath.getElementPlusReturns());
				}
			}
			sig.addDocument(ref.uri, transforms, Constants.ALGO_ID_DIGEST_SHA1);
		}
		sig.addKeyInfo(_secu.certificate());
		sig.sign(_secu.privateKey());
		return _secu.toXml(doc);
	}

	/** Hands the bytes given with addCidFileData to the reference with that cid: URI. */
	private class CidResolver extends ResourceResolverSpi {

		public boolean engineCanResolveURI(ResourceResolverContext context) {
			return find(context.uriToResolve) != null;
		}

		public XMLSignatureInput engineResolveURI(ResourceResolverContext context) {
			XMLSignatureInput input = new XMLSignatureInput(find(context.uriToResolve).data);
			input.setSourceURI(context.uriToResolve);
			return input;
		}

		private Ref find(String uri) {
			for (int i = 0; i < _refs.size(); i++) {
				Ref ref = (Ref) _refs.get(i);
				if (ref.data != null && ref.uri.equals(uri)) {
					return ref;
				}
			}
			return null;
		}
	}
}
