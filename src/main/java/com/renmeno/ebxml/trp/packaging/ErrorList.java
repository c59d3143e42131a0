package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *  ErrorList object that wraps the ebXML <tt>ErrorList</tt>.
 *
 */
public class ErrorList extends EBXMLElement {
					
	/**
	 * Local name looked up under the header namespace by getErrorList.
	 */
	public static final String EBXML_NODE_NAME = "ErrorList";

	public static final String ATTR_HIGHEST_SEVERITY = "highestSeverity";

	// the element node field on this class
	protected VectorElement _errorElements;

	// the listing of attribute fields
	protected Attribute _id;
	/**
	 * Kept only when the value is exactly "2.0". Other values raise a version-mismatch fault.
	 */
	protected Attribute _version;
	protected Attribute _mustUnderstand;
	protected Attribute _highestSeverity;

	// the listing of the element node fields on this class
	private static final String[] ELEMENT_FIELDS = {
		"_errorElements"
	};

	// the listing of the attribute fields on this class
	private static final String[] ATTRIBUTE_FIELDS = {
		"_id", "_version", "_mustUnderstand", "_highestSeverity"
	};

	// the listing of the acceptable elements
	private static final String[] ACCEPTABLE_ELEMENTS = {
		"Error"
	};

	/**
	 *  Constructor.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	public ErrorList() throws TRPSOAPException {
		// Defaults for an outgoing list. getErrorList overwrites each of them from the parsed
		// node, and those setters reject missing values.
		setMustUnderstand("1");
		setVersion("2.0");
		setId("ErrorList-ID");
	}

	/**
	 *  Method to generate an ErrorList object from a given DOMNode.
	 *
	 *  @param ParentNode the parent node to search for the element.
	 *
	 *  @return the object representing the element or null if not found.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	public static ErrorList getErrorList(Node ParentNode) throws TRPSOAPException {
		Node listNode = Utils.findNode((Element)ParentNode, "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", EBXML_NODE_NAME);
		if (listNode != null) {
			ErrorList list = new ErrorList();
			// A list with no Error descendants yields null here, and setErrorElements then throws
			// the "no Error" fault.
			VectorElement eh = ErrorElement.getAllErrorElements(listNode);
			list.setErrorElements(eh);
			// Throws a MustUnderstand fault unless the attribute is present and is "1" or "true"
			// (any case).
			list.setMustUnderstand(Attribute.getAttribute(listNode, TRPConstants.NS_SOAP_ENV, "mustUnderstand"));
			// The parsed highestSeverity is kept only until verify, which recomputes it from the
			// Error items.
			list.setHighestSeverity(Attribute.getAttribute(listNode, TRPConstants.NS_EBXML, ATTR_HIGHEST_SEVERITY));
			list.setVersion(Attribute.getAttribute(listNode, TRPConstants.NS_EBXML, "version"));
			list.setId(Attribute.getAttribute(listNode, TRPConstants.NS_EBXML, "id"));
			checkMustUnderstands((Element)listNode, ACCEPTABLE_ELEMENTS);
			list.verify();
			
			return list;
		} else
			return null;
	}

	/**
	 *  Method to return this object's node name.
	 *
	 *  @return string with the node name.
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
		// An ErrorList must hold at least one Error. After that check, highestSeverity is derived
		// from the items, not from the received attribute.
		if (_errorElements == null || _errorElements.size() == 0)
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0050", EBXML_NODE_NAME, ErrorElement.EBXML_NODE_NAME));

		setHighestSeverity();
	}

	/**
	 *  Method returns if this object contains ErrorElements.
	 *
	 *  @return true if ErrorElements are present.
	 *
	 */
	public boolean isErrorElements() {
		return (_errorElements != null && _errorElements.size() > 0);
	}

	/**
	 *  Method returns number ErrorElements in this object.
	 *
	 *  @return number ErrorElements.
	 *
	 */
	public int getNumberErrorElements() {
		if (_errorElements != null)
			return _errorElements.size();

		return 0;
	}

	/**
	 *  Method returns all the ErrorElements in this object.
	 *
	 *  @return a Vector of ErrorElement objects.
	 *
	 */
	public Vector getErrorElements() {
		if (_errorElements == null)
			return null;
		
		return _errorElements.getNodeValues();
	}

	/**
	 *  Method returns an enumeration to iterate over all the elements of this object.
	 *
	 *  @return an enumeration of the ErrorElements.
	 *
	 */
	public Enumeration elements() {
		// Never returns null. With no items it returns an empty enumeration.
		Vector errList = null;
		
		if (_errorElements == null)
			errList = new Vector();
		else
			errList = _errorElements.getNodeValues();
		
		return errList.elements();
	}

	/**
	 *  Method sets the ErrorElement elements for this <em>ErrorList</em> instance.
	 *
	 *  @param err the ErrorElement instance to store.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	protected void setErrorElement(ErrorElement err) throws TRPSOAPException {
		if (err == null)
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0050", EBXML_NODE_NAME, ErrorElement.EBXML_NODE_NAME));
	
		Vector vv = new Vector();
		vv.addElement(err);
		setErrorElements(vv);
	}

	/**
	 *  Method sets the ErrorElement elements for this <em>ErrorList</em> instance.
	 *
	 *  @param errs a vector of ErrorElement objects to store.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	public void setErrorElements(Vector errs) throws TRPSOAPException {
		// Rejects null and empty input, so an ErrorList never stores an empty container through
		// this path.
		if (errs == null || errs.size() == 0)
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0050", EBXML_NODE_NAME, ErrorElement.EBXML_NODE_NAME));

		setErrorElements(new VectorElement(ErrorElement.EBXML_NODE_NAME, errs, TRPConstants.NS_EBXML));
	}
	
	/**
	 *  Setter for property "_errorElements".
	 *
	 *  @param errs VectorElement object.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	public void setErrorElements(VectorElement errs) throws TRPSOAPException {
		if (errs == null)
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0050", EBXML_NODE_NAME, ErrorElement.EBXML_NODE_NAME));

		_errorElements = errs;
	}

	/**
	 *  Method adds an ErrorElement to this <em>ErrorList</em> instance.
	 *
	 *  @param err the ErrorElement object instance to add.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	public void addErrorElement(ErrorElement err) throws TRPSOAPException {
		if (err == null)
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0050", EBXML_NODE_NAME, ErrorElement.EBXML_NODE_NAME));
		
		// The first error creates the container and later ones are appended in order, which fixes
		// the numbering done by setErrorElementIds.
		if (_errorElements == null) {
			setErrorElement(err);
		} else {
			_errorElements.addNodeItem(err);
		}
	}

	/**
	 *  Method sets the unique id of all the ErrorElement elements for this <em>ErrorList</em> instance.
	 *
	 *
	 */
	public void setErrorElementIds() {
		// Ids are assigned only when this is called. Errors added later get no id until it is
		// called again, and then all are renumbered from 0.
		if (_errorElements == null)
			return;
		
		ErrorElement.setVectorElementId(_errorElements);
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

	/**
	 *  Protected method for property "_version".
	 *
	 *  @param version the Attribute representing the elements' attribute value.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	protected void setVersion(Attribute version) throws TRPSOAPException {
		if (version != null && version.getValue().equals("2.0"))
			_version = version;
		else
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_VERSION_MISMATCH, TRPResources.formatString("trp.ebxml.ex.0052", EBXML_NODE_NAME, "version", "2.0"));
	}

	/**
	 *  Protected method for property "_version".
	 *
	 *  @param versionValue the String representing the elements' attribute value.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	protected void setVersion(String versionValue) throws TRPSOAPException {
		if (versionValue != null && versionValue.equals("2.0"))
			_version = getEBXMLAttr("version", versionValue);
		else
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_VERSION_MISMATCH, TRPResources.formatString("trp.ebxml.ex.0052", EBXML_NODE_NAME, "version", "2.0"));
	}

	/**
	 *  Method returns the attributes' Attribute value.
	 *
	 *  @return the Attribute object.
	 *
	 */
	public Attribute getVersion() {
		return _version;
	}

	/**
	 *  Protected method for property "_mustUnderstand".
	 *
	 *  @param mustUnderstand the Attribute representing the elements' attribute value.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	protected void setMustUnderstand(Attribute mustUnderstand) throws TRPSOAPException {
		// "1" must match exactly, while "true" is accepted in any case. "0" and "false" raise a
		// MustUnderstand fault.
		if ((mustUnderstand != null) &&
			(mustUnderstand.getValue().equals("1") ||
			 mustUnderstand.getValue().equalsIgnoreCase("true")))
			_mustUnderstand = mustUnderstand;
		else
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_MUST_UNDERSTAND, TRPResources.formatString("trp.ebxml.ex.0052", EBXML_NODE_NAME, "mustUnderstand", "1"));
	}

	/**
	 *  Protected method for property "_mustUnderstand".
	 *
	 *  @param mustUnderstandValue the String representing the elements' attribute value.
	 *
	 *  @exception TRPSOAPException object denoting the error.
	 *
	 */
	protected void setMustUnderstand(String mustUnderstandValue) throws TRPSOAPException {
		if (mustUnderstandValue != null &&
			(mustUnderstandValue.equals("1") ||
			 mustUnderstandValue.equalsIgnoreCase("true")))
			_mustUnderstand = Attribute.getAttribute("mustUnderstand", mustUnderstandValue, TRPConstants.NS_SOAP_ENV);
		else
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_MUST_UNDERSTAND, TRPResources.formatString("trp.ebxml.ex.0052", EBXML_NODE_NAME, "mustUnderstand", "1"));
	}

	/**
	 *  Method returns the attributes' Attribute value.
	 *
	 *  @return the Attribute object.
	 *
	 */
	public Attribute getMustUnderstand() {
		return _mustUnderstand;
	}

	/**
	 *  Protected method for property "_highestSeverity".
	 *
	 *  @param highestSeverity the Attribute representing the elements' attribute.
	 *
	 */
	protected void setHighestSeverity(Attribute highestSeverity) {
		_highestSeverity = highestSeverity;
	}

	/**
	 *  Protected method for property "_highestSeverity".
	 *
	 *  @param highestSeverity the String representing the elements' attribute.
	 *
	 */
	protected void setHighestSeverity(String highestSeverity) {
		_highestSeverity = getEBXMLAttr(ATTR_HIGHEST_SEVERITY, highestSeverity);
	}

	/**
	 *  Method returns the attributes' Attribute value.
	 *
	 *  @return the Attribute object.
	 *
	 */
	public Attribute getHighestSeverity() {
		return _highestSeverity;
	}

	/**
	 *  Method returns a boolean indicating if this is only a warning.

	 *  @return true if warning only.
	 *
	 */
	public boolean isHighestSeverityWarning() {
		// A missing value counts as a warning, mirroring ErrorElement.isSeverityWarning.
		if (_highestSeverity == null)
			return true;
		
		return _highestSeverity.getValue().equals(ErrorElement.SEVERITY[ErrorElement.SEVERITY_WARNING]);
	}

	/**
	 *  Method returns a boolean indicating if this is severe.

	 *  @return true if error
	 *
	 */
	public boolean isHighestSeverityError() {
		if (_highestSeverity == null)
			return false;

		return _highestSeverity.getValue().equals(ErrorElement.SEVERITY[ErrorElement.SEVERITY_ERROR]);
	}
	
	/**
	 *  Method sets the attribute on this object <em>Highest Severity</em> based on
	 *  the ErrorElements in this object.
	 *
	 */
	public void setHighestSeverity() {
		// With no items, any existing highestSeverity is left unchanged.
		if (_errorElements == null || _errorElements.size() == 0)
			return;
		
		Vector vv = getErrorElements();
		Enumeration errEnum = vv.elements();
		// Starts at Warning and switches to Error at the first item whose severity is exactly
		// "Error". Items [Warning, Error, Warning] give "Error". Items with missing or
		// unrecognised severity count as Warning.
		String highest = ErrorElement.SEVERITY[ErrorElement.SEVERITY_WARNING];
		while (errEnum.hasMoreElements()) {
			ErrorElement err = (ErrorElement)errEnum.nextElement();
			if (err.isSeverityError()) {
				highest = ErrorElement.SEVERITY[ErrorElement.SEVERITY_ERROR];
				break;
			}				
		}

		setHighestSeverity(highest);
	}
}
