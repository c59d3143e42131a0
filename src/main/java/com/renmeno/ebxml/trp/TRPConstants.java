/*
 * Holds the shared names the ebXML transport uses: EJB lookup names, the ebXML 2.0 and XML
 * Signature namespaces with their prefixes, element, attribute and action names, fixed URN values,
 * and message property keys. It extends SOAPConstants, from which it inherits NS_XMLNS and
 * NS_SCHEMA_XSI for the declaration attributes. Most members are compile-time String constants.
 * MAX_INPUT_DATA_IN_MEM and the Namespace and Attribute objects are non-final statics built once,
 * when the class initializes.
 */
package com.renmeno.ebxml.trp;

import com.renmeno.ebxml.trp.packaging.Attribute;
import com.renmeno.ebxml.trp.packaging.Namespace;
import com.renmeno.ebxml.utils.PropertyUtils;

/**
 * Constants used by the ebXML transport, in addition to those
 * inherited from SOAPConstants.
 */

public class TRPConstants extends SOAPConstants {
  /**
   * Default partyId type (DUNS).
   */

  public static final String DEFAULT_PARTY_ID_TYPE = "urn:duns.com";

  public static final String SYNC_REPLY_URL = "urn:sync-reply";

  // EJB JNDI names

  public static final String UNPACKING_BEAN = 
    "java:comp/env/ejb/ReceiverMshLocal";
  /**
   * These names resolve in the java:comp/env context, so each must match an EJB reference declared
   * for the component that does the lookup.
   */
  public static final String PACKING_BEAN = 
    "java:comp/env/ejb/SenderMshLocal";
  public static final String THREAD_BEAN =
    "java:comp/env/ejb/ServerThread";
  public static final String RM_BEAN = 
    "java:comp/env/ejb/ReliableMessageLocal";
      
  /**
   * Passed as the default to the server property lookup below.
   */
  public static final int DEFAULT_MAX_INPUT_DATA_IN_MEM = 1024000;
  /**
   * Read from the server property once, at class initialization. The field is not final, so later
   * property changes are not seen unless code assigns this field.
   */
  public static int MAX_INPUT_DATA_IN_MEM = PropertyUtils.getServerPropertyValue("com.sybase.jaguar.application.bis.datasource.size", DEFAULT_MAX_INPUT_DATA_IN_MEM);
  
  // Namespaces constants

  public static final String NS_PRE_EBXML = "eb";
  public static final String NS_PRE_DSIG = "ds";

  public static final String NS_URI_EBXML_1_0 =
    "http://www.ebxml.org/namespaces/messageHeader";

  public static final String NS_URI_EBXML_2_0 =
    "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";
  /**
   * NS_EBXML, ATTR_NS_EBXML and ATTR_EBXML_XSI_LOCATION are all built from this constant, so
   * pointing it at NS_URI_EBXML_1_0 would switch every one of them to the 1.0 namespace.
   */
  public static final String NS_URI_EBXML = NS_URI_EBXML_2_0;

  public static final String NS_URI_DSIG = "http://www.w3.org/2000/09/xmldsig#";

  /**
   * Built from the prefix and URI constants above. Those are compile-time constants, so their
   * values are ready when these initializers run.
   */
  public static Namespace NS_EBXML = Namespace.getNamespace(NS_PRE_EBXML, NS_URI_EBXML);
  public static Namespace NS_DSIG = Namespace.getNamespace(NS_PRE_DSIG, NS_URI_DSIG);

  //ebxml 2.0 schemas
  public static final String SCHEMA_EBXML = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";
  
    
  /**
   * The declaration attribute xmlns:eb, bound to NS_URI_EBXML and placed in the inherited NS_XMLNS
   * namespace.
   */
  public static Attribute ATTR_NS_EBXML = Attribute.getAttribute(NS_PRE_EBXML, NS_URI_EBXML, NS_XMLNS);

  /**
   * The value is the namespace URI, a space, then the schema location. Both are the same 2.0 URL
   * here, so the value is that URL twice, separated by one space.
   */
  public static Attribute ATTR_EBXML_XSI_LOCATION = Attribute.getAttribute("schemaLocation", NS_URI_EBXML + 
                                                                           " " + SCHEMA_EBXML, NS_SCHEMA_XSI);

  public static Attribute ATTR_NS_DSIG = Attribute.getAttribute(NS_PRE_DSIG, NS_URI_DSIG, NS_XMLNS);

  /**
   * This is the default-namespace form, xmlns with no prefix, so a null namespace argument is
   * passed instead of NS_XMLNS.
   */
  public static Attribute ATTR_NS_DSIG_DEFAULT = Attribute.getAttribute("xmlns", NS_URI_DSIG, null);

  // Message related constants

  public static final String EBXML_SOAP_ACTION = "\"ebXML\"";

  // MSH Element Names

  public static final String ELEM_MESSAGE_HEADER = "MessageHeader";
  public static final String ELEM_MESSAGE_ID = "MessageId";
  public static final String ELEM_REF_TO_ID = "RefToMessageId";
  public static final String ELEM_CPA_ID = "CPAId";
  public static final String ELEM_CONVERSATION_ID = "ConversationId";
  public static final String ELEM_ACTION = "Action";
  public static final String ELEM_LOCATION = "Location";
  public static final String ELEM_ROLE = "Role";

  // Actions

  public static final String ELEM_ACTION_PING = "Ping";
  public static final String ELEM_ACTION_PONG = "Pong";
  public static final String ELEM_ACTION_STATUS_REQUEST = "StatusRequest";
  public static final String ELEM_ACTION_STATUS_RESPONSE = "StatusResponse";
  public static final String ELEM_ACTION_ERROR = "MessageError";
  public static final String ELEM_ACTION_ACK ="Acknowledgment";
  public static final String ELEM_ACTION_NO_RESPONSE="NoResponse";
  public static final String ELEM_ACTION_ENCAPSULATE = "Encapsulate";
  public static final String ELEM_ACTION_ENCAPSULATE_ENCRYPT = "Encapsulate-Encrypted";
  public static final String ELEM_ACTION_ENCAPSULATE_FORWARD = "Encapsulate-Forward";
  public static final String ELEM_ACTION_ENCAPSULATE_TIMESTAMP = "Encapsulate-TimeStamp";
  public static final String ELEM_ACTION_MESSAGE = "ebXML";

  /**
   * A single URN string. It starts with the same urn:oasis:names:tc:ebxml-msg prefix as the actor
   * and error-context values below.
   */
  public static final String MSH_SERVICE="urn:oasis:names:tc:ebxml-msg:service";

  // Attribute Names

  public static final String ATTR_TYPE = "type";
  public static final String ATTR_ID = "id";
  public static final String ATTR_VERSION = "version";
  public static final String ATTR_SIGNED = "signed";

  public static final String ATTR_URI = "uriReference";
  public static final String ATTR_REFERENCE = "href";
  public static final String ATTR_ROLE = "role";
  public static final String ATTR_LANG = "lang";

  // Attribute Values

  public static final String ATTR_VERSION_VALUE = "2.0";
  public static final String ATTR_EBXML_NEXT_ACTOR_VALUE =
    "urn:oasis:names:tc:ebxml-msg:actor:nextMSH";
  public static final String ATTR_EBXML_TO_ACTOR_VALUE =
    "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH";
  public static final String ATTR_ERROR_CODE_CONTEXT_VALUE =
    "urn:oasis:names:tc:ebxml-msg:service:errors";
  /**
   * The prefix for referring to a MIME part by its Content-ID: "cid:" plus a part id such as
   * payload-1 gives cid:payload-1.
   */
  public static final String CID_FIELD = "cid:";

  // Delivery constants

  public static final String DIGITAL_ENVELOPE_SMIME = "S/MIME";
  public static final String SECURE_TRANSPORT_SSL = "SSL";

  public static final String NODE_PREFIX_ID = "ebXML-";

  // Message property names
  
  // synchronous reply flags
  public static final String MSG_PROPS_SYNC_REPLY_TO_ORIG = "msg.sync.reply.to.orig";
  /**
   * Like every MSG_PROPS_* name below, this is a lookup key, so the code that sets a property and
   * the code that reads it must use the same constant.
   */
  public static final String MSG_PROPS_SYNC_REPLY = "msg.sync.reply";
  
  // receiver URI
  public static final String MSG_PROPS_RECEIVER_URI = "msg.receiver.uri";

  // mime type of the payload
  public static final String MSG_PROPS_CONTENT_TYPE = "msg.content.type";

  // content encoding of the payload
  public static final String MSG_PROPS_CONTENT_ENCODING = "msg.content.encoding";

  // ebxml message id as generated by originator
  public static final String MSG_PROPS_MESSAGE_ID = "msg.id";

  // referred message id
  public static final String MSG_PROPS_REF_MESSAGE_ID = "msg.ref.id";

  // conversation id of the process flow
  public static final String MSG_PROPS_CONVERSATION_ID = "msg.conv.id";

  // CPA Id of the conversation
  public static final String MSG_PROPS_CPA_ID = "msg.cpa.id";

  // Service associated with this Service Action
  public static final String MSG_PROPS_SERVICE = "msg.service";

  // Action to be performed
  public static final String MSG_PROPS_ACTION = "msg.action";

  // User id of the Action

  public static final String MSG_PROPS_UID = "msg.uid";

  // message header type

  public static final String MSG_PROPS_TYPE = "msg.type";

  // Sender party id

  public static final String MSG_PROPS_FROM_ID = "msg.from.id";

  // Sender party role

  public static final String MSG_PROPS_FROM_ROLE = "msg.from.role";

  // Receiver party Id

  public static final String MSG_PROPS_TO_ID = "msg.to.id";

  // Receiver party role

  public static final String MSG_PROPS_TO_ROLE = "msg.to.role";


  // Other boolean properties of the message

  public static final String MSG_PROPS_IS_ENCRYPTED = "msg.is.encrypted";
  public static final String MSG_PROPS_IS_SIGNED = "msg.is.signed";
  public static final String MSG_PROPS_REQ_SIGNED_ACK = "msg.req.signed.ack";
  public static final String MSG_PROPS_IS_SSL = "msg.is.ssl";

  // SSL Properties of th message path
  public static final String MSG_PROPS_SSL_PROPS = "msg.ssl.props";

  // NDC for the current message

  public static final String MSG_NDC = "msg.ndc";

  // current msh server time

  public static final String MSG_PROPS_MSH_TIME = "msg.current.time";

  /**
   * The key string msg.table. It shares the msg. prefix with every other property key here, so a
   * new key must not repeat any existing string, or the two properties would collide.
   */
  public static final String MSG_PROPS_TABLE = "msg.table";

}
