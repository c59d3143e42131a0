package eb.interop.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Well-formedness and XML Schema checks of XML documents.
 */
public class SchemaValidator {

	/** True if the bytes are a well-formed XML document. */
	public boolean welformedCheck2(byte[] xml) throws IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new ByteArrayInputStream(xml), new DefaultHandler());
			return true;
		} catch (SAXException e) {
			System.err.println("SchemaValidator: " + e.getMessage());
			return false;
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	/**
	 * True if the document at xmlPath is valid against the schema at schemaPath; with no
	 * schema path, against the schemas its xsi:schemaLocation names.
	 */
	public boolean valify(String schemaPath, String xmlPath) {
		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Schema schema = (schemaPath == null) ? factory.newSchema() : factory.newSchema(new File(schemaPath));
			schema.newValidator().validate(new StreamSource(new File(xmlPath)));
			return true;
		} catch (Exception e) {
			System.err.println("SchemaValidator: " + xmlPath + ": " + e.getMessage());
			return false;
		}
	}
}
