package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Schema represents the ebxml messaging protocol Schema element. This is an ebxml defined class, and <b>should not be extended.</b>
 *
 */
public class Schema extends EBXMLElement 
{
  /**
   * Names of the attribute fields returned by getAttributeClassFields; renaming either field means
   * updating ATTRIBUTE_FIELDS as well.
   */
  public static final String EBXML_NODE_NAME = "Schema";

  // Attributes
  public static final String ATTR_LOCATION = "location";

  protected Attribute _location;
  protected Attribute _version;

  private static final String[] ATTRIBUTE_FIELDS = {"_location",
                                                    "_version"};

  /**
   * Default constructor.
   */
  public Schema()
  {
    super ();
  }

  /**
   * Constructor accepts attributes.
   *
   * @param location the Schema location
   * @param version the Schema version
   *
   * @exception TRPSOAPException
   */
  public Schema(String location, String version) throws TRPSOAPException
  {
    super();

    setLocation (location);
    setVersion (version);
  }

  /**
   * Looks for the Schema child in the ebXML message header namespace and returns null when there
   * is none. An attribute missing from the node leaves its field null instead of failing here.
   */
  public static Schema getSchema (Node ParentNode)
    throws TRPSOAPException
  {
    Node sNode = Utils.findNode ((Element)ParentNode,
                                 "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd",
                                 EBXML_NODE_NAME);
    if (sNode != null) {
      Schema sch = new Schema();

      // get _location attribute
      sch.setLocation (Attribute.getAttribute (sNode, TRPConstants.NS_EBXML,
                                               ATTR_LOCATION));

      // get _version attribute
      sch.setVersion (Attribute.getAttribute (sNode, TRPConstants.NS_EBXML,
                                              "version"));

      // verify checks nothing, so a Schema without a location is still returned. The missing
      // location is reported only by buildErrorList.
      sch.verify();
      return(sch);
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
   * Reports a missing or empty location; the version is not checked. This class's error goes into
   * the list before any the superclass adds.
   */
  public void buildErrorList(ErrorList errList)  throws TRPSOAPException
  {
    // Location is required
    if((_location == null) || (_location.getValue().length() == 0))
      errList.addErrorElement(
          new ErrorElement(
              TRPResources.formatString("trp.ebxml.ex.0051",
                                        EBXML_NODE_NAME, ATTR_LOCATION) ,
                                        TRPResources.getXmlLang() ,
                                        1,
                                        2));
    super.buildErrorList(errList);
  }


  /**
   * Set the location attribute.
   *
   * @param location the location attribute value
   *
   * @exception TRPSOAPException
   */
  public void setLocation(String location) throws TRPSOAPException
  {
    // A null location leaves the current value unchanged instead of clearing it.
    if (location != null) {
      _location = this.getEBXMLAttr(ATTR_LOCATION, location);
    }
  }

  /**
   * Set the location attribute.
   *
   * @param location the location attribute
   *
   * @exception TRPSOAPException
   */
  public void setLocation(Attribute location) throws TRPSOAPException
  {
    _location = location;
  }

  /**
   * Method returns the location attribute.
   *
   * @return Attribute
   */
  public Attribute getlocation()
  {
    return _location;
  }

  /**
  * Sets the version attribute.
  *
  * @param version is the Attribute object
  */
  public void setVersion(Attribute version)
  {
    _version = version;
  }

  /**
   * Sets the version attribute.
   *
   * @param versionValue is the version attribute value
   */
  public void setVersion(String versionValue)
  {
    _version = this.getEBXMLAttr ("version", versionValue);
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
