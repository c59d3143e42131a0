package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * StatusRequest represents the ebxml messaging protocol StatusRequest element. This is an ebxml defined class, and <b>should not be extended.</b>
 *
 */
public class StatusRequest extends EBXMLElement
{
  public static final String EBXML_NODE_NAME = "StatusRequest";

  //
  // Attributes
  protected Attribute _version;
  protected Attribute _id;

  // Core data
  protected SimpleElement _refToMessageId;


  private static final String[] ELEMENT_FIELDS = {"_refToMessageId"};
  private static final String[] ATTRIBUTE_FIELDS = {"_id", "_version"};
  private static final String[] ACCEPTABLE_ELEMENTS = {"RefToMessageId"};


  /**
   * Sets version 2.0 and a fixed id by default. Since this is private, outside code must use the
   * public constructor, which also takes the referenced message id.
   */
  private StatusRequest() throws TRPSOAPException
  {
    super();

    setVersion("2.0");
    setId("StatusRequest-ID");

  }

  /**
   * Constructor accepting refToMessageId.
   *
   * @param refToMessageId the refTo Message ID
   *
   * @exception TRPSOAPException
   */
  public StatusRequest(String refToMessageId) throws TRPSOAPException
  {
    this();

    setRefToMessageId(refToMessageId);
  }


  /**
   * Method returns StatusRequest
   * from the Node.
   *
   * @param ParentNode parent element
   *
   * @exception TRPSOAPException
   */
  public static StatusRequest getStatusRequest (Node ParentNode)
    throws TRPSOAPException
  {
    Node reqNode = Utils.findNode ((Element)ParentNode,
                                  "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd",
                                  EBXML_NODE_NAME);

    if (reqNode != null) {
      // The parsed attributes below replace these defaults. An absent attribute becomes null
      // instead of keeping the default, and RefToMessageId is read URL-decoded.
      StatusRequest req = new StatusRequest();

      // get the refToMsg Id
      req.setRefToMessageId (SimpleElement.getSimpleElement (reqNode, TRPConstants.NS_EBXML,
                                                         "RefToMessageId", true));

      req.setVersion(Attribute.getAttribute (reqNode, TRPConstants.NS_EBXML,
                                      "version"));
      req.setId(Attribute.getAttribute (reqNode, TRPConstants.NS_EBXML,
                                      "id"));

      // Runs before verify, with RefToMessageId as the only accepted child name.
      checkMustUnderstands ((Element)reqNode, ACCEPTABLE_ELEMENTS);

      req.verify();
      return(req);
    } else {
      return(null);
    }
  }

  /**
   * Method returns the name of this class.
   *
   * @return String
   */
  public String getNodeName()
  {
    return EBXML_NODE_NAME;
  }

  /**
   * Method returns EBXML elements for this class.
   *
   * @return list of element field names
   */

  public String[] getElementClassFields()
  {
    return(ELEMENT_FIELDS);
  }

  /**
   * Method returns EBXML attributes for this class.
   *
   * @return list of attribute field names
   */
  public String[] getAttributeClassFields()
  {
    return(ATTRIBUTE_FIELDS);
  }

  /**
  * Method verifies that the object contains all of the required values.
  * Throws an exception if not.
  *
  * @exception TRPSOAPException
  */
  public void verify() throws TRPSOAPException
  {
  }

  /**
   * Method adds errors for a missing or wrong version and a missing
   * RefToMessageId to the error list.
   *
   * @param errList the error list
   *
   * @exception TRPSOAPException
   */
  public void buildErrorList(ErrorList errList)  throws TRPSOAPException
  {
    // Version attribute is required
    if((_version == null) || (!_version.getValue().equals("2.0")))
        errList.addErrorElement(
        new ErrorElement(
            TRPResources.formatString("trp.ebxml.ex.0052",
                                    EBXML_NODE_NAME, "version" , "2.0")
            , TRPResources.getXmlLang() , 1 ,
            1));


    // Ref to Message Id is Required
    if (_refToMessageId == null) {
        errList.addErrorElement(
        new ErrorElement(
            TRPResources.formatString("trp.ebxml.ex.0050",
                                    EBXML_NODE_NAME, "RefToMessageId")
            , TRPResources.getXmlLang() , 1,
            2));
    }


    // This class's errors go into the list before the superclass's.
    super.buildErrorList(errList);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Section:  Getters and Setters
  ///////////////////////////////////////////////////////////////////////////////


  /**
   * Get Message Id of the message being queried.
   *
   * @return String
   */
  public String getRefToMessageId()
  {
    if (_refToMessageId != null) {
      return _refToMessageId.getNodeValue();
    } else {
      return null;
    }
  }

  /**
    * Sets the refToMessageId
    *
    * @param refToMessageId is reference to the message being queried
    */
  public void setRefToMessageId(String refToMessageId)
    throws TRPSOAPException
  {
    // Null clears the reference, and buildErrorList then reports RefToMessageId as missing.
    if (refToMessageId == null) {
      _refToMessageId = null;
    } else if (_refToMessageId == null) {
      // The first value creates an element that is URL-encoded on output, which matches the
      // decoding in getStatusRequest.
      _refToMessageId = new SimpleElement ("RefToMessageId", refToMessageId,
                                         TRPConstants.NS_EBXML, true);

    } else {
      // Later values reuse the element and keep its namespace and encoding flag.
      _refToMessageId.setNodeValue(refToMessageId);
    }
  }

  protected void setRefToMessageId(SimpleElement refToMessageId)
    throws TRPSOAPException
  {
    if (refToMessageId == null) {
      _refToMessageId = null;
    } else {
      _refToMessageId = refToMessageId;
    }
  }

  public void setId(Attribute id)
  {
    _id = id;
  }

  public void setId(String idValue)
  {
    _id = this.getEBXMLAttr("id", idValue);
  }

  public Attribute getId()
  {
    return _id;
  }

  /**
   * Sets the version attribute.
   *
   * @param version is the version attribute
   */
  protected void setVersion(Attribute version) throws TRPSOAPException
  {
    _version = version;
  }

  /**
   * Sets the version attribute.
   *
   * @param versionValue is the version attribute value
   */
  protected void setVersion(String versionValue) throws TRPSOAPException
  {
    // A null or empty value clears the version. buildErrorList then reports it, just as it reports
    // any value other than exactly "2.0", such as "2" or " 2.0".
    if (versionValue != null && versionValue.length() > 0) {
      _version = this.getEBXMLAttr("version", versionValue);
    } else {
      _version = null;
    }
  }

  /**
   * Gets the version attribute.
   *
   * @return Attribute
   */
  public Attribute getVersion()
  {
    return _version;
  }


}
