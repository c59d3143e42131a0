package com.renmeno.ebxml.utils;

import com.renmeno.ebxml.logging.Logger;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>Title: BasicDocumentHandler.java</p>
 * 
 */
public class BasicDocumentHandler extends DefaultHandler implements LexicalHandler
{
        /** SAX Parser Logger */
        private static Logger _log = com.renmeno.ebxml.logging.Logger.getBisUtilsLogger(BasicDocumentHandler.class);
        private StringBuffer _content = new StringBuffer();
        /**
         * Receives every ConfigKey/ConfigValue pair as key and value.
         */
        private Hashtable _configTable = new Hashtable();
        /**
         * Local name of the element that is open, or empty once it has ended. characters() decides
         * what to do with text based on it.
         */
        private String _configElement = null;
        /**
         * Holds the last ConfigKey text until the following ConfigValue is stored under it.
         */
        private String _configValue = null;

        //=================================================================================
        // Constructors
        //=================================================================================

	public BasicDocumentHandler(Hashtable configTable)
	{
		super();
                // The caller's table is filled in place, so parsed entries are read from it after
                // parsing. The default table is discarded.
                this._configTable = configTable;
	}

	//=================================================================================
	// Implementation methods of DocumentHandler
	//=================================================================================

	/**
	 * SAX Parser interface method
	 *
	 * Receive notification of the start of the document.
	 *
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 */
	public void startDocument() throws SAXException
	{
	}

        /**
	 * SAX Parser interface method
	 *
	 * Receive notification of the end of the document.
	 *
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 */
	public void endDocument() throws SAXException
	{
	}

        /**
	 *
	 * Receive notification of the beginning of an element.
	 *
	 * @param namespaceURI The namespace URI (can be empty).
	 * @param localName The element type name (not empty).
	 * @param rawName The element name.
	 * @param atts The attributes attached to the element, if any.
	 *
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 * @see #endElement
	 */
	public void startElement(String namespaceURI,
                                 String localName,
                                 String rawName,
		                 Attributes atts)
                 throws SAXException
	{
                // Matching uses localName, which SAX leaves empty when namespace processing is
                // off. The parser must be namespace-aware for any entry to be recorded.
                this._configElement = localName;
                this._content.setLength(0);
	}

        /**
	 * <p>Receive notification of the end of an element.</p>
	 *
	 * <p>The SAX parser will invoke this method at the end
	 * of every element in the XML document; there will be a
	 * corresponding startElement() event for every endElement()
	 * event (even when the element is empty). All of the
	 * element's content will be reported, in order, before the
	 * corresponding endElement() event.</p>
	 *
	 * @param namespaceURI the Namespace URI, or the empty string if the
	 *        element has no Namespace URI or if Namespace processing is not
	 *        being performed.
	 * @param localName the local name (without prefix), or the empty
	 *        string if Namespace processing is not being performed.
	 * @param rawName the qualified XML 1.0 name (with prefix), or the
	 *        empty string if qualified names are not available.
	 *
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 */
	public void endElement(String namespaceURI,
                               String localName,
		               String rawName )
                       throws SAXException
	{
                this._configElement = "";
	}

        /**
	 * Character data
	 *
	 * Receive notification of character data inside an element.
	 *
	 * @param ch The characters.
	 * @param start The start position in the character array.
	 * @param length The number of characters to use from the
	 *               character array.
	 *
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 */
	public void characters(char[] ch, int start, int length)
                       throws SAXException
	{
                this._content.append(ch, start, length);
                String value = this._content.toString();

                // Character data only arrives inside the root element, so startElement has always
                // set _configElement by this point.
                if (this._configElement.equals("ConfigKey"))
                {
                  // A ConfigKey must come before its ConfigValue. A later ConfigKey replaces this
                  // one, so pairing depends only on document order.
                  this._configValue = value;
                }
                else if (this._configElement.equals("ConfigValue"))
                {
                  // Hashtable rejects null keys, so a ConfigValue before any ConfigKey throws
                  // NullPointerException. A repeated key overwrites the earlier value.
                  this._configTable.put(this._configValue, value);
                }
	}

    //=================================================================================
    // Implementation methods of org.xml.sax.ext.LexicalHandler
    //=================================================================================

    /**
     * Start of a DTD reporting.
     * @param name document type description (root tag name)
     * @param publicId public id of the DTD file
     * @param systemId system id pointing to the DTD file
     * @exception org.xml.sax.SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public void startDTD(String name, String publicId, String systemId) throws SAXException{}

    /**
     * End of a DTD reporting.
     * @exception org.xml.sax.SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public void endDTD()  throws SAXException{}


    /**
     * Start of an entity
     * @param name document type description (root tag name)
     * @exception org.xml.sax.SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public void startEntity(String name) throws SAXException{}

    /**
     * End of an entity
     * @param name document type description (root tag name)
     * @exception org.xml.sax.SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public void endEntity(String name) throws SAXException{}

    /**
     * Start of a CDATA block
     * @exception org.xml.sax.SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public void startCDATA() throws SAXException{}

    /**
     * End of a CDATA block
     * @exception org.xml.sax.SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public void endCDATA()  throws SAXException{}


    /**
     * Comment reporting
     * @param ch the characters of the comment
     * @param start the beginning of the comment
     * @param length the length of the comment
     * @exception org.xml.sax.SAXException Any SAX exception, possibly
     *            wrapping another exception.
     */
    public void comment(char[] ch, int start, int length) throws SAXException{}


    /**
     * SAX Parser interface method
     *
     * Receive notification of a warning.
     *
     * <p>SAX parsers will use this method to report conditions that
     * are not errors or fatal errors as defined by the XML
     * recommendation.  The default behaviour is to take no action.</p>
     *
     * <p>The SAX parser must continue to provide normal parsing events
     * after invoking this method: it should still be possible for the
     * application to process the document through to the end.</p>
     *
     * @param exception the warning information encapsulated in a
     *                  SAX parse exception.
     * @exception org.xml.sax.SAXException Any SAX exception, possibly
     *            wrapping another exception.
     * @see org.xml.sax.ErrorHandler
     * @see org.xml.sax.SAXParseException
     */
    public void warning(SAXParseException exception) throws SAXException {

          // Even a warning stops the parse. After logging, the thrown SAXException propagates out
          // of the parser's parse call.
          _log.warn(
            "log.utils.0001",
            "*** XML Parse Warning **\n" +
                    "  Line:    " + exception.getLineNumber() + "\n" +
                    "  URI:     " + exception.getSystemId() + "\n" +
                    "  Message: " + exception.getMessage());
        // The thrown exception carries only fixed text. Line, URI and parser message survive only
        // in the log.
        throw new SAXException("Warning encountered");
    } // end warning(SAXParseException exception)

    /**
     * SAX Parser interface method
     *
     * Receive notification of a recoverable error.  The action
     * taken depends upon the concrete XML parser.
     *
     * <p>SAX Parsers will use this method to report conditions that
     * violate the XML 1.0 recommendation.  Normal parsing is not
     * expected to continue after this method is invoked.  However,
     * parsers must continue to provide normal parsing events after
     * invoking this method: it should still be possible for the
     * application to process the document through to the end.
     * Events are callbacks using different classes of callbacks
     * in the SAX model.</p>
     *
     * @param exception the error information encapsulated in a
     *                  SAX parse exception.
     * @exception org.xml.sax.SAXException Any SAX exception, possibly
     *            wrapping another exception.
     * @see org.xml.sax.ErrorHandler
     * @see org.xml.sax.SAXParseException
     */
    public void error(SAXParseException exception)
                       throws SAXException {

          // Recoverable errors, such as validity violations, end the parse just as fatal ones do.
          _log.error(
            "utils.log.0001",
            "*** XML Parse Error **\n" +
                    "  Line:    " + exception.getLineNumber() + "\n" +
                    "  URI:     " + exception.getSystemId() + "\n" +
                    "  Message: " + exception.getMessage());
        // Same as in warning(): the details are only in the log entry above.
        throw new SAXException("Error encountered");

    } // end error(SAXParseException exception)

    /**
     * SAX Parser interface method
     *
     * Receive notification of a non-recoverable error.
     *
     * <p>There is an apparent contradiction between the documentation
     * for this method and the documentation for
     * {@link org.xml.sax.ErrorHandler#fatalError}.  Until this
     * ambiguity is resolved in a future major release, clients
     * should make no assumptions about whether fatalError() or
     * SAXException will propagate after fatalError() returns.</p>
     *
     * <p>This corresponds to the definition of "fatal error" in
     * section 1.2 of the W3C XML 1.0 Recommendation.  For example,
     * a parser would use this callback to report the violation of a
     * simple well-formedness constraint (contrast XML.8).</p>
     *
     * <p>The application must assume that the document is unusable
     * after the parser has invoked this method, and should continue
     * (if at all) only for the sake of collecting addition error
     * messages: in fact, SAX parsers are free to stop reporting
     * any other events once this method has been invoked.</p>
     *
     * @param exception the fatal error information encapsulated in a
     *                  SAX parse exception.
     * @exception org.xml.sax.SAXException Any SAX exception, possibly
     *            wrapping another exception.
     * @see org.xml.sax.ErrorHandler
     * @see org.xml.sax.SAXParseException
     */
    public void fatalError(SAXParseException exception)
                       throws SAXException {

          _log.fatal(
            "utils.log.0001",
            "**XML Parse Fatal Error**\n" +
                    "  Line:    " + exception.getLineNumber() + "\n" +
                    "  URI:     " + exception.getSystemId() + "\n" +
                    "  Message: " + exception.getMessage());
        // Always throws, so parsing ends here whatever the parser would do after fatalError()
        // returns.
        throw new SAXException("Fatal Error encountered");

    } // end fatalError(SAXParseException exception)

	/**
   * Receive a Locator object for document events.
	 *
 	 * @param locator A locator for all XML events.
	 *
	 * @see org.xml.sax.Locator
	 */
	public void setDocumentLocator(Locator locator)
	{
	}

}  // BasicDocumentHandler
