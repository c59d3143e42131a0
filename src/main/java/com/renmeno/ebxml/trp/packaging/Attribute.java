package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An object representation of an Attribute in an xml document. This class has
 * easy access to the value of the Attribute, overloaded constructors, and
 * various helper methods.
 * 
 */
public class Attribute implements Serializable {
    private String _name;
    private String _value;
    private Namespace _nameSpace;

    /**
     * Constructor for an attribute that is not in a namespace
     */
    public Attribute(String name, String value) throws NullPointerException {
        // A null or empty name or value throws NullPointerException. That is why an empty value
        // can only be produced through setEmptyValue.
        _name = name;
        _value = value;
        if (_name == null || _name.length() == 0) {
            throw new NullPointerException("Attribute: null name!");
        }
        if (_value == null || _value.length() == 0) {
            throw new NullPointerException("Attribute: null value!");
        }
    }
    
    /**
     * Constructor for an attribute that is in a namespace where we already have the Namespace object.
     */
    public Attribute(String name, String value, Namespace nameSpace) throws NullPointerException {
        this(name,value);
        _nameSpace = nameSpace;
    }

    /**
     * Constructor for an attribute that is in a namespace
     */
    public Attribute(String name, String value, String nameSpace,
            String nameSpaceURI) throws NullPointerException {
        this(name, value);
        _nameSpace = Namespace.getNamespace(nameSpace, nameSpaceURI);
    }

    /**
     * Returns the name of the Attribute
     */
    public String getName() {
        return _name;
    }

    public Namespace getNamespace() {
        return _nameSpace ;
    }
    
    /**
     * Returns the name of the Attribute qualified with the namespace prefix.
     */
    public String getQualifiedName() {
        if (_nameSpace != null) {
            return _nameSpace.getPrefix() + ":" + _name ;
        } else {
            return _name ;
        }
    }

    /**
     * Returns the value of the Attribute
     */
    public String getValue() {
        return _value;
    }

    public void setEmptyValue() {
        _value = "";
    }

    public void writeTo(Writer sink) throws IOException {
        sink.write(getTextAttribute());
    }

    /**
     * Returns an Attribute in the given namespace, or null if name or value is null
     */
    public static Attribute getAttribute(String name, String value,
            Namespace ns) {
        // Only a null name or value gives null. An empty value still throws from the constructor.
        if (name == null || value == null) {
            return null;
        }
        return new Attribute(name, value, ns);
    }

    public static Attribute getAttribute(Node node, Namespace ns, String name) {
        return getAttribute(node, ns, name, false);
    }

    /**
     * getAttribute utility method for retrieving attributes from XML DOM
     */
    public static Attribute getAttribute(Node node, Namespace ns, String name, boolean bAllowEmptyValue) {
        if (name != null && name.length() > 0) {
            // node must be an Element, or this cast throws ClassCastException.
            Element el = (Element) node ;
            String value = null ;
            if (ns != null) {
                value = el.getAttributeNS(ns.getURI(),name);
            } else {
                value = el.getAttribute(name);
            }
            // DOM returns "" for an absent attribute, so absent and empty are treated alike unless
            // bAllowEmptyValue is set.
            if (value != null && value.length() > 0) {
                return new Attribute(name, value, ns);
            } else if (bAllowEmptyValue) {
                // hasAttribute tells an explicitly empty attribute apart from a missing one.
                if ((ns != null && el.hasAttributeNS(ns.getURI(), name)) ||
                    (ns == null && el.hasAttribute(name))) {
                    // If the attribute was explicitly included to
                    // have an empty String value we create one
                    Attribute tmp = new Attribute(name,"none",ns);
                    // The constructor rejects "", so the Attribute is built with a non-empty value
                    // and then emptied.
                    tmp.setEmptyValue() ;
                    return tmp;
                }
            }
        }
    
        return null ;
    }
    
    /**
     * Returns the Attribute in a text form, name="value".
     */
    public String getTextAttribute() {
        return getQualifiedName() + "=\"" + Utils.normalize(_value) + "\"";
    }

    /**
     * Hash code built from the name and value of the Attribute.
     */
    public int hashCode() {
        // The namespace is left out, which stays consistent with equals. For example, name "a"
        // (hash 97) and value "b" (hash 98) give "97_98".hashCode().
        String hash1 = _name.hashCode() + "" ;
        String hash2 = _value.hashCode() + "" ;
        String hash3 = hash1 + '_' + hash2 ;
        return hash3.hashCode();
    }
    
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Attribute) {
            Attribute attr = (Attribute)obj ;
            // An attribute with a namespace never equals one without, even when the name and value
            // match.
            if (getNamespace() == null && attr.getNamespace() == null ) {
                return (getName().equals(attr.getName())
                        && getValue().equals(attr.getValue()));
            } else if (getNamespace() != null && attr.getNamespace() !=null) {
                return (getName().equals(attr.getName())
                        && getValue().equals(attr.getValue())
                        && getNamespace().equals(attr.getNamespace()));
            }
        }
        return false;
    }
    
    public String toString() {
        return getTextAttribute() ;
    }
}
