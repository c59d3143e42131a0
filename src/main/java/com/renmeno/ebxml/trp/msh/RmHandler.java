package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.util.Properties;

/**
 * Internal interface for RM handling between MSH and RM.
 */
public interface RmHandler {
    
    // Receiving status codes:
    /**
     * Indicates that the message received is
     * new.
     */
    public final static int REC_CODE_NEW = 100;
    /**
     * Indicates that the message received has
     * already been received and has been handled. 
     */
    public final static int REC_CODE_DUPLICATE_HANDLED = 101;
    /**
     * Indicates that the message received has 
     * already been received, but has not been handled.
     */
    public final static int REC_CODE_DUPLICATE_NOT_HANDLED = 102;
    
    /**
     * Destructor
     */
    public void destroy();
    
    /**
     * Indicates to the RM handler a message has been 
     * received.
     * @param msg The message just received
     * @param recProps Properties of the (this) receiving end, for the message just received. 
     * @return One of the REC_CODE_* constants. See those.
     */
    public int receivedMessage(EBXMLMessage msg, MsProperty recProps) throws TRPException;

    /**
     * Gets the message properties for a message
     * @param cpaId The cpa
     * @param messageId The messageId
     * @return Properties for that message, or null if unknown. 
     */
    public Properties getMessageProperties(String cpaId,
                                           String messageId) throws TRPException;

    /**
     * Gets the previously sent message.
     */
    public EBXMLMessage getSentMessage(String cpaId,
                                       String messageId) throws TRPException;

    /**
     * Gets the message time for the previosly sent message
     * which has the given cpaId and messageId.
     */
    public String getMessageTime(String cpaId,
                                 String messageId) throws TRPException;

    /**
     * Send a message through an RM, either asynch or
     * synch.
     * @param receiverURI The URI of the receiver.
     * @param msg the message to send
     * @param toCpaProps Properties for the other end of the message
     * @param bSyncReply Whether or not we should be synchronous. 
     */
    public void send(String receiverURI,
                     EBXMLMessage msg, 
                     MsProperty toCpaProps,
                     boolean bSyncReply) throws TRPSOAPException,TRPException;

    /**
     * Both the sender and receiver callled this if they receive an error or an acknowledment
     * These errors and acks might be from other RM's as well.  This function handles them.
     */
    public void receivedErrorOrAcknowledgment(EBXMLMessage msg) throws TRPException;
}
