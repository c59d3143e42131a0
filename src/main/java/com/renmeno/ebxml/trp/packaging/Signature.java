package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Signature represents the XML signature element as defined in XML Digital Signature Specification.
 *
 */
public class Signature extends EBXMLElement
{
  /**
   * This element is read from the XML signature namespace, not the ebXML one, and getNamespace
   * reports NS_DSIG to match.
   */
  public static final String EBXML_NODE_NAME = "Signature";
  public static final String ELEM_SIGNATURE_VALUE = "SignatureValue";
  public static final String ELEM_SIGNED_INFO = "SignedInfo";


  //
  // Elements
  protected SimpleElement _signatureValue;
  protected VectorElement _references;

  private static final String[] ELEMENT_FIELDS = {"_signatureValue",
                                                  "_references"};



  /**
   * Default constructor.
   *
   * Signatures are created when parsing a packaged message.
   *
   */
   protected Signature()
   {
     // Because this is protected, code outside the package and subclasses can only get instances
     // from getSignature.
     super();
   }

   public static Signature getSignature (Node ParentNode)
     throws TRPSOAPException
   {
     Node sigNode = Utils.findNode ((Element)ParentNode,
                                  "http://www.w3.org/2000/09/xmldsig#",
                                  EBXML_NODE_NAME);
     if (sigNode != null) {
       Signature sig = new Signature();


       // Get SignatureValue
       sig.setSignatureValue(SimpleElement.getSimpleElement (sigNode,
                                                      TRPConstants.NS_DSIG,
                                                      ELEM_SIGNATURE_VALUE));
       // Get SignedInfo
       Element elem = (Element)
           Utils.findNode((Element)sigNode, "http://www.w3.org/2000/09/xmldsig#",
                          ELEM_SIGNED_INFO);

       // A missing SignedInfo leaves the references null, and getReferences then returns null
       // instead of an empty Vector.
       if ( elem != null) {
         // Get References subelement
         sig.setReferences(DSReference.getAllDSReferences(elem));
       }

       // getSimpleElement returns null both for an absent SignatureValue and for one with empty
       // text, so verify fails in both cases.
       sig.verify();
       return(sig);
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
   * Method returns the Namespace for this element.
   *
   * @return Namespace
   */
  public Namespace getNamespace()
  {
    return TRPConstants.NS_DSIG;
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
   * Method verifies that the signature value is present.
   * Throws an exception if not.
   *
   * @exception TRPSOAPException
   */
  public void verify() throws TRPSOAPException
  {
    if(_signatureValue == null) {
        throw new TRPSOAPException (TRPConstants.FAULT_CODE_CLIENT,
                                  "ds:Signature: content was empty.");
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Section:  Getters and Setters
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * Method returns the signature value
   *
   * @return String
   */
  public String getSignatureValue()
  {
    if (_signatureValue != null) {
      return _signatureValue.getNodeValue();
    } else {
      return (null);
    }
  }

  protected void setSignatureValue(SimpleElement signatureValue)
  {
    _signatureValue = signatureValue;
  }

  /**
   * Method returns a list of the Reference in this ds:Signature
   *
   * @return Vector
   */
  public Vector getReferences()
  {
    if (_references == null) {
      return null;
    }
    else {
      return _references.getNodeValues();
    }
  }

  public VectorElement getReferenceElements()
  {
      return _references;
  }

  /**
   * Sets the list of Reference in this ds:Signature
   *
   * @param refs are the Reference elements for this object
   *
   * @exception TRPSOAPException
   */
  public void setReferences(VectorElement refs)
      throws TRPSOAPException
  {

    _references = refs ;
  }
}
