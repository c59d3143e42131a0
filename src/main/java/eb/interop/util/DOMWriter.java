/*
 * Turns a DOM element into XML text through a JAXP identity Transformer, mapping the boolean
 * options onto output properties. nodeToString writes into a StringWriter with no indenting.
 */
package eb.interop.util;

import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Writes DOM elements as XML text.
 */
public class DOMWriter {

	/**
	 * Writes the element to the writer. The JAXP serializer writes every empty element
	 * self-closed, whatever selfClosedEmpty says.
	 */
	public static void serializeAsXML(Element element, Writer writer, boolean omitXmlDecl,
			boolean pretty, boolean selfClosedEmpty, String encoding) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDecl ? "yes" : "no");
			t.setOutputProperty(OutputKeys.INDENT, pretty ? "yes" : "no");
			// With a null encoding, the transformer keeps its default output encoding.
			if (encoding != null)
				t.setOutputProperty(OutputKeys.ENCODING, encoding);
			t.transform(new DOMSource(element), new StreamResult(writer));
		} catch (Exception e) {
			// Any transformer failure is rethrown unchecked, so callers declare no checked
			// exception.
			throw new RuntimeException(e);
		}
	}

	public static String nodeToString(Element element, boolean omitXmlDecl, String encoding) {
		StringWriter writer = new StringWriter();
		serializeAsXML(element, writer, omitXmlDecl, false, true, encoding);
		return writer.toString();
	}
}
