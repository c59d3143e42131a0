package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.util.Properties;

import javax.xml.soap.SOAPMessage;

/**
 * This is an interface for a strategy to access the MSH 
 */
public interface SenderHandler {
    /**
     * Destructor 
     */
    public void destroy();

    /**
     * Interface to send the given message.
     * @param theCpa  The cpa to use for the send
     * @param toCpaProps  Properties of the to-channel to use for the send
     * @param message  The soap message to send
     * @param receiverUri  The receiver uri to send to.
     * @return SOAPMessage  The soap message response, or null if it cant
     */
    public SOAPMessage sendMessage(Cpa theCpa,
                                   MsProperty toCpaProps,
                                   SOAPMessage message,
                                   String receiverUri) throws TRPSOAPException, TRPException;
        
    /**
     * Causes the given synchronous reply message to be handled
     * synchronously, i.e. so we dont have to resend it and incur extra
     * overhead.
     * @param replyMsg A soap reply message. May be an error,
     * synchronous acknowledgement, or a reply document.
     * @param origMsgProps Properties of the message that this message is in respose to.
     * This information should be provided if at all possible for
     * efficiency's sake.
     */
    public void handleRmReturnedSyncMsg(SOAPMessage replyMsg, Properties origMsgProps) throws TRPSOAPException, TRPException;
}
