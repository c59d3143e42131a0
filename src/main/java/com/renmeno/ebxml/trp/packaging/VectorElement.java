package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

/**
 * An XML node that contains one or more subelements.  These subelements can be 
 * any type of EBXMLElement. The container node name, subelement type, and subelement
 * namespace (or null) is set by the constructor.
 * 
 */
public class VectorElement extends EBXMLElement {
	private String _nodeName;
	/**
	 * Once constructed this is never null or empty: setNodeValues rejects both, and addNodeItem
	 * only grows it.
	 */
	private Vector _nodeValues;
	private Namespace _nameSpace;

	/**
	 * Constructor
	 * @param nodeName the node name of the wrapper node
	 * @param nodeValues the vector of subnodes
	 * @param nameSpace the namespace of the subelements
	 */
	public VectorElement(String nodeName, Vector nodeValues, Namespace nameSpace)
		throws TRPSOAPException {
		setNodeName(nodeName);
		setNodeValues(nodeValues);
		setNamespace(nameSpace);
	}

	/**
	 * Get the nodeName of the VectorElement object.
	 * @return String value
	 */
	public String getNodeName() {
		return _nodeName;
	}
	private void setNodeName(String nodeName) {
		if (nodeName == null) {
			throw new NullPointerException("VectorElement: nodeName was null");
		}
		_nodeName = nodeName;
	}

	/**
	 * @return the node values as a Vector
	 */
	public Vector getNodeValues() {
		return _nodeValues;
	}
	public void setNodeValues(Vector nodeValues) {
		if (nodeValues == null || nodeValues.size() == 0) {
			// An empty Vector is rejected with the same NullPointerException as null.
			throw new NullPointerException("VectorElement: nodeValue was null");
		}
		// Kept by reference, so the caller and this element share one Vector.
		_nodeValues = nodeValues;
	}

	/**
	 * Add a item to the vector
	 *
	 * @param item EBXMLElement item to the vector
	 */
	public void addNodeItem(EBXMLElement item) throws TRPSOAPException {
		if (item == null) {
			throw new NullPointerException(_nodeName + ": addNodeItem was null");
		}
		// Items must carry the wrapper's node name. For example, a wrapper named "PartyId" accepts
		// only items whose getNodeName() is "PartyId".
		if(!item.getNodeName().equals(getNodeName())) {
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, _nodeName + 
				": addNodeItem was not same node type: '"+getNodeName()+"'");			
		}
		_nodeValues.addElement(item);
	}

	public Namespace getNamespace() {
		return _nameSpace;
	}
	private void setNamespace(Namespace nameSpace) {
		// Null is accepted.
		_nameSpace = nameSpace;
	}

	/**
	 * Verifies the structure and content for the element
	 * @throws TRPSOAPException if verification fails
	 */
	public void verify() throws TRPSOAPException {
		if (_nodeName == null) {
			throw new NullPointerException("VectorElement: nodeName was null");
		}
		// Checks only that items exist. The items themselves are checked by verifyAll.
		if (_nodeValues == null) {
			throw new NullPointerException(_nodeName + ": contains no items.");
		}
	}

	/**
	 * Verifies the structure and content of an object, and all subobjects.  The top
	 * level object must be followed by verifyAll(), verify(), or buildErrorList() in
	 * order to ensure the entire object is composed according to ebXML specifications
	 * @throws TRPSOAPException if verification fails
	 */
	public void verifyAll() throws TRPSOAPException {
		// verify runs first so the loop never sees a null Vector.
		verify();
		for (Enumeration e = _nodeValues.elements();
		e.hasMoreElements();
	) {
		EBXMLElement elem = (EBXMLElement) e.nextElement();
			elem.verifyAll();
		}
	}

	/**
	 * Fills the given ErrorList with any errors that this object contains
	 * @param errList the list to fill
	 */
	public void buildErrorList(ErrorList errList) throws TRPSOAPException {
		// Child errors are collected before the base class adds its own.
		for (Enumeration e = _nodeValues.elements();
		e.hasMoreElements();
	) {
		EBXMLElement elem = (EBXMLElement) e.nextElement();
			elem.buildErrorList(errList);
		}
		super.buildErrorList(errList);
	}

	/**
	 * @return the number of subelements, or 0 if there are none
	 */
	public int size() {
		// Only size() and elements() tolerate a null Vector.
		if (_nodeValues == null) {
			return 0;
		}
		return _nodeValues.size();
	}
	
	/**
	 * @return an enumeration of the subelements, empty if there are none
	 */
	public Enumeration elements() {
		if (_nodeValues == null) {
			return (new Vector()).elements();  // return empty
		}
		return _nodeValues.elements();
	}
	
	/**
	 * Writes the object to the given Writer in proper ebXML format
	 *
	 * @param sink writer to send formatted text to
	 * @param spaceIndent number of characters to indent
	 * @throws TRPException if serialization fails prior to sending text to the Writer
	 */
	public void writeTo(Writer sink, Integer spaceIndent)
		throws TRPException, TRPSOAPException {
		
		try {
			// The wrapper name itself is never written; only the items are, one after another.
			int size = _nodeValues.size();
			for (int ii=0; ii<size; ++ii) {
				EBXMLElement elem = (EBXMLElement)_nodeValues.elementAt(ii);
				elem.writeTo(sink, spaceIndent);
				// A separator goes between items only, so three items get two CRs and one item
				// gets none.
				if((ii+1) < size) {  // sub-elements are separated by TRPConstants.CR
					sink.write(TRPConstants.CR);
				}
			}
		} catch (TRPException ee) {
			// TRP exceptions pass through unchanged. Anything else, such as an IOException from
			// the Writer, is wrapped.
			throw ee;
		} catch (TRPSOAPException ee) {
			throw ee;
		} catch (Throwable ee) {
			throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0001",
				getClass().getName()),ee);
		}
	}

	/**
	 * Appends the object to the StringWriter in proper ebXML format
	 *
	 * @param sink StringWriter to send formatted text to
	 * @param spaceIndent number of characters to indent
	 */
	public void dump(StringWriter sink, Integer spaceIndent) {
		for (Enumeration e = _nodeValues.elements();
			e.hasMoreElements();
		) {
		EBXMLElement elem = (EBXMLElement) e.nextElement();
			// Items are dumped back to back with no separator.
			elem.dump(sink, spaceIndent);
		}
	}

	/**
	 * Adds the object to the SOAPElement using SAAJ nodes
	 * @param envelope root node to create elements from
	 * @param parent SOAPElement to add the object to
	 */
	public void toSOAPMessage(SOAPEnvelope envelope, SOAPElement parent)
		throws TRPException, TRPSOAPException, SOAPException {

			// No wrapper node is created; each item is added directly under parent.
			int size = _nodeValues.size();
			for (int ii=0; ii<size; ++ii) {
				EBXMLElement elem = (EBXMLElement)_nodeValues.elementAt(ii);
				elem.toSOAPMessage(envelope, parent);
			}
	}
}
