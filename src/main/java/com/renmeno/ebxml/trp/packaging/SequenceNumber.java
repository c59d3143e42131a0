package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents the SequenceNumber datatype
 *
 * SequenceNumber is a string that is an integer from 0 to 99999999
 *
 *
 */
public class SequenceNumber extends EBXMLElement
{
  public static final String EBXML_NODE_NAME = "SequenceNumber";
  public final static int MIN = 0;
  /**
   * The valid range is MIN to MAX inclusive, which is at most eight decimal digits.
   */
  public final static int MAX = 99999999;
  private int _number;

  //
  // Attributes
  protected Attribute _status;

  private static final String[] ATTRIBUTE_FIELDS = {"_status"};


  //
  // Constants
  public final static String ATTR_STATUS = "status";
  public final static String ATTR_RESET_VALUE = "Reset";
  public final static String ATTR_CONTINUE_VALUE = "Continue";

  // A status of continue yields the same value, so we will reuse this object
  private static Attribute STATUS_CONTINUE = getEBXMLAttr(ATTR_STATUS,
                                                          ATTR_CONTINUE_VALUE);


  /**
   * Default constructor.
   */
  public SequenceNumber()
  {
    super();
  }

  /**
  * Constructor accepts mandatory data.
  *
  * @param nodeValue is the content of the element
  * @param statusAttr is the status of the element
  *
  * @exception TRPSOAPException
  */
  public SequenceNumber(String nodeValue, Attribute statusAttr)
      throws TRPSOAPException
  {
    super();

    setNodeValue(nodeValue);
    setStatus(statusAttr);
  }

  /**
   * Constructor accepts mandatory data.
   *
   * @param nodeValue is the content of the element
   * @param statusAttr is the status of the element
   *
   * @exception TRPSOAPException
   */
  public SequenceNumber(int nodeValue, String statusAttr)
      throws TRPSOAPException
  {
    super();

    setNodeValue(nodeValue);

    // A null or empty status leaves _status null. verify or buildErrorList later picks Reset for 0
    // and Continue for any other number.
    if (statusAttr != null && statusAttr.length() > 0) {
      setStatus(this.getEBXMLAttr(ATTR_STATUS, statusAttr));
    }
  }

  /**
   * Method returns a SequenceNumber object
   * from the Node .
   *
   * @param ParentNode parent element
   *
   * @exception TRPSOAPException
   * @return SequenceNumber
   */
  public static SequenceNumber getSequenceNumber (Node ParentNode)
    throws TRPSOAPException
  {
    Node SequenceNumberNode = Utils.findNode ((Element)ParentNode,
        "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", EBXML_NODE_NAME);

    if (SequenceNumberNode != null) {
      // Get the node value
      String nodeValue = Utils.getTextValueOfNode(SequenceNumberNode);

      // Get the Status attribute
      Attribute status = Attribute.getAttribute(SequenceNumberNode, TRPConstants.NS_EBXML, ATTR_STATUS);

      // Empty, non-numeric or out-of-range text throws here. A missing status attribute is filled
      // in by verify.
      SequenceNumber sn = new SequenceNumber(nodeValue, status);

      sn.verify();
      return(sn);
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
   * Method returns the sequence number as text.
   *
   * @return String
   */
  public String getCharacterData()
  {
    // force string conversion
    return "" + _number;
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
  * Method sets a default status when none is present.
  *
  * @exception TRPSOAPException
  */
  public void verify() throws TRPSOAPException
  {
    if (_status == null) {
      // The default status depends on the number: 0 gives Reset and 5 gives Continue.
      _status = this.getEBXMLAttr(ATTR_STATUS,
                            (_number == 0) ? ATTR_RESET_VALUE : ATTR_CONTINUE_VALUE);
    }
  }
  ///////////////////////////////////////////////////////////////////////////////
  // Section:  Other class methods
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * Method sets a default status when none is present, and reports a
   * Reset status on a non-zero number as an error.
   *
   * @param errList the error list
   *
   * @exception TRPSOAPException
   */
  public void buildErrorList(ErrorList errList) throws TRPSOAPException
  {
    if ( _status == null) {
      _status = this.getEBXMLAttr(ATTR_STATUS,
                            (_number == 0) ? ATTR_RESET_VALUE : ATTR_CONTINUE_VALUE);
    } else if (_status.getValue().equals(ATTR_RESET_VALUE) && _number != 0){
        errList.addErrorElement(
        new ErrorElement(TRPResources.formatString("trp.ebxml.ex.0053",
                                        EBXML_NODE_NAME,
                                        ATTR_STATUS),
                                        TRPResources.getXmlLang() ,
                                        1,
                                        2));
    }



    super.buildErrorList(errList);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Section:  Getters and Setters
  ///////////////////////////////////////////////////////////////////////////////

  public int getNumber()
  {
    return _number;
  }

  /**
  * Method returns the content of the element.
  *
  * @return String
  */
  public String getNodeValue()
  {
    // force string conversion
    return "" + _number;
  }

  /**
  * Method sets the content of the element.
  *
  * @param nodeValue is the content of the element
  *
  * @exception TRPSOAPException
  */
  public void setNodeValue(int nodeValue) throws TRPSOAPException
  {
    // Is this a valid SequenceNumber?
    if (nodeValue < 0 || nodeValue > MAX) {
      // The bounds are inclusive: 0 and 99999999 pass, while -1 and 100000000 are rejected.
      throw new TRPSOAPException (TRPConstants.FAULT_CODE_CLIENT,
                                  "SequenceNumber: value was out of defined range.");
    }

    _number = nodeValue;
  }

  /**
   * Method sets the content of the element.
   * Will throw an exception if the String is not an integer, or if it is
   * out of the defined range.
   *
   * @param nodeValue is the content of the element
   *
   * @exception TRPSOAPException
   */
  public void setNodeValue(String nodeValue) throws TRPSOAPException
  {
    // Should not allow empty data
    if (nodeValue == null || nodeValue.length() == 0) {
        throw new TRPSOAPException (TRPConstants.FAULT_CODE_CLIENT,
                                  "SequenceNumber: content was empty.");
    }

    // Try to parse into integer
    try {
        // parseInt accepts a sign and leading zeros, so "+007" gives 7 and "-1" reaches the range
        // check. Text beyond int range, such as "9999999999", fails here and is reported as not an
        // integer.
        int value = Integer.parseInt(nodeValue);

        // A range failure from here is a TRPSOAPException, so the NumberFormatException handler
        // below does not catch it.
        setNodeValue(value);
    }
    catch (NumberFormatException ee) {
      throw new TRPSOAPException (TRPConstants.FAULT_CODE_CLIENT,
                                  "SequenceNumber: content is not an integer.");
    }
  }

  /**
   *  Increments the number, wrapping past MAX, and sets status to Continue
   */
  public void increment() {
    // 99999999 wraps to 0, and the status is still set to Continue rather than Reset.
    _number++;
    if (_number > MAX) {
      _number = MIN;
    }
    _status = STATUS_CONTINUE;
  }

  public Attribute getStatus()
  {
    return _status;
  }

  public void setStatus(Attribute status)
  {
    _status = status;
  }

  public void setStatus(String attributeValue)
  {
    _status = this.getEBXMLAttr(ATTR_STATUS, attributeValue);
  }



}
