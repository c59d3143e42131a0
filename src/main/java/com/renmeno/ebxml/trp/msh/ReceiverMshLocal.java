package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.util.Properties;

import javax.ejb.EJBLocalObject;
import javax.xml.soap.SOAPMessage;

/**
 * Local interface for Enterprise Bean: ReceiverMshLocal
 */
public interface ReceiverMshLocal extends EJBLocalObject {
    
    /**
     * Processes a received message.
     *  
     *  @param msg The received message
     *  @param theCpa The appropriate CPA
     *  @param recProps Properties for the receiving End of the message
     *  @param rm Reference to the rm handler
     *  @param nr Reference to the nr handler.
     *  @return a Soap message to send back as a response, or null if nothing to send back 
     */
    public SOAPMessage processMessage(EBXMLMessage msg,
                                      Cpa theCpa,
                                      MsProperty recProps,
                                      RmHandler rm,
                                      NrHandler nr) throws TRPSOAPException,TRPException;
    
    /**
     * Sends a response message (whether an ack or error) for an
     * asynchronous send.
     * @param theCpa The CPA
     * @param origMsg The original message
     * @param ackMsg The acknowledgment message
     */
    public void sendAsyncAckMsg(Cpa theCpa,
                                EBXMLMessage origMsg,
                                EBXMLMessage ackMsg) throws TRPSOAPException,TRPException;
    
    /**
     * Stores and returns a synchronous acknowledgement/response
     * message, which is not necessarily an ack but may be an
     * error or a new document.
     * @param theCpa The CPA
     * @param origMsg The oringal message which this is in response to.
     * @param resMsg The result message handled synchronously based on
     * the original message. May be an error, acknowlegement, or new document. 
     * @param recProps Properties of the receiving end for this message
     * @param rm Reference to rm handler
     */
    public void storeSyncMessageReturned(EBXMLMessage origMsg,
                                         EBXMLMessage resMsg,
                                         Cpa theCpa,
                                         MsProperty recProps,
                                         RmHandler rm) throws TRPSOAPException,TRPException;
    
    /**
     * Reports a delivery failure
     * @param origMsgProps properties of the message whose delivery failed
     */
    public void reportDeliveryFailure(Properties origMsgProps) throws TRPException;
    
    /**
     * Sends a message onto the Consumer.
     * @param msg the message
     * @param bSyncReply Specifies whether a sync reply returned by the consumer
     *                   is expected or not.
     * @return a soap message for a sync response or errors, or null otherwise
     */
    public SOAPMessage submitMessageToConsumer(EBXMLMessage msg, boolean bSyncReply) throws TRPSOAPException,TRPException;
}
