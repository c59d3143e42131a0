/*
 * Stand-in for the SOAP helpers of the integration engine that hosts the interop code (a host
 * program, not rebuilt): only the members the project calls, written from its callers.
 */
package anylink.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SoapUtil {

	/** A SOAP 1.1 message whose Body holds the given XML document. */
	public static SOAPMessage makeSOAPMessageFromRawXml(byte[] xml) throws SOAPException, SAXException, IOException {
		SOAPMessage msg = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL).createMessage();
		msg.getSOAPBody().addDocument(parse(xml));
		msg.saveChanges();
		return msg;
	}

	/** The name of the first child element of the node at the XPath, or null. */
	public static String getFirstChildNodeName(String xml, String xpath) throws Exception {
		Node node = (Node) XPathFactory.newInstance().newXPath()
				.evaluate(xpath, parse(xml.getBytes("UTF-8")), XPathConstants.NODE);
		for (Node child = (node == null) ? null : node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				return child.getNodeName();
		}
		return null;
	}

	private static Document parse(byte[] xml) throws SOAPException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (ParserConfigurationException e) {
			throw new SOAPException(e);
		}
	}
}
