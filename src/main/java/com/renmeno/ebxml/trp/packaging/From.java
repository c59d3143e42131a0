package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A class which represents a &lt;From&gt; entry for message headers.
 *
 */
public class From extends EBXMLElement {
	private static Logger _log = Logger.getTrpLogger(From.class);
	
	public static final String EBXML_NODE_NAME = "From";

	protected VectorElement _partyIds;
	protected SimpleElement _role;

	private static final String ELEMENT_FIELDS[] = { "_partyIds", "_role" };

	/**
	 * Construct an empty object.
	 * You must call setXXX() methods for all required fields before
	 * marshalling.
	 */
	public From() {
	}

	/**
	 * Construct an empty object, initialize with specified values
	 * You must call addPartyId() methods for all additional optional partyId
	 * before marshalling.
	 */
	public From(PartyId partyId, String role) throws TRPSOAPException {
		setPartyId(partyId);
		setRole(role);
	}

	/**
	 * Construct an empty object, initialize with specified values
	 * You must call addPartyId() methods for all additional optional partyId
	 * before marshalling.
	 */
	public From(Vector partyIds, String role) throws TRPSOAPException {
		setPartyIds(partyIds);
		setRole(role);
	}

	/**
	 * Construct an empty object, initialize with specified values
	 * You must call addPartyId() methods for all additional optional partyId
	 * before marshalling.
	 */
	protected From(VectorElement partyIds, String role) throws TRPSOAPException {
		setPartyIds(partyIds);
		setRole(role);
	}

	/**
	 * Create a From entry from a dom tree
	 * @param ParentNode dom MessageHeader Element
	 * @return a fully filled out From
	 */

	public static From getFrom(Node ParentNode) throws TRPSOAPException {

		// Returns null when the parent has no From child, so callers must treat null as "no From
		// header" rather than as an error.
		Node FromNode = Utils.findNode((Element) ParentNode,
				"http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", From.EBXML_NODE_NAME);
		if (FromNode != null) {
			From theFrom = new From();
			// If no PartyId children are found, the Vector overload throws the same client fault
			// that verify() would, so parsing stops here.
			theFrom.setPartyIds(PartyId.getAllPartyIds(FromNode));
			// Role is optional. The SimpleElement overload stores whatever is found, including
			// null.
			theFrom.setRole(SimpleElement.getSimpleElement(FromNode, TRPConstants.NS_EBXML, "Role"));
			theFrom.verify();
			return theFrom;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.renmeno.ebxml.trp.packaging.EBXMLElement#getNodeName()
	 */
	public String getNodeName() {
		return EBXML_NODE_NAME;
	}

	/* (non-Javadoc)
	 * @see com.renmeno.ebxml.trp.packaging.EBXMLElement#getElementClassFields()
	 */
	public String[] getElementClassFields() {
		return ELEMENT_FIELDS;
	}

	/* (non-Javadoc)
	 * @see com.renmeno.ebxml.trp.packaging.EBXMLElement#verify()
	 */
	public void verify() throws TRPSOAPException {
		// At least one PartyId is required. Role is never checked.
		if (_partyIds == null || _partyIds.size() ==0) {
			throw new TRPSOAPException(
					TRPConstants.FAULT_CODE_CLIENT,
					TRPResources.formatString("trp.ebxml.ex.0050", "From", "PartyId"));
		}
	}

	/**
	 * Fills the given ErrorList with any errors that this object contains
	 * @param errList the list to fill
	 */
	public void buildErrorList(ErrorList errList) throws TRPSOAPException {
		PartyId.buildPartyIdsErrorList(_partyIds, errList);
		super.buildErrorList(errList);
	}

	/**
	 * Retrieve First PartyId from the From
	 * @return PartyId a PartyId object
	 */
	public PartyId getFirstPartyId() {
		Vector ids = getPartyIds();
		if (ids != null && ids.size() > 0)
			return (PartyId) ids.firstElement();
		else
			return null;
	}

	/**
	 * Get the PartyIds of the From
	 * @return Vector of PartyId objects
	 */
	public Vector getPartyIds() {
		if (_partyIds == null) {
			return null;
		}
		// This is the live Vector held by the VectorElement, not a copy, so changes to it change
		// this From.
		return _partyIds.getNodeValues();
	}

	/**
	 * Set the PartyId of the From.
	 * 
	 * @param id	The partyId.
	 * @exception TRPSOAPException is thrown when an error occurs.
	 */
	protected void setPartyId(PartyId id) throws TRPSOAPException {
		if (id == null) {
			throw new TRPSOAPException(
				TRPConstants.FAULT_CODE_CLIENT,
				TRPResources.formatString("trp.ebxml.ex.0050", "From", "PartyId"));
		}
		// A fresh one-element Vector replaces all existing ids rather than appending to them.
		Vector vv = new Vector();
		vv.addElement(id);
		setPartyIds(vv);
	}

	/**
	 * Set the PartyId, overwriting the existing ids
	 *
	 * @param ids Vector of PartyId objects
	 */
	public void setPartyIds(Vector ids) throws TRPSOAPException {
		if (ids == null || ids.size() == 0) {
			throw new TRPSOAPException(
				TRPConstants.FAULT_CODE_CLIENT,
				TRPResources.formatString("trp.ebxml.ex.0050", "From", "PartyId"));
		}
		// The wrapper is named "PartyId" so that addNodeItem later accepts only items whose node
		// name is also "PartyId". The caller's Vector is kept by reference.
		setPartyIds(new VectorElement("PartyId", ids, TRPConstants.NS_EBXML));
	}

	/**
	 * Set the PartyId, overwriting the existing partyIds
	 *
	 * @param ids Vector of PartyId objects
	 */
	public void setPartyIds(VectorElement ids) throws TRPSOAPException {
		if (ids == null) {
			throw new TRPSOAPException(
				TRPConstants.FAULT_CODE_CLIENT,
				TRPResources.formatString("trp.ebxml.ex.0050", "From", "PartyId"));
		}
		_partyIds = ids;
	}

	/**
	 * Add a PartyId, appending to the existing ids
	 *
	 * @param id A PartyId object
	 */
	public void addPartyId(PartyId id) throws TRPSOAPException {
		if (id == null) {
			throw new TRPSOAPException(
				TRPConstants.FAULT_CODE_CLIENT,
				TRPResources.formatString("trp.ebxml.ex.0050", "From", "PartyId"));
		}
		// The first id creates the container. Later ids are appended and must pass VectorElement's
		// node-name check.
		if (_partyIds == null) {
			setPartyId(id);
		} else {
			_partyIds.addNodeItem(id);
		}
	}

	/**
	 * Set the Role, overwriting the existing role
	 *
	 * @param role String
	 */
	public void setRole(String role) throws TRPSOAPException {
		// Null clears the Role. Otherwise an existing element is updated in place instead of being
		// replaced.
		if (role == null) {
			_role = null;
		} else if (_role == null) {
			_role = new SimpleElement("Role", role);
		} else {
			_role.setNodeValue(role);
		}
	}

	/**
	 * Set the Role, overwriting the existing role
	 *
	 * @param role a Role object
	 */
	protected void setRole(SimpleElement role) throws TRPSOAPException {
		// Stored as given, null included.
		_role = role;
	}

	/**
	 * Get the Role
	 *
	 * @return The String value of the Role, or null if not set
	 */
	public String getRole() {
		if (_role != null)
			return _role.getNodeValue();
		return null;
	}

}
