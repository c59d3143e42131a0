package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import java.util.Properties;

import javax.xml.soap.SOAPMessage;

/**
 * This interface is for handling the received messages.
 *
 */
public interface ReceiverHandler
{
   /**
    * Process the received message.
    */
   SOAPMessage processMessage(EBXMLMessage msg,
         Cpa cpa, MsProperty msProperty, RmHandler rmHandler,
         NrHandler nrHandler) throws TRPSOAPException, TRPException;

   /**
    * Submits the message to the internal consumers.
    */
   SOAPMessage submitMessageToConsumer(EBXMLMessage mshMessage,
         boolean bSendReceiptAcknowledgment)
         throws TRPSOAPException, TRPException;

   /**
    * Send back an acknowledgment message that was requested by sender.
    */
   void sendAsyncAckMsg( Cpa cpa, EBXMLMessage reqMsg,
                         EBXMLMessage ackMsg)
      throws TRPSOAPException, TRPException;

   /**
    * Store a reference of a sync-reply message returned.
    */
   void storeSyncMessageReturned( EBXMLMessage reqMsg,
                                     EBXMLMessage returnedMsg,
                                     Cpa cpa, MsProperty msProperty,
                                     RmHandler rmHandler)
      throws TRPSOAPException, TRPException;

   /**
    * Reports a delivery failure of the message with the given properties.
    */
   void reportDeliveryFailure( Properties msgSentProps)
      throws TRPSOAPException, TRPException;

   /**
    * Destroys all the objects that this object holds.
    */
   void destroy();


}
