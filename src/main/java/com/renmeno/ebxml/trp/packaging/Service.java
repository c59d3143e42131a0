package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Service represents the ebxml messaging protocol Service element. This is an ebxml defined class, and <b>should not be extended.</b>
 *
 */
public class Service extends EBXMLElement
{
  private static Logger _log = Logger.getTrpLogger(
          Service.class);

  public static final String EBXML_NODE_NAME = "Service";

  // Core data
  private String _nodeValue;

  // Attributes
  protected Attribute _type;

  private static final String[] ATTRIBUTE_FIELDS = {"_type"};



  public Service()
  {
    super();
  }

  public Service(String nodeValue) throws TRPSOAPException
  {
    super();
    setNodeValue(nodeValue);
  }

  public Service(String nodeValue, Attribute type) throws TRPSOAPException
  {
    super();
    setNodeValue(nodeValue);
    setType(type);
  }

  public Service(String nodeValue, String attributeValue) throws TRPSOAPException
  {
    super();
    setNodeValue(nodeValue);

    // A null or empty type string leaves _type null, so buildErrorList treats the value as a URI
    // reference.
    if (attributeValue != null && attributeValue.length() > 0) {
      setType(this.getEBXMLAttr("type", attributeValue));
    }
  }

  public static Service getService (Node ParentNode)
    throws TRPSOAPException
  {
    Node ServiceNode = Utils.findNode ((Element)ParentNode,
                                 "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd",
                                 EBXML_NODE_NAME);

    if (ServiceNode != null) {
      String nodeValue = Utils.getTextValueOfNode(ServiceNode);

      // Get the Service Type attribute
      Attribute type = Attribute.getAttribute(ServiceNode,
                                              TRPConstants.NS_EBXML,
                                              "type");

      // The constructor rejects empty text before verify runs, so an empty Service element fails
      // here with a client fault.
      Service serv = new Service(nodeValue, type);

      serv.verify();
      return(serv);
    } else {
      return(null);
    }
  }

  /**
   * Method returns the name of this class.
   *              (The tag that represents this class)
   *
   * @return String
   */
  public String getNodeName()
  {
    return EBXML_NODE_NAME;
  }

  /**
   * Method returns text data, if any for this class.
   *
   * @return String
   */
  public String getCharacterData()
  {
    return _nodeValue;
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
    // Service Name is required
    if((_nodeValue == null) || (_nodeValue.length() == 0)) {
        // Only an instance from the default constructor can reach this, because setNodeValue
        // already rejects null and empty values.
        throw new TRPSOAPException (TRPConstants.FAULT_CODE_CLIENT,
                                  "Service: content was empty.");
    }
  }


  /**
   * With no type, or with type uriReference in any letter case, the value must contain a colon
   * that is neither first nor last. Only the first colon is checked: "urn:x" passes, while ":x",
   * "x:" and "abc" are reported. Any other type skips the check.
   */
  public void buildErrorList(ErrorList errList)  throws TRPSOAPException
  {
    // If the type is absent or uriReference, check that the value contains
    // a colon that is neither its first nor its last character
    if ((_type == null) || (_type.getValue().equalsIgnoreCase("uriReference"))) {
      int index = _nodeValue.indexOf(':');
      if (index == -1 || index == 0 || index == (_nodeValue.length() - 1)) {
          if (_log.isDebug()) {
              _log.debug ("trp.ebxml.log.0020", _nodeValue, EBXML_NODE_NAME);
          }
        errList.addErrorElement(
            new ErrorElement(
                TRPResources.formatString("trp.ebxml.ex.0003",
                                        EBXML_NODE_NAME) ,
                                        TRPResources.getXmlLang() ,
                                        1,
                                        2));
      }
    }

    super.buildErrorList(errList);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Section:  Getters and Setters
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * Method returns the Service
   *
   * @return String
   */
  public String getNodeValue()
  {
    return _nodeValue;
  }

  /**
   * Method sets the String reference to the Service
   *
   * @param nodeValue is the content of the Service element
   *
   * @exception TRPSOAPException If nodeValue is null or 0 length
   */
  public void setNodeValue(String nodeValue) throws TRPSOAPException
  {
    // Null and empty values are rejected with a client fault. Whitespace-only text is accepted.
    if (nodeValue == null || nodeValue.length() == 0) {
        throw new TRPSOAPException (TRPConstants.FAULT_CODE_CLIENT,
                                  "Service: content was empty.");
    }

    _nodeValue = nodeValue;
  }

  public Attribute getType()
  {
    return _type;

  }
  public void setType(Attribute type)
  {
    _type = type ;
  }

  public void setType(String attributeValue)
  {
    _type = this.getEBXMLAttr("type", attributeValue);

  }
}
