/*
 * Parses one tp:PartyInfo element of a CPA into lookup tables that the rest of the cpa package
 * reads. The constructor records the party ids, then calls the set* methods in turn; each selects
 * one kind of child element and fills one Hashtable, keyed by that element's id attribute.
 * Certificates, security details, delivery channels, transports, document exchanges, collaboration
 * roles and MSH action overrides each get their own table. TransportObject, DocExchangeObject and
 * CollaborationRoleObject instances receive a reference back to this object, so they can later
 * resolve certificate and security ids against certificates and securityDetails. After
 * construction the getters only read these tables.
 */
package com.renmeno.ebxml.cpa;

import com.renmeno.ebxml.logging.Logger;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

class PartyInfoObject implements Serializable, CpaXPathConstants {

	/**
	 * Built through classForName while partyInfoObjectClass is still null at class load; the
	 * assignment inside the conditional caches the Class object in that field.
	 */
	private static Logger _log = Logger.getCpaLogger(PartyInfoObject.partyInfoObjectClass == null
		? (PartyInfoObject.partyInfoObjectClass = classForName("com.renmeno.ebxml.cpa.PartyInfoObject"))
		: PartyInfoObject.partyInfoObjectClass);

	/**
	 * Channel id used for MSH messages when no override matches the action; null when the
	 * PartyInfo has no defaultMshChannelId attribute.
	 */
	String defaultMshChannel = null;
	String defaultServiceType = SERVICETYPE_ANYURI;
	/**
	 * Text and type of the first tp:PartyId in document order, kept apart because Hashtable
	 * iteration does not follow insertion order.
	 */
	String firstPartyId = null;
	String firstPartyIdType = null;
	/**
	 * Maps party id text to its type; a repeated id keeps the type of its last occurrence.
	 */
	Hashtable partyIds = new Hashtable();
	/**
	 * Maps certId to the key value string built by setCertificate.
	 */
	Hashtable certificates = new Hashtable();
	/**
	 * Maps securityId to a String[] of anchor certIds.
	 */
	Hashtable securityDetails = new Hashtable();
	Hashtable deliveryChannels = new Hashtable();
	Hashtable transports = new Hashtable();
	Hashtable docExchanges = new Hashtable();
	/**
	 * Maps an override action name to its channelId, consulted by getDefaultChannel.
	 */
	Hashtable mshActions = new Hashtable();
	/**
	 * Keyed by getKey(roleURI, serviceURI).
	 */
	Hashtable collaborationRoles = new Hashtable();
	Hashtable roleMappings = new Hashtable();
	CollaborationProtocolAgreement _cpa = null;
	private static final String MSH_SERVICEURI = "urn:oasis:names:tc:ebxml-msg:service";
	private static final String SERVICETYPE_ANYURI = "anyURI";
	/**
	 * Separates the key name from the management data when a certificate has both;
	 * TransportObject.getSSLProperties splits on it.
	 */
	public static final String SSL_DELIMITER = "##TMAX##";

	/**
	 * Party ids are read first so that firstPartyId is set before the trace output, which uses it
	 * to label every table. CpaException can only come from setCollaborationRole, the one step
	 * declared to throw it.
	 */
	PartyInfoObject(CollaborationProtocolAgreement parent, Element pInfo)
		throws CpaException {
		if (_log.isTrace()) {
			_log.trace("cpa.enter.PartyInfoObject");
		}

		this._cpa = parent;
		this.defaultMshChannel = pInfo.attributeValue("defaultMshChannelId");
		List pIds = pInfo.selectNodes("./tp:PartyId");
		int i = 1;
		for (Iterator iter = pIds.iterator(); iter.hasNext();) {
			Element pId = (Element) iter.next();
			String partyId = pId.getText();
			String partyIdType = pId.attributeValue("type");
			// A PartyId without a type attribute is stored as "uri".
			if (partyIdType == null) {
				partyIdType = "uri";
			}
			// The post-increment makes this true only on the first iteration, so later ids never
			// replace the first.
			if (i++ == 1) {
				this.firstPartyId = partyId;
				this.firstPartyIdType = partyIdType;
			}
			this.partyIds.put(partyId, partyIdType);
		}

		setCollaborationRole(pInfo);
		setCertificate(pInfo);
		setSecurityDetails(pInfo);
		setDeliveryChannel(pInfo);
		setTransport(pInfo);
		setDocExchange(pInfo);
		setOverrideMshActionBinding(pInfo);

		if (_log.isTrace()) {
			_log.trace(
				"cpa.PartyInfoObject.objectTable",
				"defaultMshChannel",
				this.firstPartyId,
				this.defaultMshChannel);
			_log.trace(
				"cpa.PartyInfoObject.objectTable",
				"partyIds",
				this.firstPartyId,
				this.partyIds);
			_log.trace(
				"cpa.PartyInfoObject.objectTable",
				"certificates",
				this.firstPartyId,
				this.certificates);
			_log.trace(
				"cpa.PartyInfoObject.objectTable",
				"securityDetails",
				this.firstPartyId,
				this.securityDetails);
			_log.trace(
				"cpa.PartyInfoObject.objectTable",
				"mshActions",
				this.firstPartyId,
				this.mshActions);
			_log.trace(
				"cpa.PartyInfoObject.objectTable",
				"deliveryChannels",
				this.firstPartyId,
				this.deliveryChannels);
			_log.trace(
				"cpa.PartyInfoObject.objectTable",
				"transports",
				this.firstPartyId,
				this.transports);
			_log.trace(
				"cpa.PartyInfoObject.objectTable",
				"docExchanges",
				this.firstPartyId,
				this.docExchanges);
			_log.trace(
				"cpa.PartyInfoObject.objectTable",
				"collaborationRoles",
				this.firstPartyId,
				this.collaborationRoles);
		}
	}

	/**
	 * Builds one CollaborationRoleObject per tp:CollaborationRole. Each one must have a tp:Role
	 * child and a tp:ServiceBinding with a tp:Service child, because the code dereferences them
	 * without a null check.
	 */
	private void setCollaborationRole(Element pInfo) throws CpaException {
		List cRoleList = pInfo.selectNodes("./tp:CollaborationRole");
		int i = 1;
		for (Iterator iter = cRoleList.iterator(); iter.hasNext();) {
			Element cRole = (Element) iter.next();
			String roleId = cRole.attributeValue("id");

			Element role = (Element) cRole.selectSingleNode("./tp:Role");
			String roleName = role.attributeValue("name");
			String roleURI = role.attributeValue("href");
			String roleType = role.attributeValue("type");

			CollaborationRoleObject crObj =
				new CollaborationRoleObject(this, roleId, roleName, roleURI, roleType);

			Element serviceBinding =
				(Element) cRole.selectSingleNode("./tp:ServiceBinding");
			Element service = (Element) serviceBinding.selectSingleNode("./tp:Service");
			String serviceURI = service.getText();
			String serviceType = service.attributeValue("type");
			// Service type defaults to anyURI, the same value defaultServiceType starts with.
			if (serviceType == null) {
				serviceType = SERVICETYPE_ANYURI;
			}
			crObj.setServiceInfo(serviceURI, serviceType);

			crObj.setServiceBindingInfo(serviceBinding);

			// i counts roles from 1 and only labels the trace lines.
			if (_log.isTrace()) {
				_log.trace(
					"cpa.CollaborationRoleObject.objectTable",
					crObj.roleURI,
					String.valueOf(i),
					"asyncSends",
					crObj.asyncSends.toString());
				_log.trace(
					"cpa.CollaborationRoleObject.objectTable",
					crObj.roleURI,
					String.valueOf(i),
					"asyncReceives",
					crObj.asyncReceives.toString());
				_log.trace(
					"cpa.CollaborationRoleObject.objectTable",
					crObj.roleURI,
					String.valueOf(i),
					"syncSends",
					crObj.syncSends.toString());
				_log.trace(
					"cpa.CollaborationRoleObject.objectTable",
					crObj.roleURI,
					String.valueOf(i),
					"syncReceives",
					crObj.syncReceives.toString());
				_log.trace(
					"cpa.CollaborationRoleObject.objectTable",
					crObj.roleURI,
					String.valueOf(i),
					"syncMappings",
					crObj.syncMappings.toString());
				_log.trace(
					"cpa.CollaborationRoleObject.objectTable",
					crObj.roleURI,
					String.valueOf(i),
					"actionBindings",
					crObj.actionBindings.toString());
				_log.trace(
					"cpa.CollaborationRoleObject.objectTable",
					crObj.roleURI,
					String.valueOf(i),
					"bindingIds",
					crObj.bindingIds.toString());
				_log.trace(
					"cpa.CollaborationRoleObject.objectTable",
					crObj.roleURI,
					String.valueOf(i),
					"roleMappings",
					roleMappings.toString());
			}

			// Two roles with the same href and service text share a key, so the later one replaces
			// the earlier.
			this.collaborationRoles.put(getKey(roleURI, serviceURI), crObj);
			i++;
		}
	}

	/**
	 * Joins the two parts with an underscore, e.g. "roleA" and "svcB" give "roleA_svcB"; a null
	 * part is appended as the text null.
	 */
	public String getKey(String first, String second) {
		return new StringBuffer().append(first).append("_").append(second).toString();
	}

	/**
	 * Stores one value for each tp:Certificate that has a ds:KeyName or ds:MgmtData under
	 * ds:KeyInfo; certificates with neither are left out of the table.
	 */
	private void setCertificate(Element pInfo) {
		String certValue = null;
		List certificateList = pInfo.selectNodes("./tp:Certificate"); // <certificate>
		for (Iterator iter = certificateList.iterator(); iter.hasNext();) {
			Element certificate = (Element) iter.next();
			String certId = certificate.attributeValue("certId");
			List dsKeyList =
				certificate.selectNodes("./ds:KeyInfo/ds:KeyName|./ds:KeyInfo/ds:MgmtData"); // <keyName>, <mgmtData>
			String dsKeyName = null;
			String dsMgmtData = null;
			// Reset for each certificate, so a value from the previous iteration is never stored
			// under this certId.
			certValue = null;
			for (Iterator iter1 = dsKeyList.iterator(); iter1.hasNext();) {
				Element dsKey = (Element) iter1.next();
				// Matching uses the qualified name, so these elements must use the ds prefix; if
				// several of one kind appear, the last text wins.
				if (dsKey.getQualifiedName().equals("ds:KeyName")) {
					dsKeyName = dsKey.getText();
				} else if (dsKey.getQualifiedName().equals("ds:MgmtData")) {
					dsMgmtData = dsKey.getText();
				}
			}

			// With KeyName "k" and MgmtData "m" the stored value is "k", SSL_DELIMITER and "m"
			// concatenated; with only one of them, that text alone.
			if (dsMgmtData != null && dsKeyName != null) {
				certValue =
					new StringBuffer().append(dsKeyName).append(SSL_DELIMITER).append(
						dsMgmtData).toString();
			} else if (dsKeyName != null) {
				certValue = dsKeyName;
			} else if (dsMgmtData != null) {
				certValue = dsMgmtData;
			}

			if (certValue != null) {
				this.certificates.put(certId, certValue);
			}
		}
	}

	/**
	 * Maps each tp:SecurityDetails securityId to the certIds of its trust anchors in document
	 * order. An element with no anchors gets an empty array, and an anchor without a certId
	 * attribute leaves a null entry.
	 */
	private void setSecurityDetails(Element pInfo) {
		List secDetails = pInfo.selectNodes("./tp:SecurityDetails"); // <securityDetails>
		for (Iterator iter = secDetails.iterator(); iter.hasNext();) {
			Element secDetail = (Element) iter.next();
			String securityId = secDetail.attributeValue("securityId");

			List anchorCerts = secDetail.selectNodes("./tp:TrustAnchors/tp:AnchorCertificateRef"); // <trustAnchors>  <anchorCertificateRef>
			if (anchorCerts != null) {
				String[] anchors = new String[anchorCerts.size()];
				int i = 0;
				for (Iterator aIter = anchorCerts.iterator(); aIter.hasNext();) {
					Element anchor = (Element) aIter.next();
					anchors[i] = anchor.attributeValue("certId");
					i++;
				}

				this.securityDetails.put(securityId, anchors);
			}
		}
	}

	/**
	 * Builds one DeliveryChannelObject per tp:DeliveryChannel, keyed by channelId; the transport
	 * and doc-exchange ids are kept as strings and are not resolved here.
	 */
	private void setDeliveryChannel(Element pInfo) {
		List channels = pInfo.selectNodes("./tp:DeliveryChannel"); // <deliveryChannel>
		for (Iterator iter = channels.iterator(); iter.hasNext();) {
			Element channel = (Element) iter.next();
			String channelId = channel.attributeValue("channelId");
			String transportId = channel.attributeValue("transportId");
			String docExchangeId = channel.attributeValue("docExchangeId");

			DeliveryChannelObject dcObj =
				new DeliveryChannelObject(channelId, transportId, docExchangeId);
			Element msgChars =
				(Element) channel.selectSingleNode("./tp:MessagingCharacteristics"); // <messagingCharacteristics>
			dcObj.setMessagingCharacteristics(msgChars);

			this.deliveryChannels.put(channelId, dcObj);
		}
	}

	/**
	 * Creates one TransportObject per tp:Transport and passes its sender and receiver children,
	 * when present, to setTransportInfo with true and false respectively.
	 */
	private void setTransport(Element pInfo) {
		List transportList = pInfo.selectNodes("./tp:Transport"); // <transport>
		for (Iterator iter = transportList.iterator(); iter.hasNext();) {
			Element transport = (Element) iter.next();
			String transportId = transport.attributeValue("transportId");

			TransportObject transObj = new TransportObject(this, transportId);

			Element transportSender =
				(Element) transport.selectSingleNode("./tp:TransportSender"); // <transportSender>
			if (transportSender != null) {
				transObj.setTransportInfo(true, transportSender);
			}

			Element transportReceiver =
				(Element) transport.selectSingleNode("./tp:TransportReceiver"); // <transportReceiver>
			if (transportReceiver != null) {
				transObj.setTransportInfo(false, transportReceiver);
			}

			this.transports.put(transportId, transObj);
		}
	}

	/**
	 * Follows the same pattern as setTransport: the sender binding goes in with true, the receiver
	 * binding with false, and the object is stored by docExchangeId.
	 */
	private void setDocExchange(Element pInfo) {
		List docExchangeList = pInfo.selectNodes("./tp:DocExchange"); // <docExchange>
		for (Iterator iter = docExchangeList.iterator(); iter.hasNext();) {
			Element docExchange = (Element) iter.next();
			String docExchangeId = docExchange.attributeValue("docExchangeId");

			DocExchangeObject docExObj = new DocExchangeObject(this, docExchangeId);

			Element sender = (Element) docExchange.selectSingleNode("./tp:ebXMLSenderBinding"); // <ebXMLSenderBinding>
			if (sender != null) {
				docExObj.setDocExchangeInfo(true, sender);
			}

			Element receiver = (Element) docExchange.selectSingleNode("./tp:ebXMLReceiverBinding"); // <ebXMLReceiverBinding>
			if (receiver != null) {
				docExObj.setDocExchangeInfo(false, receiver);
			}

			this.docExchanges.put(docExchangeId, docExObj);
		}
	}

	/**
	 * A repeated action keeps the channelId of its last occurrence.
	 */
	void setOverrideMshActionBinding(Element pInfo) {
		List overrideMshActions = pInfo.selectNodes("./tp:OverrideMshActionBinding"); // <overrideMshActionBinding>
		int i = 0;
		for (Iterator iter = overrideMshActions.iterator(); iter.hasNext();) {
			Element mshAction = (Element) iter.next();
			String action = mshAction.attributeValue("action");
			String channelId = mshAction.attributeValue("channelId");

			this.mshActions.put(action, channelId);
			i++;
		}
	}

	public boolean hasPartyId(String partyId) {
		return this.partyIds.containsKey(partyId);
	}

	public String getPartyId() {
		return this.firstPartyId;
	}

	/**
	 * Fills the array from the last slot backwards as the keys are enumerated. The order follows
	 * Hashtable enumeration, not the document, so use getPartyId for the first listed id.
	 */
	public String[] getPartyIds() {
		int size = this.partyIds.size();
		String[] partyIdList = new String[size];
		size--;
		for (Enumeration e = this.partyIds.keys(); e.hasMoreElements();) {
			partyIdList[size] = (String) e.nextElement();
			size--;
		}
		return partyIdList;
	}

	/**
	 * Looks up each id returned by getPartyIds, so index i of the result is the type for index i
	 * of that call's array.
	 */
	public String[] getPartyIdTypes() {
		String[] partyIdKeys = getPartyIds();
		String[] partyIdTypes = new String[partyIdKeys.length];
		for (int i = 0; i < partyIdKeys.length; i++) {
			partyIdTypes[i] = (String) this.partyIds.get(partyIdKeys[i]);
		}
		return partyIdTypes;
	}

	public String getPartyIdType(String pid) {
		return (String) this.partyIds.get(pid);
	}

	/**
	 * Returns a channel only for the MSH service URI: the per-action override if one exists,
	 * otherwise defaultMshChannel. Any other service gets null. service must be non-null here,
	 * unlike in isMshMessage.
	 */
	public String getDefaultChannel(String service, String action) {
		String channelId = null;
		if (service.equals(MSH_SERVICEURI)) {
			channelId = (String) this.mshActions.get(action);
			if (channelId == null) {
				channelId = this.defaultMshChannel;
			}
		}

		return channelId;
	}

	public boolean isMshMessage(String service) {
		if (service != null) {
			return service.equals(MSH_SERVICEURI);
		} else {
			return false;
		}
	}
	
	
	/**
	 * Declared without an initializer, so the value stored while _log is initialized is not
	 * overwritten afterwards.
	 */
	static Class partyInfoObjectClass;
	/**
	 * Turns the checked ClassNotFoundException into an Error so the method can be called from a
	 * static field initializer.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
