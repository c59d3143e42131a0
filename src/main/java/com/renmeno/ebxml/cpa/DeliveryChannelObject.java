/*
 * Holds the identifiers of one CPA delivery channel, which are set in the constructor, plus the
 * MessagingCharacteristics attribute strings copied in by setMessagingCharacteristics. All values
 * stay as raw strings with no parsing.
 */
package com.renmeno.ebxml.cpa;

import com.renmeno.ebxml.logging.Logger;

import java.io.Serializable;

import org.dom4j.Element;

/**
 * This class encapsulates information from a DeliveryChannel.
 *
 */
class DeliveryChannelObject implements Serializable, CpaXPathConstants {

    private static Logger _log = Logger.getCpaLogger(com.renmeno.ebxml.cpa.DeliveryChannelObject.class);

    DeliveryChannelObject (String chId, String trId, String docExId) {
        channelId = chId;
        transportId = trId;
        docExchangeId = docExId;
    }

    public String getChannelId () {
        return channelId;
    }

    public String getTransportId () {
        return transportId;
    }

    /**
     * dom4j's attributeValue returns null for an absent attribute, so each call overwrites all
     * five fields and clears any earlier value the element lacks. A null element throws
     * NullPointerException.
     */
    public void setMessagingCharacteristics (Element msgChars) {
        syncReplyMode = msgChars.attributeValue (XPATH_SYNCREPLYMODE_ATTR);
        ackRequested = msgChars.attributeValue (XPATH_ACKREQUESTED_ATTR);
        ackSignatureRequested = msgChars.attributeValue (XPATH_ACKSIGNATUREREQUESTED_ATTR);
        duplicateElimination = msgChars.attributeValue (XPATH_DUPLICATE_ELIMINATION_ATTR);
        actor = msgChars.attributeValue (XPATH_ACTOR_ATTR);
    }

    /**
     * These fields are package-private, so classes in this package can read them directly.
     */
    String channelId = null;
    String transportId = null;
    String docExchangeId = null;
    String syncReplyMode = null;
    String ackRequested = null;
    String ackSignatureRequested = null;
    String duplicateElimination = null;
    String actor = null;

}
