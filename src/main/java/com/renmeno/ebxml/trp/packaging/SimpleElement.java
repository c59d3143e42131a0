package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.msh.MshUtils;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A named element that holds only a text value. After construction the name and value are never
 * null; the namespace may be null.
 */
public class SimpleElement extends EBXMLElement
{
    private String      _nodeName;
    private String      _nodeValue;
    private Namespace   _nameSpace;
    private boolean     _bUrlEncoded;

    /**
     * Constructor for SimpleElement that uses the default ebxml
     * namespace.
     */
    public SimpleElement (String nodeName, String nodeValue)
    {
	   setNodeName (nodeName);
	   setNodeValue (nodeValue);
           setNamespace (TRPConstants.NS_EBXML);
    }

    /**
     * Constructor for SimpleElement accepting namespace.
     */
    public SimpleElement (String nodeName, String nodeValue, Namespace nameSpace)
    {
	   setNodeName (nodeName);
	   setNodeValue (nodeValue);
           setNamespace (nameSpace);
    }

    /**
     * Constructor for SimpleElement accepting namespace and a flag
     * that indicates whether to use URLEncoding or not.
     */
    public SimpleElement (String nodeName, String nodeValue, Namespace nameSpace,
                          boolean bUrlEncoded)
    {
	   setNodeName (nodeName);
	   setNodeValue (nodeValue);
           setNamespace (nameSpace);
           setUrlEncoded (bUrlEncoded);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Section:  DOMParseable overrides
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Method returns text data, if any for this class.
     *
     * @return String
     */

    public String getCharacterData()
    {
        // The value is stored decoded and is only encoded when written, so getNodeValue and
        // getCharacterData differ when the flag is set.
        if (_bUrlEncoded) {
            return MshUtils.encodeURL (_nodeValue);
        } else {
            return _nodeValue;
        }
    }

    //////////////////////
    // EBXMLElement overrides
    //////////////////////

    /**
     * The node name is the XML tag info for the element.
     */
    public String getNodeName()
    {
        return _nodeName;
    }

    /**
     * The node name is the XML tag info for the element.
     */
    public void setNodeName(String nodeName)
    {
        if (nodeName == null)
	   throw new NullPointerException ("SimpleElement: nodeName was null");

        this._nodeName = nodeName;
    }

    /**
     * Method returns the content of the element.
     *
     * @return String
     */
    public String getNodeValue()
    {
        return _nodeValue;
    }

    /**
     * Method sets the content of the element.
     *
     * Throws NullPointerException if the value passed is null.
     */
    public void setNodeValue(String nodeValue)
    {
        if (nodeValue == null)
           throw new NullPointerException ("SimpleElement: nodeValue was null");

        this._nodeValue = nodeValue;
    }

    /**
     * Method to get the namespace of the element.
     *
     * @return Namespace
     */
    public Namespace getNamespace()
    {
        return _nameSpace;
    }

    /**
     * Method to set the namespace of the element.
     */
    public void setNamespace(Namespace nameSpace)
    {
        this._nameSpace = nameSpace;
    }

    /**
     * Indicates whether this element is encoded using URL encoding
     * when written to an XML Document.
     */
    public boolean isUrlEncoded()
    {
        return _bUrlEncoded;
    }

    /**
     * Method to set whether the element is URL encoded.
     */
    public void setUrlEncoded (boolean bUrlEncoded)
    {
        _bUrlEncoded = bUrlEncoded;
    }


    //////////////////////
    // Static Methods
    //////////////////////

    /**
     * Utility method for finding and returning SimpleElement.
     *
     * @param nn the element node to search
     * @param ns Namespace of child node to find
     * @param name the QName of the child node to find
     *
     * @return SimpleElement, if found, otherwise null
     */
    static public SimpleElement getSimpleElement (Node nn, Namespace ns, String name)
    {
        return getSimpleElement (nn, ns, name, false);
    }

    /**
     * Utility method for finding and returning SimpleElement.
     *
     * @param nn the element node to search
     * @param ns Namespace of child node to find
     * @param name the QName of the child node to find
     * @param bUrlEncoded indicates whether to use URLEncoding
     *
     * @return SimpleElement, if found, otherwise null
     */
    static public SimpleElement getSimpleElement (Node nn, Namespace ns, String name, boolean bUrlEncoded)
    {
      // A null namespace searches with a null URI.
      String nsString = null;

      if (ns != null) {
        nsString = ns.getURI();
      }

      if (name != null) {
        // nn is cast to Element, so passing any other kind of Node throws ClassCastException.
        String value = Utils.getTextValueOfChildNode ((Element)nn, nsString, name);

        // Empty text is treated like an absent child and yields null, so callers cannot tell the
        // two cases apart.
        if (value != null && value.length() > 0) {
          if (bUrlEncoded) {
            // Decoding here pairs with the encoding in getCharacterData, so the value survives a
            // read and a later write. The element keeps the flag only when decoding was requested.
            return (new SimpleElement (name, MshUtils.decodeURL (value),
                                       ns, bUrlEncoded));
          } else {
            return (new SimpleElement (name, value, ns));
          }
        }
      }

      return null;
    }

    /**
     * Method verifies that the object contains all of the required values.
     * Throws an exception if not.
     */
    public void verify() throws com.renmeno.ebxml.trp.utils.TRPSOAPException
    {
    }


    public String toString()
    {
        if (_nameSpace != null) {
            // Without a namespace the prefix is left out, for example "RefToMessageId [abc]".
            return _nameSpace.getPrefix() + ":" + _nodeName + " [" + _nodeValue + "]";
        } else {
            return _nodeName + " [" + _nodeValue + "]";
        }
    }
}
