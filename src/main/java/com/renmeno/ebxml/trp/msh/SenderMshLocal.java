package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.util.Properties;

import javax.ejb.EJBLocalObject;
import javax.xml.soap.SOAPMessage;

/**
 * The Local interface for this EJB.
 */
public interface SenderMshLocal extends EJBLocalObject {

    /**
     * Receive a message to be sent from another part of the ebXML stack.
     * <ul>
     * <li>Sends the message to receiverURI.
     * <li>receiverURI must be specified.
     * </ul>
     *
     * @param theCpa		Optional.  If supplied, only this CPA is used.
     * @param toCpaProps	The CPA MsProperties to use (assume these are appropriate
     *						for the message being sent.)
     * @param msg			The SOAP message to send.
     * @param receiverURI	Where to send the message.
     *
     * @return the return message if it was a synchronous send; otherwise, null.
     *
     * @exception TRPSOAPException if the reply contained a SOAPFault.
     * @exception TRPException if any errors occur.
     */
    public SOAPMessage sendMessage(Cpa theCpa, MsProperty toCpaProps, SOAPMessage msg, String receiverURI)
    throws TRPSOAPException, TRPException;

    /**
     * Handle a synchronous message returned from Reliable Messaging (rm).
     *
     * @param replyMsg The SOAP message to load the properties from.
     * @param origMsgProps the properties from the original message sent.
     *
     * @exception TRPSOAPException
     * @exception TRPException
     */
    public void handleRmReturnedSyncMsg(SOAPMessage replyMsg, Properties origMsgProps)
    throws TRPSOAPException, TRPException;

}
