/*
 * Stand-in for the XML encryption of an XML encryption/signature library that no registry
 * serves: only the members the project calls, on the served Apache xmlsec. The element the XPath
 * names ("//" for the document element) is replaced by an AES-128 EncryptedData whose key is
 * carried in an EncryptedKey for the recipient's certificate, under the key-transport algorithm
 * given.
 */
package signgate.xml.util;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlEncryption {

	private XmlSecu _secu;
	private String _algo;
	private String _xpathType;
	private String _xpath;

	public XmlEncryption(XmlSecu secu) {
		_secu = secu;
	}

	public void xmlEncAlgo(String algo) {
		_algo = algo;
	}

	/** "Element" encrypts the element itself, anything else its content. */
	public void xmlEncXPathType(String type) {
		_xpathType = type;
	}

	public void xmlEncXPath(String xpath) {
		_xpath = xpath;
	}

	public String encData(String xml, String recipientCert) throws Exception {
		Document doc = _secu.parse(xml);
		Element target = "//".equals(_xpath) ? doc.getDocumentElement()
				: (Element) XPathFactory.newInstance().newXPath().evaluate(_xpath, doc, XPathConstants.NODE);

		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(128);
		SecretKey key = kg.generateKey();

		XMLCipher keyCipher = XMLCipher.getInstance(_algo);
		keyCipher.init(XMLCipher.WRAP_MODE, _secu.toCertificate(recipientCert).getPublicKey());
		EncryptedKey encryptedKey = keyCipher.encryptKey(doc, key);

		XMLCipher cipher = XMLCipher.getInstance(XMLCipher.AES_128);
		cipher.init(XMLCipher.ENCRYPT_MODE, key);
		EncryptedData data = cipher.getEncryptedData();
		KeyInfo keyInfo = new KeyInfo(doc);
		keyInfo.add(encryptedKey);
		data.setKeyInfo(keyInfo);
		cipher.doFinal(doc, target, !"Element".equals(_xpathType));
		return _secu.toXml(doc);
	}
}
