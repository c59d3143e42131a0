package eb.interop.util;

import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.utils.LogWriter;
import com.renmeno.ebxml.utils.MshConfigUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers of the interop code, and the message log.
 */
public class XMLUtils {

	/** A namespace-aware DOM of the stream. */
	public static Document newDocument(InputStream in)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(in);
	}

	/** Writes the element as a standalone XML fragment. */
	public static void ElementToStream(Element element, OutputStream out) throws IOException {
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		DOMWriter.serializeAsXML(element, writer, true, false, true, "UTF-8");
		writer.flush();
	}

	public static InputSource getEmptyInputSource() {
		return new InputSource(new StringReader(""));
	}

	/**
	 * Appends a sent or received message to the message log of the day, when msh-config's
	 * message-log level is on.
	 */
	public static void printMSG(String direction, EBXMLMessage msg, ByteArrayDataSource bas) throws TRPException {
		if (!MshConfigUtil.getLogCheck()) {
			return;
		}
		try {
			new LogWriter(XMLUtils.class, direction + " " + msg.getMessageId() + "\n" + bas.getText()).start();
		} catch (IOException e) {
			throw new TRPException(e);
		}
	}

	/** The XML of the message's SOAP part. */
	public static byte[] getSOAP2ByteArray(EBXMLMessage msg) throws Exception {
		if (msg.saveRequired()) {
			msg.saveChanges();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ElementToStream(msg.getSOAPPart().getEnvelope(), out);
		return out.toByteArray();
	}
}
