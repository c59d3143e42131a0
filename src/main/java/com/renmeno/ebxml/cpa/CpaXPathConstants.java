/*
 * Names every XPath expression and attribute name used to read a Collaboration Protocol Agreement
 * document, as compile-time string constants that implementing classes, such as
 * DeliveryChannelObject, can use unqualified. Absolute paths start from the root
 * tp:CollaborationProtocolAgreement element. Paths beginning with "./" are evaluated against a
 * context element found by an earlier query. Names ending in _ATTR are bare attribute names for
 * direct lookup on an element. The tp and ds prefixes must be bound to namespaces by whatever
 * evaluates these paths.
 */
package com.renmeno.ebxml.cpa;

/**
 * Being interface fields, these are implicitly public static final and are inlined by the compiler
 * into each class that uses them, so changing a value needs those classes recompiled.
 */
public interface CpaXPathConstants {

    /**
     * Pieces for joining paths: "//" is the XPath descendant-or-self abbreviation and "/" the
     * child step, while @* selects all attributes and descendant::* all element descendants of the
     * context node.
     */
    public static final String XPATH_TOP_SEPARATOR = "//";
    public static final String XPATH_SEPARATOR = "/";
    public static final String XPATH_ALLATTRIBUTES = "@*";
    public static final String XPATH_DESCENDANTS = "descendant::*";

    /**
     * Root path that every absolute constant below is built on; the leading "/" anchors it at the
     * document root.
     */
    public static final String XPATH_CPA = "/tp:CollaborationProtocolAgreement";

    public static final String XPATH_CPAID_ATTR = "cpaid";
    public static final String XPATH_CPAVERSION_ATTR = "version";

    /**
     * Without a predicate this selects every PartyInfo child of the agreement, not just one.
     */
    public static final String XPATH_PARTYINFO = XPATH_CPA + XPATH_SEPARATOR + "tp:PartyInfo";
    public static final String XPATH_DEF_MSH_CHANNEL_ATTR = "defaultMshChannelId";

    public static final String XPATH_PARTYID = "./tp:PartyId";
    /**
     * Several _ATTR constants share a value: this one, XPATH_TYPE_ATTR, XPATH_SERVICETYPE_ATTR and
     * XPATH_ENDPOINT_TYPE_ATTR are all "type". They are separate constants, so changing one does
     * not change the others.
     */
    public static final String XPATH_PARTYIDDOMAIN_ATTR = "type";
    public static final String XPATH_PARTYIDDOMAIN_ATTR_DEFAULT = "uri";
 
    /**
     * XPath positions are 1-based, so [1] and [2] pick the first and second PartyInfo in document
     * order.
     */
    public static final String XPATH_PARTYINFO_1 = XPATH_CPA + XPATH_SEPARATOR + "tp:PartyInfo[1]";
    public static final String XPATH_PARTYINFO_2 = XPATH_CPA + XPATH_SEPARATOR + "tp:PartyInfo[2]";
    /**
     * Concatenation keeps the "./" of XPATH_PARTYID, giving
     * "/tp:CollaborationProtocolAgreement/tp:PartyInfo[1]/./tp:PartyId". The "." step is the
     * current node, so this still selects the PartyId children of the first PartyInfo.
     */
    public static final String XPATH_PARTYID_1 = XPATH_PARTYINFO_1 + XPATH_SEPARATOR + XPATH_PARTYID;
    public static final String XPATH_PARTYID_2 = XPATH_PARTYINFO_2 + XPATH_SEPARATOR + XPATH_PARTYID;
    /**
     * This axis step selects an attribute in the tp namespace, unlike XPATH_PARTYIDDOMAIN_ATTR,
     * which is the unprefixed name "type". For example, XPATH_PARTYIDDOMAIN_1 expands to
     * ".../tp:PartyInfo[1]/./tp:PartyId/attribute::tp:type".
     */
    public static final String XPATH_PARTYIDDOMAIN = "attribute::tp:type";
    public static final String XPATH_PARTYIDDOMAIN_1 = XPATH_PARTYID_1 + XPATH_SEPARATOR + XPATH_PARTYIDDOMAIN;
    public static final String XPATH_PARTYIDDOMAIN_2 = XPATH_PARTYID_2 + XPATH_SEPARATOR + XPATH_PARTYIDDOMAIN;

    public static final String XPATH_COLLABORATIONROLE = "./tp:CollaborationRole";
    public static final String XPATH_ROLEID_ATTR = "id";
    public static final String XPATH_TYPE_ATTR = "type";
    public static final String XPATH_ROLE = "./tp:Role";
    public static final String XPATH_ROLENAME_ATTR = "name";
    public static final String XPATH_ROLEURI_ATTR = "href";

    public static final String XPATH_SERVICE_BINDING = "./tp:ServiceBinding";
    public static final String XPATH_SERVICE = "./tp:Service";
    public static final String XPATH_SERVICETYPE_ATTR = "type";
    /**
     * Unlike XPATH_CANSEND, this has no "./" step, so it is a bare qualified element name rather
     * than a relative path. XPATH_DSKEYNAME, XPATH_DSMGMTDATA and the last three constants are
     * bare names in the same way.
     */
    public static final String XPATH_CANSEND_NAME = "tp:CanSend";
    public static final String XPATH_CANSEND = "./tp:CanSend";
    public static final String XPATH_CANRECEIVE = "./tp:CanReceive";

    public static final String XPATH_THISACTIONBINDING = "./tp:ThisPartyActionBinding";
    public static final String XPATH_OTHERACTIONBINDING = "./tp:OtherPartyActionBinding";
    public static final String XPATH_ACTION_ATTR = "action";
    public static final String XPATH_THISBINDINGID_ATTR = "id";
    public static final String XPATH_ACTIONCONTEXT = "./tp:ActionContext";
    public static final String XPATH_REQRESP_ACTION_ATTR = "requestOrResponseAction";
    public static final String XPATH_CHANNELID = "./tp:ChannelId";
    public static final String XPATH_OVERRIDE_MSHACTION = "./tp:OverrideMshActionBinding";

    public static final String XPATH_CERTIFICATE = "./tp:Certificate";
    public static final String XPATH_DSKEYINFO = "./ds:KeyInfo";
    /**
     * The | union returns both the KeyName and the MgmtData elements under KeyInfo in one node
     * set, so telling them apart needs each node's name, for instance compared with
     * XPATH_DSKEYNAME or XPATH_DSMGMTDATA.
     */
    public static final String XPATH_DSKEYS = "./ds:KeyInfo/ds:KeyName|./ds:KeyInfo/ds:MgmtData";
    public static final String XPATH_DSKEYNAME = "ds:KeyName";
    public static final String XPATH_DSMGMTDATA = "ds:MgmtData";
    public static final String XPATH_CERTID_ATTR = "certId";

    public static final String XPATH_SECDETAILS = "./tp:SecurityDetails";
    public static final String XPATH_SECURITYID_ATTR = "securityId";

    /**
     * Two child steps in one path: it selects the AnchorCertificateRef elements inside the context
     * element's TrustAnchors child.
     */
    public static final String XPATH_ANCHOR_CERTS = "./tp:TrustAnchors/tp:AnchorCertificateRef";

    public static final String XPATH_DELIVERY_CHANNEL = "./tp:DeliveryChannel"; 
    public static final String XPATH_CHANNELID_ATTR = "channelId";
    public static final String XPATH_TRANSPORTID_ATTR = "transportId";
    public static final String XPATH_DOCEXCHANGEID_ATTR = "docExchangeId";

    public static final String XPATH_BUSTRANCHARS = "./tp:BusinessTransactionCharacteristics";
    public static final String XPATH_NR_ORIGIN_ATTR = "isNonRepudiationRequired";
    public static final String XPATH_NR_RECEIPT_ATTR = "isNonRepudiationReceiptRequired";
    public static final String XPATH_CONFIDENTIAL_ATTR = "isConfidential";
    public static final String XPATH_AUTHENTICATED_ATTR = "isAuthenticated";
    public static final String XPATH_AUTHORIZED_ATTR = "isAuthorizationRequired";
    public static final String XPATH_TIMETOPERFORM_ATTR = "timeToPerform";

    public static final String XPATH_MSGCHARS = "./tp:MessagingCharacteristics";
    public static final String XPATH_SYNCREPLYMODE_ATTR = "syncReplyMode";
    public static final String XPATH_ACKREQUESTED_ATTR = "ackRequested";
    public static final String XPATH_ACKSIGNATUREREQUESTED_ATTR = "ackSignatureRequested";
    public static final String XPATH_DUPLICATE_ELIMINATION_ATTR = "duplicateElimination";
    public static final String XPATH_ACTOR_ATTR = "actor";

    public static final String XPATH_TRANSPORT = "./tp:Transport";
    public static final String XPATH_TRANSPORTSENDER = "./tp:TransportSender";
    public static final String XPATH_TRANSPORTRECEIVER = "./tp:TransportReceiver";

    public static final String XPATH_TRANSPORT_PROTOCOL = "./tp:TransportProtocol"; 
    public static final String XPATH_TRANSPORT_SEC_PROTOCOL = "./tp:TransportSecurityProtocol"; 
    public static final String XPATH_VERSION_ATTR = "version";
    public static final String XPATH_TRANSPORT_SECURITY_CLIENT = "./tp:TransportClientSecurity";
    public static final String XPATH_TRANSPORT_CLIENT_CERTREF = "./tp:ClientCertificateRef";
    public static final String XPATH_TRANSPORT_SERVER_SECREF = "./tp:ServerSecurityDetailsRef";
    public static final String XPATH_TRANSPORT_SECURITY_SERVER = "./tp:TransportServerSecurity";
    public static final String XPATH_TRANSPORT_SERVER_CERTREF = "./tp:ServerCertificateRef";
    public static final String XPATH_TRANSPORT_CLIENT_SECREF = "./tp:ClientSecurityDetailsRef";
    public static final String XPATH_TRANSPORT_ENDPOINT = "./tp:Endpoint";
    public static final String XPATH_ENDPOINT_TYPE_ATTR = "type";
    public static final String XPATH_ENDPOINT_URI_ATTR = "uri";

    public static final String XPATH_DOCEXCHANGE = "./tp:DocExchange";
    public static final String XPATH_RELIABLEMESSAGING = "./tp:ReliableMessaging";
 
    public static final String XPATH_DOCEXCHANGE_SENDER = "./tp:ebXMLSenderBinding";
    public static final String XPATH_DOCEXCHANGE_RECEIVER = "./tp:ebXMLReceiverBinding";
    public static final String XPATH_RM_RETRIES = "./tp:Retries";
    public static final String XPATH_RM_RETRYINTERVAL = "./tp:RetryInterval";
    public static final String XPATH_RM_MESSAGEORDER = "./tp:MessageOrderSemantics";
    public static final String XPATH_PERSISTDURATION = "./tp:PersistDuration";

    public static final String XPATH_NR_PROTOCOL = "./tp:NonRepudiationProtocol";
    public static final String XPATH_NR_HASHFUNCTION = "./tp:HashFunction";
    public static final String XPATH_NR_SIGNATUREALGORITHM = "./tp:SignatureAlgorithm";
    public static final String XPATH_DE_PROTOCOL = "./tp:DigitalEnvelopeProtocol";
    public static final String XPATH_DE_ENCRYPTION_ALGORITHM = "./tp:EncryptionAlgorithm";

    public static final String XPATH_NR_SENDER = "./tp:SenderNonRepudiation";
    public static final String XPATH_NR_SIGNING_CERTREF = "./tp:SigningCertificateRef";
    public static final String XPATH_DE_SENDER = "./tp:SenderDigitalEnvelope";
    public static final String XPATH_DE_ENCRYPTION_SECREF = "./tp:EncryptionSecurityDetailsRef";

    public static final String XPATH_NR_RECEIVER = "./tp:ReceiverNonRepudiation";
    public static final String XPATH_DE_RECEIVER = "./tp:ReceiverDigitalEnvelope";
    public static final String XPATH_NR_SIGNING_SECREF = "./tp:SigningSecurityDetailsRef";
    public static final String XPATH_DE_ENCRYPTION_CERTREF = "./tp:EncryptionCertificateRef";

    public static final String XPATH_SIMPLEPART = "tp:SimplePart";
    public static final String XPATH_PACKAGING = "tp:Packaging";
    public static final String XPATH_COMENT = "tp:Comment";
}
