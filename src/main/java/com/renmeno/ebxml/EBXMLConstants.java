/*
 * Collects the string keys and fixed values that the messaging code shares: message and party
 * identifiers, role, service and action names, payload manifest attributes, error list fields,
 * per-message delivery flags and configuration property names. Because it is an interface of
 * constants, any class can implement it and use the names unqualified. Keys that begin with a dot
 * only form a full key when joined after a prefix, while the matching count keys stand alone. No
 * behaviour lives here, so changing a value changes the key that every user of it reads or writes.
 */
package com.renmeno.ebxml;

public interface EBXMLConstants{
	public String INSTANCEID = "InstanceID";
	public String MESSAGEID = "MessageID";
	public String REF_TO_MESSAGEID = "RefToMessageID";
	
	public String TPAID = "TPAID";
	public String CPAID = "TPAID";

	public String FROM_PARTY = "FromParty";
	public String TO_PARTY = "ToParty";

	public String FROM_ROLE = "FromRole";
	public String TO_ROLE = "ToRole";

	public String ACTION = "Action";
	public String SERVICE = "Service";
	public String REMOTE_ENDPOINT_URI = "RemoteEndpointURI";
	public String RECEIVED_ENDPOINT_URI = "ReceivedEndpointURI";
	public String RESPONSE_TYPE = "ResponseType";
	
	public String SYNC_STR = "sync";
	public String ASYNC_STR = "async";	

	// Manifest & Payload Container specific
	public String CONTENT_TYPE = "ContentType";
	public String CONTENT_DESCRIPTION = "ContentDescription";
	public String CONTENT_ID = "ContentID";
	public String REF_SCHEMA_LOCATION = "RefSchemaLocation";
	public String REF_SCHEMA_VERSION = "RefSchemaVersion";
	public String REF_DESCRIPTION_LANG = "RefDescriptionLang";
	public String REF_ROLE = "RefRole";

	// MessageHeader specific	
	public String MIME_CHARSET = "MimeCharset";

	/**
	 * A standalone key with no leading dot, unlike the per-reference suffixes that follow it.
	 */
	public String FILE_REFERENCE_COUNT = "FileReference.Count";

	public String FILE_REFERENCE_LOCATION = ".FileReference.Location";
	public String FILE_REFERENCE_CONTENT_ID = ".FileReference.ContentID";
	public String FILE_REFERENCE_CONTENT_TYPE = ".FileReference.ContentType";
	public String FILE_REFERENCE_CONTENT_DESCRIPTION = ".FileReference.ContentDescription";
	public String FILE_REFERENCE_REF_DESCRIPTION_LANG = ".FileReference.RefDescriptionLang";
	public String FILE_REFERENCE_REF_SCHEMA_LOCATION = ".FileReference.RefSchemaLocation";
	public String FILE_REFERENCE_REF_SCHEMA_VERSION = ".FileReference.RefSchemaVersion";
	public String FILE_REFERENCE_REF_ROLE = ".FileReference.RefRole";
	public String FILE_REFERENCE_MIME_CHARSET = ".FileReference.MimeCharset";

	public String ERRORLIST_COUNT = "ErrorListCount";

	public String ERRORLIST_ERROR_CODE = ".ErrorList.ErrorCode";
	public String ERRORLIST_CODE_CONTEXT = ".ErrorList.CodeContext";
	public String ERRORLIST_SEVERITY = ".ErrorList.Severity";
	public String ERRORLIST_LOCATION = ".ErrorList.Location";
	public String ERRORLIST_LANG = ".ErrorList.Lang";
	public String ERRORLIST_DESCRIPTION = ".ErrorList.Description";

	/**
	 * Language tag in language-region form.
	 */
	public String ATTR_LANG_DEFAULT = "en-US";
	/**
	 * The URN that ebXML messaging uses as the code context for its standard error codes.
	 */
	public String ATTR_CODE_CONTEXT = "urn:oasis:names:tc:ebxml-msg:service:errors";

	public String PER_MESSAGE_DUPLICATE_ELIMINATION = "perMessage.duplicateElimination";
	public String PER_MESSAGE_ACK_REQUEST = "perMessage.ackReq";
	public String PER_MESSAGE_SIGNED_ACK_REQUEST = "perMessage.signedAckReq";

	public String MSH_CONFIG_FILE_PROP ="com.renmeno.ebxml.msh.configFile";
	public String MSH_CONFIG_SCHEMA_FILE_PROP ="com.renmeno.ebxml.msh.config.schemaFile";

	public String LANG_CODE_PROP ="language.code";
	public String COUNTRY_CODE_PROP = "country.code";

	/**
	 * A SimpleDateFormat pattern in which T and Z are quoted literals, so Z is printed and
	 * expected as a plain letter. A formatter using this pattern must be set to UTC itself, or the
	 * digits will not match the suffix.
	 */
	public String RM_DATE_FORMAT =  "yyyy-MM-dd'T'HH:mm:ss'Z'";
}
