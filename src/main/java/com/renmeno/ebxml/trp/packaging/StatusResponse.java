/*
 * Models the ebXML StatusResponse header element, which reports the status of an earlier message
 * identified by its id. An instance is built in one of two ways. The public constructors choose
 * Received or NotRecognized depending on whether a receive time is given. getStatusResponse
 * instead reads the RefToMessageId and Timestamp children and the version, id and messageStatus
 * attributes from a DOM node. buildErrorList then checks the version and the reference, removes a
 * timestamp that goes with any status other than Received, and passes on to the superclass.
 */
package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StatusResponse extends EBXMLElement
{
	private static Logger _log = Logger.getTrpLogger(StatusResponse.class);

	// Constants defined
	public	static final String	EBXML_NODE_NAME	 = "StatusResponse";
	public  static final String ATTR_MESSAGE_STATUS = "messageStatus";

	// Enumerated values for messageStatus attribute.
	public	static final String	ATTR_UN_AUTHORIZED_VALUE = "UnAuthorized";
	public	static final String	ATTR_NOT_RECOGNIZED_VALUE = "NotRecognized";
	public	static final String	ATTR_RECEIVED_VALUE = "Received";
	public	static final String	ATTR_PROCESSED_VALUE = "Processed";
	public	static final String	ATTR_FORWARDED_VALUE = "Forwarded";

	// SimpleElement fields.
	protected SimpleElement		_refToMessageId;

	// Timestamp fields.
	protected Timestamp			_timestamp;

	// Attribute fields.
	protected Attribute			_id;
	protected Attribute			_version;
	protected Attribute			_messageStatus;

	// Contains the names of the element type member fields.
	private static final String []	ELEMENT_FIELDS	= {"_refToMessageId", "_timestamp"};

	// Contains ths name of the attribute type member fields.
	private static final String []  ATTRIBUTE_FIELDS	
							= {"_id", "_version", "_messageStatus"};

	//Contains legal must understand elements.
	private static final String []	ACCEPTABLE_ELEMENTS	
							= {"RefToMessageId", "Timestamp"};

	/**
	 * Common start for every constructor: it sets version 2.0 and a fixed id, so a built response
	 * has both attributes before the caller fills in the rest.
	 */
	private StatusResponse() throws TRPSOAPException{
		super();
		setVersion("2.0");
        setId("StatusResponse-ID");
	}

	/**
	 * Builds a status response; without a received time the message is reported as not recognized.
	 */
	public StatusResponse(String origMsgId, Date receivedTime)
		throws TRPSOAPException
	{
		this();
		setRefToMessageId(origMsgId);
		if (receivedTime != null) {
			setTimestamp(receivedTime);
			setMessageStatus(ATTR_RECEIVED_VALUE);
		} else {
			setMessageStatus(ATTR_NOT_RECOGNIZED_VALUE);
		}
	}

	/**
	 * Builds a status response; without a received time the message is reported as not recognized.
	 */
	public StatusResponse(String origMsgId, String receivedTime)
		throws TRPSOAPException
	{
		this();
		setRefToMessageId(origMsgId);
		if (receivedTime != null) {
			// A non-null but empty string still takes this branch, and the Timestamp constructor
			// then throws TRPSOAPException, so an empty time fails instead of producing
			// NotRecognized.
			setTimestamp(new Timestamp(receivedTime));
			setMessageStatus(ATTR_RECEIVED_VALUE);
		} else {
			setMessageStatus(ATTR_NOT_RECOGNIZED_VALUE);
		}
	}

	public static StatusResponse
		getStatusResponse(Node parentNode)
		throws TRPSOAPException
	{
		Node	reqNode	= Utils.findNode((Element)parentNode, "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", EBXML_NODE_NAME);
		
		if (reqNode != null)
		{
			// The version and id defaults set by the private constructor are replaced by the
			// attribute setters below with whatever was read from the node.
			StatusResponse	req	= new StatusResponse();

			req.setRefToMessageId(SimpleElement.getSimpleElement(reqNode, TRPConstants.NS_EBXML, "RefToMessageId", true));
			req.setTimestamp(Timestamp.getTimestamp(reqNode));
			req.setVersion(Attribute.getAttribute(reqNode, TRPConstants.NS_EBXML, "version"));
			req.setId(Attribute.getAttribute(reqNode, TRPConstants.NS_EBXML, "id"));
			req.setMessageStatus(Attribute.getAttribute(reqNode, TRPConstants.NS_EBXML, ATTR_MESSAGE_STATUS));

			// Runs only after every field has been read; RefToMessageId and Timestamp are the only
			// children passed as acceptable.
			checkMustUnderstands((Element)reqNode, ACCEPTABLE_ELEMENTS);

			req.verify();

			return req;
		}
		// When the node has no StatusResponse child, the method returns null instead of throwing.
		return	null;
	}	 
	public String getNodeName()
	{
		return EBXML_NODE_NAME;
	}

	public String[] getElementClassFields()
	{
		return ELEMENT_FIELDS;
	}

	public String[] getAttributeClassFields()
	{
		return ATTRIBUTE_FIELDS;
	}

	public void verify() throws TRPSOAPException
	{

	}

	public void buildErrorList(ErrorList errList) throws TRPSOAPException
	{
		// A missing version attribute and any version other than exactly 2.0 both add the same
		// error, with codes 1 and 1.
		if (_version == null || !_version.getValue().equals("2.0"))
		{
			errList.addErrorElement(new ErrorElement(TRPResources.formatString("trp.ebxml.ex.0052", "StatusResponse", "version", "2.0"),
													 TRPResources.getXmlLang(),
													 1,
													 1));
		}

		if (_refToMessageId == null)
		{
			errList.addErrorElement(new ErrorElement(TRPResources.formatString("trp.ebxml.ex.0050", "StatusResponse", "RefToMessageId"),
													 TRPResources.getXmlLang(),
													 1,
													 2));
		}

		// A timestamp is only kept when the message status is Received.
		if (_messageStatus != null && _timestamp != null)
		{
			// Example: a response parsed with messageStatus Processed and a Timestamp child logs
			// an error and loses its timestamp, so getTimestamp returns null afterwards; running
			// the checks therefore changes the object.
			if (!_messageStatus.getValue().equals(ATTR_RECEIVED_VALUE))
			{
				_log.error("trp.ebxml.log.0024", EBXML_NODE_NAME, _messageStatus, Timestamp.EBXML_NODE_NAME);
				_timestamp = null;
			}
		}
		// The superclass checks run last, so this class's errors are added to the list before the
		// superclass's errors.
		super.buildErrorList(errList);
	}

	public String getRefToMessageId()
	{
		return (_refToMessageId != null) ? _refToMessageId.getNodeValue() : null;
	}

	/**
	 * Null clears the element. Otherwise an existing element is updated in place and a new one is
	 * created only on first use, so anything already holding the element sees the new value.
	 */
	public void setRefToMessageId(String refToMessageId) throws TRPSOAPException
	{
		if (refToMessageId == null)
		{
			_refToMessageId = null;
		}
		else if (_refToMessageId == null)
		{
			_refToMessageId = new SimpleElement("RefToMessageId", refToMessageId, TRPConstants.NS_EBXML, true);
		}
		else
		{
			_refToMessageId.setNodeValue(refToMessageId);
		}
	}

	protected void setRefToMessageId(SimpleElement refToMessageId) throws TRPSOAPException
	{
		_refToMessageId = refToMessageId;
	}

	public void setTimestamp(Timestamp timestamp)
	{
		_timestamp = timestamp;
	}

	public void setTimestamp(Date timestamp) throws TRPSOAPException
	{
		if (timestamp == null)
		{
			_timestamp = null;
		}
		else
		{
			_timestamp = new Timestamp(timestamp);
		}
	}

	public Timestamp getTimestamp()
	{
		return _timestamp;
	}

	public void setId(Attribute id)
	{
		_id = id;
	}

	public void setId(String idValue)
	{
		_id = getEBXMLAttr("id", idValue);
	}

	public Attribute getId()
	{
		return _id;
	}

	protected void setVersion(Attribute version) throws TRPSOAPException
	{
		_version = version;
	}

	protected void setVersion(String versionValue) throws TRPSOAPException
	{
		// Null or empty leaves no version at all, which buildErrorList later reports as an error.
		if (versionValue != null && versionValue.length() > 0)
		{
			_version = getEBXMLAttr("version", versionValue);
		}
		else
		{
			_version = null;
		}
	}

	public Attribute getVersion()
	{
		return _version;
	}

	public void setMessageStatus(Attribute status)
	{
		_messageStatus = status;
	}

	public void setMessageStatus(String statusValue)
	{
		// This method does not compare the value against the enumerated status constants above
		// before storing it.
		_messageStatus = getEBXMLAttr(ATTR_MESSAGE_STATUS, statusValue);
	}

	public Attribute getMessageStatus()
	{
		return _messageStatus;
	}

	public String getMessageStatusValue()
	{
		  // Returns null when no status attribute is set; otherwise returns the attribute's text.
		  return (_messageStatus == null ? null : _messageStatus.getValue());
	}
}
