package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Flag indicating whether duplicate messages should be eliminated or not.
 * The actual semantics invoked by this flag on receipt of duplicate messages
 * are specific to a reliable messaging protocol. If omitted, a default of false
 * is assumed.
 */
public class DuplicateElimination extends EBXMLElement {
	
	/**
	 * Element name as it appears in the DOM representation.
	 */
	public static final String EBXML_NODE_NAME = "DuplicateElimination";

	/**
	 * This is a presence-only flag. A new instance is returned when the element exists, otherwise
	 * null. The element's content and attributes are never read.
	 */
	public static DuplicateElimination getDuplicateElimination(Node ParentNode)  throws TRPSOAPException {
	  	Node deNode = 
	  			Utils.findNode(
	  					(Element)ParentNode, 
	  					"http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", 
	  					EBXML_NODE_NAME
	  	   	);
		if(deNode != null) {
			DuplicateElimination dupElim = new DuplicateElimination();
			dupElim.verify();
			return dupElim;
		}
		
		return null;
	}

	public String getNodeName() {
		return EBXML_NODE_NAME;
	}

	/**
	 * There is nothing to check because the element carries no value or attributes.
	 */
	public void verify()  throws TRPSOAPException {
	}
}
