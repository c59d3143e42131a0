/*
 * Stand-in for the context object of an XML encryption/signature library that no registry
 * serves: only the members the project calls, on the served Apache xmlsec. The signing key and
 * its certificate come from a setting, the JVM system properties signgate.keystore (a JKS file),
 * signgate.password (store and key password) and signgate.alias.
 */
package signgate.xml.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlSecu {

	public XmlSecu() {
		org.apache.xml.security.Init.init();
	}

	Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	String toXml(Document doc) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}

	/** A certificate given as PEM text or as Base64 of its DER bytes. */
	X509Certificate toCertificate(String cert) throws Exception {
		byte[] der = cert.indexOf("-----BEGIN") >= 0 ? cert.getBytes("US-ASCII")
				: java.util.Base64.getMimeDecoder().decode(cert);
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
	}

	private KeyStore _keyStore;

	/** Loaded once per context, when a key or certificate is first asked for. */
	private KeyStore keyStore() throws Exception {
		if (_keyStore == null) {
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(System.getProperty("signgate.keystore"))) {
				ks.load(in, password());
			}
			_keyStore = ks;
		}
		return _keyStore;
	}

	private char[] password() {
		return System.getProperty("signgate.password", "").toCharArray();
	}

	PrivateKey privateKey() throws Exception {
		return (PrivateKey) keyStore().getKey(System.getProperty("signgate.alias"), password());
	}

	X509Certificate certificate() throws Exception {
		return (X509Certificate) keyStore().getCertificate(System.getProperty("signgate.alias"));
	}
}
