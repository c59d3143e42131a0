/*
 * Models the ebXML SyncReply header element, which has no children and carries only id, version
 * and the SOAP mustUnderstand and actor attributes. The public constructor fills all four with the
 * same literals that the checks expect. getSyncReply finds the element under a DOM node and
 * replaces each attribute with the value the node holds. buildErrorList compares version,
 * mustUnderstand and actor with their required values, adds one error for each mismatch, and then
 * runs the superclass's own checks.
 */
package com.renmeno.ebxml.trp.packaging;

import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SyncReply extends EBXMLElement
{
    public static final String EBXML_NODE_NAME = "SyncReply";

    //Attribute field
    protected Attribute _id;
    protected Attribute _version;
    protected Attribute _mustUnderstand;
    protected Attribute _actor;

    //Contains the names of the attribute type member fields.
    private static final String[] ATTRIBUTE_FIELDS =
    {
        "_id", "_version", "_mustUnderstand", "_actor"
    };

    //Contains legal must understand elements.
    private static final String[] ACCEPTABLE_ELEMENTS =
    {
    };

    /**
     * The defaults here are the same literals buildErrorList compares against: mustUnderstand 1,
     * the next-actor URI and version 2.0.
     */
    public SyncReply() throws TRPSOAPException
    {
        super();
        setMustUnderstand("1");
        setActor("http://schemas.xmlsoap.org/soap/actor/next");
        setVersion("2.0");
        setId("SyncReply-ID");
    }

    public static SyncReply getSyncReply(Node reqNode) throws TRPSOAPException
    {
        Node syncNode;

        // The element is looked up in the message-header schema namespace; if it is absent, the
        // method returns null.
        syncNode = Utils.findNode((Element)reqNode, "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd", EBXML_NODE_NAME);

        if (syncNode != null)
        {
            SyncReply sync = new SyncReply();
            // mustUnderstand and actor are read in the SOAP envelope namespace, while version and
            // id are read in the ebXML namespace.
            sync.setMustUnderstand(Attribute.getAttribute(syncNode, TRPConstants.NS_SOAP_ENV, "mustUnderstand"));
            sync.setActor(Attribute.getAttribute(syncNode, TRPConstants.NS_SOAP_ENV, "actor"));
            sync.setVersion(Attribute.getAttribute(syncNode, TRPConstants.NS_EBXML, "version"));
            sync.setId(Attribute.getAttribute(syncNode, TRPConstants.NS_EBXML, "id"));
            checkMustUnderstands((Element)syncNode, ACCEPTABLE_ELEMENTS);
            sync.verify();
            return sync;
        }
        return null;
    }

    public String getNodeName()
    {
        return EBXML_NODE_NAME;
    }

    public String[] getAttributeClassFields()
    {
        return ATTRIBUTE_FIELDS;
    }

    public void verify() throws TRPSOAPException
    {
    }

    public void buildErrorList(ErrorList errList) throws TRPSOAPException{
        if (_version == null || !_version.getValue().equals("2.0"))
        {
            errList.addErrorElement(new ErrorElement(TRPResources.formatString("trp.ebxml.ex.0052",
                                                                               "SyncReply",
                                                                               "version",
                                                                               "2.0"),
                                                                               TRPResources.getXmlLang(),
                                                                               1,
                                                                               1));
        }

        // Accepts 1, or true in any letter case: TRUE passes, while 0, false or a missing
        // attribute adds an error with codes 1 and 2.
        if (_mustUnderstand == null || !(_mustUnderstand.getValue().equals("1") || _mustUnderstand.getValue().equalsIgnoreCase("true")))
        {
            errList.addErrorElement(new ErrorElement(TRPResources.formatString("trp.ebxml.ex.0052",
                                                                               "SyncReply",
                                                                               "mustUnderstand",
                                                                               "1"),
                                                                               TRPResources.getXmlLang(),
                                                                               1,
                                                                               2));

        }

        // The actor must equal the next-actor URI exactly; any other value, or none, adds an error
        // with the same codes as the mustUnderstand check.
        if (_actor == null || !_actor.getValue().equals("http://schemas.xmlsoap.org/soap/actor/next"))
        {
            errList.addErrorElement(new ErrorElement(TRPResources.formatString("trp.ebxml.ex.0052",
                                                                               "SyncReply",
                                                                               "actor",
                                                                               "http://schemas.xmlsoap.org/soap/actor/next"),
                                                                               TRPResources.getXmlLang(),
                                                                               1,
                                                                               2));

        }
        super.buildErrorList(errList);
    }

    public void setId(Attribute id)
    {
        _id = id;
    }

    public void setId(String idValue)
    {
        _id = getEBXMLAttr("id", idValue);
    }

    public Attribute getId()
    {
        return _id;
    }

    protected void setVersion(Attribute version) throws TRPSOAPException
    {
        _version = version;
    }

    protected void setVersion(String versionValue) throws TRPSOAPException
    {
        if (versionValue != null && versionValue.length() > 0)
        {
            _version = getEBXMLAttr("version", versionValue);
        }
        else
        {
            _version = null;
        }
    }

    public Attribute getVersion()
    {
        return _version;
    }

    protected void setMustUnderstand(Attribute mustUnderstand) throws TRPSOAPException
    {
        _mustUnderstand = mustUnderstand;
    }

    protected void setMustUnderstand(String mustUnderstandValue) throws TRPSOAPException
    {
        // A null or empty string clears the attribute, which buildErrorList then reports as an
        // error.
        if (mustUnderstandValue != null && mustUnderstandValue.length() > 0)
        {
            _mustUnderstand = Attribute.getAttribute("mustUnderstand", mustUnderstandValue, TRPConstants.NS_SOAP_ENV);
        }
        else
        {
            _mustUnderstand = null;
        }
    }

    public Attribute getMustUnderstand()
    {
        return _mustUnderstand;
    }

    protected void setActor(Attribute actor) throws TRPSOAPException
    {
        _actor = actor;
    }

    protected void setActor(String actorValue) throws TRPSOAPException
    {
        // Same rule as setMustUnderstand with the test inverted: null or an empty string clears
        // the actor.
        if (actorValue == null || actorValue.length() <= 0)
        {
            _actor = null;
        }
        else
        {
            _actor = Attribute.getAttribute("actor", actorValue, TRPConstants.NS_SOAP_ENV);
        }
    }

    public Attribute getActor()
    {
        return _actor;
    }
}
