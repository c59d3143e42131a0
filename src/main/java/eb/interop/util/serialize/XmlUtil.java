/*
 * Parses XML into DOM documents, serializes elements through DOMWriter, and offers small helpers
 * for walking a DOM tree. One namespace-aware factory is built when the class loads, with external
 * entity and DTD loading turned off where the parser supports it, and every use of it is locked on
 * the factory. Parsers are pooled on a shared stack: makeDocument borrows one with
 * getDocumentBuilder and hands it back with releaseDocumentBuilder in a finally block. Every
 * public serialization overload passes its flags through one private method to
 * DOMWriter.serializeAsXML.
 */
package eb.interop.util.serialize;

import com.renmeno.ebxml.logging.Logger;

import eb.interop.util.DOMWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlUtil {

    /**
     * The logger is named after this class; the Class object is looked up once through loadClass
     * and cached in xmlUtilClass.
     */
    private static org.apache.log4j.Logger logger = Logger.getLogger((XmlUtil.xmlUtilClass == null ? (XmlUtil.xmlUtilClass = loadClass("eb.interop.util.serialize.XmlUtil")) : XmlUtil.xmlUtilClass).getName());
    private static DocumentBuilderFactory dbf = getDOMFactory();
    /**
     * Idle DocumentBuilder instances kept for reuse; access is guarded by locking on the stack
     * itself, and the pool has no size limit.
     */
    private static Stack documentBuilders = new Stack();



    private static DocumentBuilderFactory getDOMFactory() {
        DocumentBuilderFactory dbf;
        try {
            dbf = DocumentBuilderFactory.newInstance();
            // Parsers made by this factory keep namespace information on the nodes they build.
            dbf.setNamespaceAware(true);
            // keep the parser from resolving external entities and DTDs
            try {
                // If one setFeature call throws, the features after it are not attempted.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                // the parser does not support these features
            }
        } catch (Exception e) {
            // Any other failure during setup leaves the shared factory null.
            dbf = null;
        }
        return dbf;
    }

    public static Document newDocument() throws ParserConfigurationException {
        // JAXP factories are not guaranteed thread-safe, so builder creation on the shared factory
        // is serialized.
        synchronized (dbf) {
            return dbf.newDocumentBuilder().newDocument();
        }
    }

    public static Document makeDocument(byte[] bytes)
        throws SAXException, IOException {
        // The parser detects the encoding from the bytes themselves, such as a BOM or the XML
        // declaration.
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        return makeDocument(bais);
    }

    public static Document makeDocument(InputStream is)
        throws SAXException, IOException {
        DocumentBuilder db = null;
        Document doc = null;

        try {
            // Parse errors propagate unchanged, and the finally block returns the builder to the
            // pool on success or failure.
            db = getDocumentBuilder();
            doc = db.parse(is);
        } catch (SAXException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            releaseDocumentBuilder(db);
        }

        return doc;
    }

    public static byte[] elementToByteArray(Element elem, boolean omitXmlDecl, boolean selfClosed, String encoding)
        throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // An encoding name the platform does not know fails here with
        // UnsupportedEncodingException, which is an IOException.
        OutputStreamWriter writer = new OutputStreamWriter(baos, encoding );
        privateElementToWriter(elem, writer, omitXmlDecl, false/*pretty*/, selfClosed, encoding );
        // OutputStreamWriter buffers characters, so without this flush the byte array could be
        // missing the tail of the output.
        writer.flush();
        return baos.toByteArray();
    }


    /**
     * Omits the XML declaration and turns on both pretty printing and selfClosed.
     */
    public static void prettyElementToWriter(Element element, Writer writer, String encoding) {
        privateElementToWriter(element, writer, true, true, true, encoding );
    }
    
    public static void prettyElementToWriter(Element element, Writer writer, boolean omitXMLDecl, boolean selfClosed, String encoding ){
        privateElementToWriter(element, writer, omitXMLDecl, true, selfClosed, encoding );
    }
    
 

    /**
     * Writes without pretty printing, with selfClosed set to true.
     */
    public static void elementToWriter(Element element, Writer writer, boolean omitXmlDecl, String encoding) {
        privateElementToWriter(element, writer, omitXmlDecl, false, true, encoding );
    }
    
    
  
    /**
     * Gets the first immediate child element, or null if there is none.
     */

    public static Element getFirstChildElement(Node node) {
        // Scans only direct children, such as [text, element] returning the element.
        NodeList nodelist = node.getChildNodes();
        boolean found = false;
        Node n = null;
        
        for (int i = 0; i < nodelist.getLength(); i++) {
            n = nodelist.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                found = true;
                break;
            }
        }
        // The flag is needed because n still holds the last non-element node when the loop ends,
        // so [text] yields null rather than the text node.
        if (found) {
            return (Element) n;
        } else {
            return null;
        }

    }

    /**
     * Gets the next sibling that is an element, or null if there is none.
     */

    public static Element getNextSiblingElement(Element elem) {
        // Text, comment and other non-element siblings are skipped until an element or the end is
        // reached.
        Node n = elem.getNextSibling();
        while (n != null) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
            n = n.getNextSibling();
        }
        return null;
    }
    /**
     * Concatenates the data of all immediate text and CDATA children of
     * this element.
     * @param parentEl
     * @return String that contains all Child CharacterData
     *          null if parentEl is null
     */
    public static String getChildCharacterData(Element parentEl){

        //  in case of null pointer exception 
        if(parentEl == null) return null;

        // Only direct children are read, so for <a>x<b>y</b>z</a> the result is "xz"; an element
        // with no text yields an empty string, not null.
        Node tempNode = parentEl.getFirstChild();
        StringBuffer strBuf = new StringBuffer();

        while (tempNode != null) {
            switch (tempNode.getNodeType()) {
            case Node.CDATA_SECTION_NODE:
            case Node.TEXT_NODE:
                CharacterData charData = (CharacterData) tempNode;
                strBuf.append(charData.getData());

                break;          
            default:
            break;

            }
            tempNode = tempNode.getNextSibling();
        }
        return strBuf.toString();
    }


    
    /**
     * Get first matched element of Elemname whith in this source element and
     * its children 
     * @param sourceElement owner Element
     * @param elemName element name
     * @return the first matched element
     *         if the name is not found, it returns null
     */
    public static Element getFirstMatchedElement(Element sourceElement, String elemName){
        // getElementsByTagName searches descendants in document order, never the source element
        // itself, and matches on the qualified tag name.
        NodeList list = sourceElement.getElementsByTagName(elemName);
        if(list.getLength() >0 ){
            return (Element) list.item(0);
        }else {
            return null;
        }
    }

    /*============================================================
     *  Privates
     * ============================================================
     */


    private static void privateElementToWriter(Element element, Writer writer, 
        boolean omitXMLDecl,
        boolean pretty,
        boolean selfClosed,
        String encoding ) {
        // The writer is neither flushed nor closed here; that is left to the caller.
        DOMWriter.serializeAsXML(element, writer, omitXMLDecl, pretty, selfClosed, encoding);
    }

    private static String privateElementToString(Element element, boolean omitXMLDecl, String encoding) {
        return DOMWriter.nodeToString(element, omitXMLDecl, encoding);
    }


    private static Writer getWriter(OutputStream os) {
        Writer writer = null;
        try {
            // Falls back to the platform default charset if UTF-8 is rejected.
            writer = new OutputStreamWriter(os, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            writer = new OutputStreamWriter(os);
        }
        return writer;
    }

    public static DocumentBuilder getDocumentBuilder() {
        synchronized (documentBuilders) {
            // The pool lock is held only for the pop, so a new builder is created without blocking
            // other threads that are taking or returning builders.
            if (!documentBuilders.empty()) {
                return (DocumentBuilder) documentBuilders.pop();
            }
        }
        try {
            DocumentBuilder db = null;
            synchronized (dbf) {
                db = dbf.newDocumentBuilder();
                return db;
            }
        } catch (ParserConfigurationException e) {
            // After logging, the method returns null, so callers receive no builder.
            logger.error("cannot create DOM document builder : ", e);
        }

        return null;
    }

    /**
     * After release the caller must not use db again, since another thread may pop and use it at
     * once.
     */
    public static void releaseDocumentBuilder(DocumentBuilder db) {
        synchronized (documentBuilders) {
            documentBuilders.push(db);
        }
    }

    /**
     * Filled in lazily by the logger initializer.
     */
    static Class xmlUtilClass;

    static Class loadClass(String className){
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked exception is turned into an Error so this can be called from a static
            // field initializer.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
