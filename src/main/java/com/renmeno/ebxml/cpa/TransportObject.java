/*
 * Holds the settings of one tp:Transport: the sending side's and the receiving side's protocol and
 * security values, each in its own Properties object, plus the receiver's endpoints by type.
 * PartyInfoObject.setTransport creates the object and calls setTransportInfo once per side
 * present. The getters take either sender or receiver as their argument and read fixed keys from
 * it. getAnchors, getCertificate and getSSLProperties also resolve the stored ids through the
 * owning PartyInfoObject's certificates and securityDetails tables, so those tables must already
 * be filled.
 */
package com.renmeno.ebxml.cpa;

import com.renmeno.ebxml.logging.Logger;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.dom4j.Element;

class TransportObject implements Serializable, CpaXPathConstants {

	/**
	 * Uses the same cached Class lookup as PartyInfoObject, stored in transportObjectClass.
	 */
	private static Logger _log = Logger.getCpaLogger(TransportObject.transportObjectClass == null
		? (TransportObject.transportObjectClass = classForName("com.renmeno.ebxml.cpa.TransportObject"))
		: TransportObject.transportObjectClass);

	String transportId = null;
	/**
	 * Maps endpoint type to URI, filled only from the receiver side.
	 */
	Properties endpoints = new Properties();
	/**
	 * Each stays null until setTransportInfo runs for that side, so callers passing one to the
	 * getters must allow for an absent side.
	 */
	Properties sender = null;
	Properties receiver = null;

	/**
	 * Set only by the sender branch: client when tp:TransportClientSecurity exists, server when
	 * that element also holds a tp:ServerSecurityDetailsRef.
	 */
	boolean isClientSecureTransport = false;
	boolean isServerSecureTransport = false;

	private static final String PROTOCOL_NAME = "ProtocolName";
	private static final String PROTOCOL_VERSION = "ProtocolVersion";
	private static final String SEC_PROTOCOL_NAME = "SecProtocolName";
	private static final String SEC_PROTOCOL_VERSION = "SecProtocolVersion";
	private static final String SEC_CERTID = "CertId";
	private static final String SEC_SECURITYID = "SecurityId";
	private static final String SEC_SECURITY_POLICY = "SecurityPolicy";
	private static final String SSL_QOP = "qop";
	private static final String SSL_CERTREF = "certificateReference";
	private static final String SSL_CERTLABEL = "certificateLabel";

	private PartyInfoObject _pinfo = null;

	TransportObject(PartyInfoObject parent, String trId) {
		this._pinfo = parent;
		this.transportId = trId;
	}

	public String getTransportId() {
		return this.transportId;
	}

	/**
	 * transportSender chooses which Properties object is filled, and both branches expect a
	 * tp:TransportProtocol child. Version keys are set only when the attribute exists, so
	 * getProtocolVersion and getSecurityProtocolVersion may return null.
	 */
	public void setTransportInfo(boolean transportSender, Element transElem) {
		if (transportSender) {
			if (this.sender == null) {
				this.sender = new Properties();
			}
			Element protocol =
				(Element) transElem.selectSingleNode("./tp:TransportProtocol"); // <transportProtocol>
			String name = protocol.getText();
			String version = protocol.attributeValue("version");
			this.sender.setProperty(PROTOCOL_NAME, name);
			if (version != null) {
				this.sender.setProperty(PROTOCOL_VERSION, version);
			}

			Element security =
				(Element) transElem.selectSingleNode("./tp:TransportClientSecurity"); // <transportClientSecurity>
			if (security != null) {
				isClientSecureTransport = true;
				Element secProtocol =
					(Element) security.selectSingleNode(
						"./tp:TransportSecurityProtocol"); // <transportSecurityProtocol>
				String secName = secProtocol.getText();
				String secVersion = secProtocol.attributeValue("version");
				this.sender.setProperty(SEC_PROTOCOL_NAME, secName);
				if (secVersion != null) {
					this.sender.setProperty(SEC_PROTOCOL_VERSION, secVersion);
				}

				// This certId names an entry in the party's certificates table, read later by
				// getCertificate and getSSLProperties.
				Element securityClient =
					(Element) security.selectSingleNode("./tp:ClientCertificateRef"); // <clientCertificateRef>
				if (securityClient != null) {
					String certId = securityClient.attributeValue("certId");
					this.sender.setProperty(SEC_CERTID, certId);
				}
				
				// getAnchors resolves this securityId through securityDetails.
				Element securityServer =
					(Element) security.selectSingleNode("./tp:ServerSecurityDetailsRef"); // <serverSecurityDetailsRef>
				if (securityServer != null) {
					isServerSecureTransport = true;
					String securityId = securityServer.attributeValue("securityId");
					this.sender.setProperty(SEC_SECURITYID, securityId);
				}
			}
			
		} else {
			if (this.receiver == null) {
				this.receiver = new Properties();
			}
			Element protocol =
				(Element) transElem.selectSingleNode("./tp:TransportProtocol"); // <transportProtocol>
			String name = protocol.getText();
			String version = protocol.attributeValue("version");
			this.receiver.setProperty(PROTOCOL_NAME, name);
			if (version != null) {
				this.receiver.setProperty(PROTOCOL_VERSION, version);
			}

			Element security =
				(Element) transElem.selectSingleNode("./tp:TransportServerSecurity"); // <transportServerSecurity>
			if (security != null) {
				Element secProtocol =
					(Element) security.selectSingleNode(
						"./tp:TransportSecurityProtocol"); // <transportSecurityProtocol>
				String secName = secProtocol.getText();
				String secVersion = secProtocol.attributeValue("version");
				this.receiver.setProperty(SEC_PROTOCOL_NAME, secName);
				if (secVersion != null) {
					this.receiver.setProperty(SEC_PROTOCOL_VERSION, secVersion);
				}

				// The receiving side stores its server certificate and client security details
				// under the same keys the sender uses, so the getters work for either side.
				Element securityClient =
					(Element) security.selectSingleNode("./tp:ServerCertificateRef"); // <serverCertificateRef>
				if (securityClient != null) {
					String certId = securityClient.attributeValue("certId");
					this.receiver.setProperty(SEC_CERTID, certId);
				}

				Element securityServer =
					(Element) security.selectSingleNode("./tp:ClientSecurityDetailsRef"); // <clientSecurityDetailsRef>
				if (securityServer != null) {
					String securityId = securityServer.attributeValue("securityId");
					this.receiver.setProperty(SEC_SECURITYID, securityId);
				}
			}
						
			// An endpoint without a type attribute is stored under Cpa.ENDPOINT_STR_ALL_PURPOSE; a
			// second endpoint of the same type replaces the first.
			List endpointList = transElem.selectNodes("./tp:Endpoint"); // <endpoint> <endpoint> ...
			for (Iterator iter = endpointList.iterator(); iter.hasNext();) {
				Element endpoint = (Element) iter.next();
				String endpointURI = endpoint.attributeValue("uri");
				String endpointType = endpoint.attributeValue("type", Cpa.ENDPOINT_STR_ALL_PURPOSE);
				this.endpoints.setProperty(endpointType, endpointURI);
			}
		}
	}

	/**
	 * Compares against the URIs, which are the stored values, not against the endpoint types.
	 */
	boolean hasEndPointURI(String theEndPointURI) {
		Enumeration e = endpoints.elements();
		while (e.hasMoreElements()) {
			String endPointURI = (String) e.nextElement();
			if (endPointURI.equals(theEndPointURI))
				return true;
		}

		return false;
	}

	public String getProtocolName(Properties prop) {
		return prop.getProperty(PROTOCOL_NAME);
	}

	public String getProtocolVersion(Properties prop) {
		return prop.getProperty(PROTOCOL_VERSION);
	}

	public String getSecurityProtocolName(Properties prop) {
		return prop.getProperty(SEC_PROTOCOL_NAME);
	}

	public String getSecurityProtocolVersion(Properties prop) {
		return prop.getProperty(SEC_PROTOCOL_VERSION);
	}

	private String getSecurityCertId(Properties prop) {
		return prop.getProperty(SEC_CERTID);
	}

	private String getSecurityId(Properties prop) {
		return prop.getProperty(SEC_SECURITYID);
	}

	public String getSecurityPolicy(Properties prop) {
		return prop.getProperty(SEC_SECURITY_POLICY);
	}

	/**
	 * Returns null when no securityId is stored; otherwise that securityId must be present in
	 * securityDetails. Each anchor certId is mapped to its certificate value, and an unknown
	 * certId gives a null entry.
	 */
	public String[] getAnchors(Properties prop) {
		String[] anchors = null;
		String secId = getSecurityId(prop);
		if (secId != null) {
			String[] anchorStrs = (String[]) this._pinfo.securityDetails.get(secId);
			anchors = new String[anchorStrs.length];
			for (int i = 0; i < anchorStrs.length; i++) {
				anchors[i] = (String) this._pinfo.certificates.get(anchorStrs[i]);
			}
		}
		return anchors;
	}

	public String getCertificate(Properties prop) {
		String certificate = null;
		String certId = getSecurityCertId(prop);
		if (certId != null) {
			certificate = (String) this._pinfo.certificates.get(certId);
		}
		return certificate;
	}

	/**
	 * Returns null when there is no certId; otherwise the certId must be present in certificates.
	 * The part of the value before SSL_DELIMITER becomes certificateLabel, and each "(name=value)"
	 * group from the first "(" onward is added as a property.
	 */
	public Properties getSSLProperties(Properties prop) {
		Properties sslProp = null;
		String certificate = null;
		String certId = getSecurityCertId(prop);
		if (certId != null) {
			sslProp = new Properties();
			certificate = (String) this._pinfo.certificates.get(certId);
			int index = 0;
			String certLabel = null;
			if ((index = certificate.indexOf(PartyInfoObject.SSL_DELIMITER)) != -1) {
				certLabel = certificate.substring(0, index);
				if (certLabel != null) {
					sslProp.put(SSL_CERTLABEL, certLabel);
				}
			}
			// For a value ending in "(qop=a)(certificateReference=c2)", the tokens are "qop=a)"
			// and "certificateReference=c2)". They give qop=a and a certificateLabel taken from
			// the certificate stored under c2, which replaces any earlier label.
			if (certificate.indexOf("(") > -1) {
				String qopString =
					certificate.substring(certificate.indexOf("("));
				StringTokenizer st = new StringTokenizer(qopString, "(");
				while (st.hasMoreElements()) {
					String curToken = (String) st.nextElement();
					// A token without a closing parenthesis or an equals sign stops parsing; after
					// the error is logged, the properties gathered so far are returned.
					if (!curToken.endsWith(")")
						|| curToken.indexOf("=") == -1) {
						_log.error(
							"cpa.TransportObject.sslParseError",
							this.transportId,
							qopString);
						return sslProp;
					}
					String name = curToken.substring(0, curToken.indexOf("="));
					String value =
						curToken.substring(
							curToken.indexOf("=") + 1,
							curToken.indexOf(")"));
					if (name.equals(SSL_CERTREF)) {
						certLabel = (String) this._pinfo.certificates.get(value);
						if (certLabel != null) {
							sslProp.put(SSL_CERTLABEL, certLabel);
						}
					} else {
						sslProp.put(name, value);
					}
				}
			}
		}

		return sslProp;
	}
	
	// explicit wrapper for Class.forName()
	static Class transportObjectClass;
	/**
	 * Converts ClassNotFoundException into an Error so the method can be used in the static
	 * initializer of _log.
	 */
	static Class classForName(String className) {
	        try {
	            return Class.forName(className);
	        } catch (ClassNotFoundException e) {
	            throw new NoClassDefFoundError(e.getMessage());
	        }
	}

}
