package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Error object that wraps the ebXML <tt>ErrorElement</tt>.
 *
 */
public class ErrorElement extends EBXMLElement {

	/** The logger for this class. */
	private static Logger _log = Logger.getTrpLogger(ErrorElement.class);

	/**
	 * Local name used both to find Error nodes in a parsed message and as the node name for each
	 * item of an ErrorList.
	 */
	public static final String EBXML_NODE_NAME = "Error";

	public static final int SEVERITY_WARNING = 0;
	public static final int SEVERITY_ERROR = 1;
	
	/**
	 * Indexed by SEVERITY_WARNING and SEVERITY_ERROR. The order must stay in step with those
	 * constants, because setSeverity(int) and the isSeverity checks read this array by index.
	 */
	public static final String[] SEVERITY = {
		"Warning",
		"Error"
	};
	
	public static final int ERR_VALUE_NOT_RECOGNIZED = 0;
	public static final int ERR_NOT_SUPPORTED = 1;
	public static final int ERR_INCONSISTENT = 2;
	public static final int ERR_OTHER_XML = 3;
	public static final int ERR_DELIVERY_FAILURE = 4;
	public static final int ERR_TIME_TO_LIVE_EXPIRED = 5;
	public static final int ERR_SECURITY_FAILURE = 6;
	public static final int ERR_UNKNOWN = 7;
	public static final int ERR_MIME_PROBLEM = 8;
	
	/**
	 * Indexed by the ERR_ constants above, so ERR_DELIVERY_FAILURE (4) gives "DeliveryFailure". A
	 * new code must be added at the same position here, in ERROR_CODES_DESCRIPTION and as a
	 * constant.
	 */
	public static final String[] ERROR_CODES = {
		"ValueNotRecognized",
		"NotSupported",
		"Inconsistent",
		"OtherXml",
		"DeliveryFailure",
		"TimeToLiveExpired",
		"SecurityFailure",
		"Unknown",
		"MimeProblem"
	};

	public static final String[] ERROR_CODES_DESCRIPTION = {
		"Element content of attribute value not recognized.",
		"Element of attribute not supported.",
		"Element content of attribute value inconsistent with other elements or attributes.",
		"Other error in an element content or attribute value.",
		"Message delivery failure.",
		"Message Time to live expired.",
		"Message Security checks failed.",
		"Unknown error.",
		"Mime body parts are not correct."
	};
		
	public static final String ATTR_LANG_DEFAULT = "en-US";
	public static final String ATTR_CODE_CONTEXT = "codeContext";
	public static final String ATTR_ERROR_CODE = "errorCode";
	public static final String ATTR_SEVERITY = "severity";
	public static final String ATTR_LOCATION = "location";

	// the description element
	protected VectorElement _descriptions;

	// the attributes of this element
	protected Attribute _codeContext;
	protected Attribute _errorCode;
	protected Attribute _severity;
	protected Attribute _location;
	/**
	 * The setId overloads overwrite this field, and setVectorElementId replaces any parsed value
	 * with a sequence number.
	 */
	protected Attribute _id;

	// the listing of the attribute fields on this class
	private static final String[] ATTRIBUTE_FIELDS = {
		"_codeContext", "_errorCode", "_severity", "_location", "_id"
	};

	// the listing of the element node fields on this class
	private static final String[] ELEMENT_FIELDS = {
		"_descriptions"
	};

	// the listing of the acceptable elements 
	private static final String[] ACCEPTABLE_ELEMENTS = {
		"Description"
	};

	/**
	 *  Constructor.
	 *
	 */
	public ErrorElement() {
		// Default codeContext. When parsing, getErrorElement overwrites it with whatever the
		// message carries, including null.
		setCodeContext("urn:oasis:names:tc:ebxml-msg:service:errors");
	}

	/**
	 *  Constructor.
	 *
	 *  @param errMsg the error message text.
	 *  @param language the language of the error message.
	 *  @param severity the severity of the error.
	 *  @param errCode the error code.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	public ErrorElement(String errMsg, String language, int severity, int errCode) throws TRPSOAPException {
		this(errMsg, language, severity, errCode, null);
	}

	/**
	 *  Constructor.
	 *
	 *  @param errMsg the error message text.
	 *  @param language the language of the error message.
	 *  @param severity the severity of the error.
	 *  @param errCode the error code.
	 *  @param location optional location of the error code.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	public ErrorElement(String errMsg, String language, int severity, int errCode, String location) throws TRPSOAPException {
		// setErrorCode and setSeverity throw IllegalArgumentException for an index outside their
		// arrays, before any description is added.
		setCodeContext("urn:oasis:names:tc:ebxml-msg:service:errors");
		setErrorCode(errCode);
		setSeverity(severity);
		// A null message leaves the element with no description; verify only logs a warning for
		// that.
		if (errMsg != null)
			addDescription(new Description(errMsg, language));
		setLocation(location);
	}

	/**
	 *  Generate an ErrorElement object from a given DOMNode.
	 *
	 *  @param ParentNode the parent node to search for the element.
	 *
	 *  @return the object representing the element or null if not found.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	public static ErrorElement getErrorElement(Node ParentNode) throws TRPSOAPException {
		// Only the first matching Error node is read. getAllErrorElements returns every one.
		Node errNode = Utils.findNode((Element)ParentNode, "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", EBXML_NODE_NAME);
		if (errNode != null) {
			ErrorElement err = new ErrorElement();
			err.setDescriptions(Description.getAllDescriptions(errNode));
			err.setCodeContext(Attribute.getAttribute(errNode, TRPConstants.NS_EBXML, ATTR_CODE_CONTEXT));
			// The Attribute setters throw a client fault when errorCode or severity is absent or
			// empty, so such a node fails here, before verify runs.
			err.setErrorCode(Attribute.getAttribute(errNode, TRPConstants.NS_EBXML, ATTR_ERROR_CODE));
			err.setSeverity(Attribute.getAttribute(errNode, TRPConstants.NS_EBXML, ATTR_SEVERITY));
			err.setLocation(Attribute.getAttribute(errNode, TRPConstants.NS_EBXML, ATTR_LOCATION));
			err.setId(Attribute.getAttribute(errNode, TRPConstants.NS_EBXML, "id"));
			// Runs after all fields are set, so an unexpected child element is rejected even when
			// the attributes were valid.
			checkMustUnderstands((Element)errNode, ACCEPTABLE_ELEMENTS);
			err.verify();
			
			return err;
		} else
			return null;
	}
	
	/**
	 *  Generate a VectorElement object from a given DOMNode.
	 *
	 *  @param ParentNode the parent node to search for the element.
	 *
	 *  @return the object representing the element or null if not found.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	public static VectorElement getAllErrorElements(Node ParentNode) throws TRPSOAPException {
		Element elem = (Element)ParentNode;
		// getElementsByTagNameNS matches descendants at any depth, not only direct children of
		// ParentNode.
		NodeList nlist = elem.getElementsByTagNameNS("http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", EBXML_NODE_NAME);
		// Returns null, not an empty vector, when nothing matches. ErrorList.setErrorElements
		// turns that null into a fault.
		if (nlist.getLength() == 0)
			return null;
		
		Vector items = new Vector();
		for (int ii = 0; ii < nlist.getLength(); ii++) {
			Node errNode = nlist.item(ii);
			ErrorElement err = new ErrorElement();
			err.setDescriptions(Description.getAllDescriptions(errNode));
			err.setCodeContext(Attribute.getAttribute(errNode, TRPConstants.NS_EBXML, ATTR_CODE_CONTEXT));
			err.setErrorCode(Attribute.getAttribute(errNode, TRPConstants.NS_EBXML, ATTR_ERROR_CODE));
			err.setSeverity(Attribute.getAttribute(errNode, TRPConstants.NS_EBXML, ATTR_SEVERITY));
			err.setLocation(Attribute.getAttribute(errNode, TRPConstants.NS_EBXML, ATTR_LOCATION));
			err.setId(Attribute.getAttribute(errNode, TRPConstants.NS_EBXML, "id"));
			// Checked per node, so one bad Error element aborts the whole list and nothing is
			// returned.
			checkMustUnderstands((Element)errNode, ACCEPTABLE_ELEMENTS);
			err.verify();
			
			items.addElement(err);			
		}
		
		if (items.size() > 0)
			return new VectorElement(EBXML_NODE_NAME, items, TRPConstants.NS_EBXML);
		else
			return null;
		 
	}
	
	/**
	 *  Assigns sequential ids ("Error-ID0", "Error-ID1", ...) to the ErrorElements
	 *  in the given VectorElement.
	 *
	 *  @param ve the VectorElement holding ErrorElement objects.
	 *
	 */
	public static void setVectorElementId(VectorElement ve) {
		if (ve == null)
			return;
		
		Enumeration errEnum = ve.elements();
		int id = 0;
		while (errEnum.hasMoreElements()) {
			ErrorElement error = (ErrorElement)errEnum.nextElement();
			// Numbering restarts at 0 on every call and replaces existing ids. Three errors become
			// Error-ID0, Error-ID1 and Error-ID2. Every item must be an ErrorElement or the cast
			// fails.
			error.setId("Error-ID" + (id++));
		}
	}
	
	/**
	 *  Return the name of this class' node.
	 *
	 *  @return the string name of class' node.
	 *
	 */
	public String getNodeName() {
		return EBXML_NODE_NAME;
	}

	/**
	 *  Method to return this object's list of Element fields.
	 *
	 *  @return a String array of fields.
	 *
	 */
	public String[] getElementClassFields() {
		return ELEMENT_FIELDS;
	}

	/**
	 *  Method to return this object's list of Attribute fields.
	 *
	 *  @return a String array of fields.
	 *
	 */
	public String[] getAttributeClassFields() {
		return ATTRIBUTE_FIELDS;
	}

	/**
	 *  Method to verify the integrity of this object.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	public void verify() throws TRPSOAPException {
		// A missing description is tolerated and only logged. A missing errorCode or severity is a
		// client fault.
		if (_descriptions == null || _descriptions.size() == 0)
			_log.warn("trp.ebxml.log.0023", EBXML_NODE_NAME, "Description");

		// Also catches instances built with the no-argument constructor, where the throwing
		// setters were never called.
		if (_errorCode == null || _errorCode.getValue().length() == 0)
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0051", EBXML_NODE_NAME, ATTR_ERROR_CODE));
		if (_severity == null || _severity.getValue().length() == 0)
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0051", EBXML_NODE_NAME, ATTR_SEVERITY));
	}

	/**
	 *  Method to return the <em>DescriptionElement</em> instances for this <em>Error</em> instance.
	 *
	 *  @return a Vector of Description objects
	 *
	 */
	public Vector getDescriptions() {
		if (_descriptions == null)
			return null;
		// Returns null when there are no descriptions, never an empty vector.
		return _descriptions.getNodeValues();
	}

	/**
	 *  Method to return the first <em>DescriptionElement</em> instances for this <em>Error</em> instance with the
	 *  matching xml:lang value.
	 *
	 *  @return a Description object instance
	 *
	 */
	public Description getDescription(String language) {
		if (_descriptions == null)
			return null;
		Enumeration enum1 = _descriptions.elements();
		while (enum1.hasMoreElements()) {
			Description desc = (Description)enum1.nextElement();
			// Returns the first match in insertion order. Later descriptions with the same
			// language are ignored.
			if (desc.isLang(language))
				return desc;
		}
			
		return null;
	}

	/**
	 *  Method sets the description elements for this <em>Error</em> instance.
	 *
	 *  @param desc the DescriptionElement instance to store.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	protected void setDescription(Description desc) throws TRPSOAPException {
		if (desc != null) {
			Vector vv = new Vector();
			vv.addElement(desc);
			setDescriptions(vv);
		}
	}

	/**
	 *  Method sets the description elements for this <em>Error</em> instance.
	 *
	 *  @param items a vector of Description objects to store.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	public void setDescriptions(Vector items) throws TRPSOAPException {
		if (items != null && items.size() > 0) {
			// Descriptions are stored in the XML namespace, unlike Error items, which use the
			// ebXML namespace.
			setDescriptions(new VectorElement("Description", items, TRPConstants.NS_XML));
		} else {
			// A null or empty vector clears the field, so _descriptions is never an empty
			// container.
			_descriptions = null;
		}
	}

	/**
	 *  Setter for property "_descriptions".
	 *
	 *  @param desc DescriptionElement object.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	public void setDescriptions(VectorElement desc) throws TRPSOAPException {
		_descriptions = desc;
	}

	/**
	 *  Method adds a description element to this <em>Error</em> instance.
	 *
	 *  @param desc the DescriptionElement object instance to add.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	public void addDescription(Description desc) throws TRPSOAPException {
		if (desc != null) {
			// The first description creates the container and later ones are appended. A null
			// description is ignored.
			if (_descriptions == null) {
				setDescription(desc);
			} else {
				_descriptions.addNodeItem(desc);
			}
		}
	}

	/**
	 *  Setter for property "_codeContext".
	 *
	 *  @param codeContext the Attribute representing the elements' attribute.
	 *
	 */
	public void setCodeContext(Attribute codeContext) {
		_codeContext = codeContext;
	}

	/**
	 *  Setter for property "_codeContext".
	 *
	 *  @param codeContext String the elements' attribute.
	 *
	 */
	public void setCodeContext(String codeContext) {
		if (codeContext != null)
			_codeContext = getEBXMLAttr(ATTR_CODE_CONTEXT, codeContext);
		else
			_codeContext = null;
	}

	/**
	 *  Method returns the attributes' Attribute type.
	 *
	 *  @return the Attribute type.
	 *
	 */
	public Attribute getCodeContext() {
		return _codeContext;
	}

	/**
	 *  Setter for property "_errorCode".
	 *
	 *  @param errCode the Attribute representing the elements' attribute.
	 *
	 */
	public void setErrorCode(Attribute errCode) throws TRPSOAPException {
		// Same rule as setErrorCode(String). The value must be non-empty but is not checked
		// against ERROR_CODES, so codes from a parsed message are kept as received.
		if (errCode != null && errCode.getValue().length() != 0)
			_errorCode = errCode;
		else
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0051", EBXML_NODE_NAME, ATTR_ERROR_CODE));
	}

	/**
	 *  Setter for property "_errorCode".
	 *
	 *  @param errCode the String representing the elements' attribute.
	 *
	 */
	public void setErrorCode(String errCode) throws TRPSOAPException {
		if (errCode != null && errCode.length() != 0)
			_errorCode = getEBXMLAttr(ATTR_ERROR_CODE, errCode);
		else
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0051", EBXML_NODE_NAME, ATTR_ERROR_CODE));
	}

	/**
	 *  Setter for property "_errorCode".
	 *
	 *  @param errCode the int representing the elements' attribute.
	 *
	 */
	public void setErrorCode(int errCode) throws TRPSOAPException, IllegalArgumentException {
		// Only indices 0 to 8 are valid. Anything else throws before the field changes.
		if (errCode < 0 || errCode >= ERROR_CODES.length)
			throw new IllegalArgumentException("Error: Invalid errorCode value: " + errCode);

		_errorCode = getEBXMLAttr(ATTR_ERROR_CODE, ERROR_CODES[errCode]);
	}

	/**
	 *  Method returns the attributes' Attribute value.
	 *
	 *  @return the Attribute object.
	 *
	 */
	public Attribute getErrorCode() {
		return _errorCode;
	}

	/**
	 *  Setter for property "_severity".
	 *
	 *  @param severity the Attribute representing the elements' attribute.
	 *
	 */
	public void setSeverity(Attribute severity) throws TRPSOAPException {
		if (severity != null && severity.getValue().length() != 0)
			_severity = severity;
		else
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0051", EBXML_NODE_NAME, ATTR_SEVERITY));
	}

	/**
	 *  Setter for property "_severity".
	 *
	 *  @param severity the String representing the elements' attribute.
	 *
	 */
	public void setSeverity(String severity) throws TRPSOAPException {
		if (severity != null && severity.length() != 0)
			_severity = getEBXMLAttr(ATTR_SEVERITY, severity);
		else
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0051", EBXML_NODE_NAME, ATTR_SEVERITY));
	}

	/**
	 *  Setter for property "_severity".
	 *
	 *  @param severity the int representing the elements' attribute.
	 *
	 */
	public void setSeverity(int severity) throws TRPSOAPException, IllegalArgumentException {
		// Only 0 (Warning) and 1 (Error) are valid.
		if (severity < 0 || severity >= SEVERITY.length)
			throw new IllegalArgumentException("Error: Invalid severity value: " + severity);

		_severity = getEBXMLAttr(ATTR_SEVERITY, SEVERITY[severity]);
	}

	/**
	 *  Method returns the attributes' Attribute value.
	 *
	 *  @return the Attribute object.
	 *
	 */
	public Attribute getSeverity() {
		return _severity;
	}

	/**
	 *  Method returns a boolean indicating if this error is only a warning.

	 *  @return true if warning only.
	 *
	 */
	public boolean isSeverityWarning() {
		// A missing severity counts as a warning, not an error.
		if (_severity == null)
			return true;
		
		// Case-sensitive comparison. A value such as "warning" makes both isSeverityWarning and
		// isSeverityError false.
		return _severity.getValue().equals(SEVERITY[SEVERITY_WARNING]);
	}

	/**
	 *  Method returns a boolean indicating if this error is severe.

	 *  @return true if error
	 *
	 */
	public boolean isSeverityError() {
		// Missing severity is not treated as an error. This matches isSeverityWarning returning
		// true for null.
		if (_severity == null)
			return false;

		return _severity.getValue().equals(SEVERITY[SEVERITY_ERROR]);
	}
	
	/**
	 *  Setter for property "_location".
	 *
	 *  @param location optional XPath expression indicated the offending portion of the message.
	 *
	 */
	public void setLocation(String location) {
		_location = getEBXMLAttr(ATTR_LOCATION, location);
	}

	/**
	 *  Setter for property "_location".
	 *
	 *  @param location optional XPath expression indicated the offending portion of the message.
	 *
	 */
	public void setLocation(Attribute location) {
		_location = location;
	}

	/**
	 *  Method returns the attributes' Attribute value.
	 *
	 *  @return the Attribute object.
	 *
	 */
	public Attribute getlocation() {
		return _location;
	}

	/**
	 *  Setter for property "_id".
	 *
	 *  @param id the Attribute representing the elements' attribute.
	 *
	 */
	public void setId(Attribute id) {
		_id = id;
	}

	/**
	 *  Setter for property "_id".
	 *
	 *  @param idValue the String representing the elements' attribute.
	 *
	 */
	public void setId(String idValue) {
		_id = getEBXMLAttr("id", idValue);
	}

	/**
	 *  Method returns the attributes' Attribute value.
	 *
	 *  @return the Attribute object.
	 *
	 */
	public Attribute getId() {
		return _id;
	}
}
