/*
 * Builds an agreement model from a parsed XML document: the constructor keeps the document and
 * reads the root's cpaid and version attributes, then makes one PartyInfoObject per PartyInfo
 * element under the root. Each party object gets this agreement as its owner. Lookups walk the
 * parties in document order and return the first one that reports the requested party id.
 */
package com.renmeno.ebxml.cpa;

import com.renmeno.ebxml.logging.Logger;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The CPA represents the specifics of the conversation between the Parties.
 * It is the intersection of the objects that implement the CPP of the two parties.
 */
public class CollaborationProtocolAgreement
    implements Serializable, CpaXPathConstants
{
    private static Logger _log =
        Logger.getCpaLogger(CollaborationProtocolAgreement.class);
    
    private Document _cpaDoc;
    private String _cpaId;
    private String _cpaVersion;
    private Vector _partyInfos = new Vector();

    private static final String DEFAULT_CPA_VERSION = "1.0";

    /**
     * Parsing runs inside the constructor, so the document must be complete when passed in; the
     * object keeps a reference to it.
     */
    public CollaborationProtocolAgreement(Document cpaDoc)
        throws CpaException
    {
        if (_log.isTrace()) {
            _log.trace("cpa.enter.CollaborationProtocolAgreement");
        }
        _cpaDoc = cpaDoc;
        createCpaObject();
    }

    private void createCpaObject() throws CpaException
    {
        Element root = _cpaDoc.getRootElement();
        // With no root element, both id and version stay null; the "1.0" default applies only when
        // a root exists but lacks a version attribute.
        if (root != null) {
            _cpaId = root.attributeValue("cpaid");
            _cpaVersion = root.attributeValue("version");
            if (_cpaVersion == null) {
                _cpaVersion = DEFAULT_CPA_VERSION;
            }
        }

        List pInfos =
            _cpaDoc.selectNodes("/tp:CollaborationProtocolAgreement/tp:PartyInfo");
        // Fewer than two parties is logged and the method returns without throwing, so the object
        // is built with an empty party list and every getPartyInfo call returns null.
        if (pInfos.size() < 2) {
            _log.error("cpa.invalidPartyInfoCount", String.valueOf(pInfos.size()));
            return;
        }
        Iterator iter = pInfos.iterator();
        while (iter.hasNext()) {
            Element pInfo = (Element) iter.next();
            PartyInfoObject pInfoObj = new PartyInfoObject(this, pInfo);
            _partyInfos.addElement(pInfoObj);
        }
    }

    /**
     * Returns the first matching party in document order; a miss logs a warning and returns null.
     */
    public PartyInfoObject getPartyInfo(String partyId)
    {
        if (_log.isTrace()) {
            _log.trace("cpa.enter.getPartyInfo", partyId);
        }
        Enumeration e = _partyInfos.elements();
        while (e.hasMoreElements()) {
            PartyInfoObject p = (PartyInfoObject) e.nextElement();
            if (p.hasPartyId(partyId)) {
                return p;
            }
        }
        // warn if Party not found in CPA
        _log.warn("cpa.partyInfoNotFound", partyId);
        return null;
    }

    // Accessors
    public String getCpaId()
    {
        return _cpaId;
    }

    public String getCpaVersion()
    {
        return _cpaVersion;
    }

    /**
     * Returns the internal Vector itself, so changes made by a caller alter this agreement's party
     * list.
     */
    public Vector getPartyInfos()
    {
        return _partyInfos;
    }
}
