package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.messaging.MessagingUtils;
import com.renmeno.ebxml.trp.packaging.AckRequested;
import com.renmeno.ebxml.trp.packaging.Description;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelope;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelopeHeader;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.From;
import com.renmeno.ebxml.trp.packaging.MessageData;
import com.renmeno.ebxml.trp.packaging.MessageHeader;
import com.renmeno.ebxml.trp.packaging.PartyId;
import com.renmeno.ebxml.trp.packaging.Service;
import com.renmeno.ebxml.trp.packaging.SyncReply;
import com.renmeno.ebxml.trp.packaging.Timestamp;
import com.renmeno.ebxml.trp.packaging.To;
import com.renmeno.ebxml.trp.security.SecurityTokens;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.utils.GUIDGenerator;

import java.util.Date;
import java.util.Properties;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * This class provides utility methods to send ping messages.
 * <p>
 *   This class provides an utility method to send a Ping message to a receiver.
 * </p>
 *
 */
public class PingHandler
   implements SenderThreadCB
{
   /**
    * Shared by all instances; the static createPingMessage logs through it too.
    */
   private static Logger _log = Logger.getTrpLogger( PingHandler.class);


   /**
    * Built once in the constructor and released by destroy(), so getPingMsg() returns null after
    * done().
    */
   private EBXMLMessage _pingMsg = null;
   private String _receiverURI = null;
   private boolean _bSyncReply = false;
   /**
    * Set only by receivedMessage(), and only when the response is a Pong; destroy() clears it
    * again.
    */
   private EBXMLMessage _pongMsg = null;
   /**
    * Once set to true it is never reset, so a failed instance stays failed.
    */
   private boolean _bPingFailed = false;


   /**
    * Constructs an instance for the specified parameters.
    *
    * @param theCpa   The Cpa object reference
    * @param cpaId   The cpaid string.
    * @param conversationId   The value of conversationId string.
    * @param fromPartyId   The  string of fromPartyId.
    * @param toPartyId   The  string of toPartyId.
    * @param bSyncReply   If true, the Ping message will be a synch-reply message.
    * @param bPerMsgAckReq   If true, the Ping message will request an Acknowledgment.
    * @param bPerMsgSignedAckReq   If true, the Ping message will request a Signed Acknowledgment.
    * @param receiverURI   The receiver's URI. If null, it will be looked up from cpa.
    * @throws TRPSOAPException   A wrapped SOAPException.
    * @throws TRPException   A TRPException.
    */
   public PingHandler( Cpa theCpa, String cpaId, String conversationId,
                       String fromPartyId, String toPartyId,
                       boolean bSyncReply,
                       boolean bPerMsgAckReq, boolean bPerMsgSignedAckReq,
                       String receiverURI)
      throws TRPSOAPException, TRPException
   {
      MsProperty toCpaProps = null;
      // Without a CPA no MsProperty is looked up, and every value below falls back to a default or
      // to the caller's flags.
      if( theCpa != null) {
         toCpaProps = MshUtils.getMsProperty( theCpa, true,
                           fromPartyId, "urn:oasis:names:tc:ebxml-msg:service", "Ping",
                           null, receiverURI);
      }

      From fromElement = new From();
      // With no CPA the party id domain defaults to "urn:duns.com" and the role stays null, on
      // both the From and the To side.
      fromElement.addPartyId( new PartyId( fromPartyId,
                               (toCpaProps != null ?
                                toCpaProps.getLocalPartyIdDomain() :
                                "urn:duns.com")));
      fromElement.setRole( (toCpaProps != null ? toCpaProps.getLocalRoleURI() :
                            null) );

      To toElement = new To();
      toElement.addPartyId( new PartyId( toPartyId,
                              (toCpaProps != null ?
                               toCpaProps.getRemotePartyIdDomain() :
                               "urn:duns.com")) );
      toElement.setRole( (toCpaProps != null ?
                          toCpaProps.getRemoteRoleURI() : null) );


      // CPA settings override the caller's flags. Reliable messaging or "always" forces true,
      // "never" forces false, and anything else keeps the caller's value.
      boolean bAckRequested = bPerMsgAckReq;
      boolean bAckRequestedSigned = bPerMsgSignedAckReq;
      if( toCpaProps != null) {
         if( toCpaProps.isReliableMessaging() || toCpaProps.isAckRequestedAlways()) {
            bAckRequested = true;
         } else if( toCpaProps.isAckRequestedNever()) {
            bAckRequested = false;
         }
         if( toCpaProps.isAckSignatureRequestedAlways()) {
            bAckRequestedSigned = true;
         } else if( toCpaProps.isAckSignatureRequestedNever()) {
            bAckRequestedSigned = false;
         }
      }
      AckRequested ackReq = null;
      // A signed-ack request alone is enough to add AckRequested. For example, with bPerMsgAckReq
      // false, bPerMsgSignedAckReq true and a CPA set to ack-never, the header is still added with
      // signed true.
      if (bAckRequested || bAckRequestedSigned) {
         ackReq = new AckRequested();
         ackReq.setSigned(bAckRequestedSigned);
         // Actor and id are set only when the CPA names an actor. A null actor later routes the
         // request to the to-party MSH.
         if (toCpaProps != null && toCpaProps.getActor() != null) {
              ackReq.setActor(toCpaProps.getActor());
              ackReq.setId(true);
         }
      }


      // An explicit receiverURI always wins over the CPA lookup.
      if( receiverURI == null) {
         receiverURI = MshUtils.getReceiverURI( toCpaProps, 2);
      }
      _pingMsg = createPingMessage( cpaId, conversationId,
                     fromElement, toElement, receiverURI,
                     bSyncReply, ackReq);
      // This must be assigned before the token lookup below, which reads _receiverURI.
      _receiverURI = receiverURI;
      _bSyncReply = bSyncReply;

      SecurityTokens tokens = MshUtils.getEncryptionTokens(toCpaProps, _receiverURI, null);
      // Without tokens the message is sent with no externalized security.
      if (tokens != null) {
          if (_log.isDebug()) {
              _log.debug("trp.ebxml.log.0001",
                           "PingHandler: setting security params for CPAid="+
                           _pingMsg.getCPAId()+". "+tokens);
          }
          _pingMsg.setExternalizedSecurity(tokens);
      }
   }

   /**
    * Constructs an instance for given parameters.
    *
    * @param cpaId   The cpaid string.
    * @param conversationId   The value of conversationId string.
    * @param fromElement   The  From element of the Ping message.
    * @param toElement   The  To element of the Ping message.
    * @param receiverURI   The receiver's URI.
    * @param bSyncReply   If true, the Ping message will be a synch-reply message.
    * @param ackReq   If specified, the Ping message will request an Acknowledgment.
    * @throws TRPSOAPException   A wrapped SOAPException.
    * @throws TRPException   A TRPException.
    */
   public PingHandler( String cpaId, String conversationId,
                       From fromElement, To toElement,
                       String receiverURI,
                       boolean bSyncReply,
                       AckRequested ackReq)
      throws TRPSOAPException, TRPException
   {
      // No CPA is consulted here, so no security tokens are attached and the caller's elements and
      // ackReq are used as given.
      _pingMsg = createPingMessage( cpaId, conversationId,
                     fromElement, toElement, receiverURI,
                     bSyncReply, ackReq);
      _receiverURI = receiverURI;
      _bSyncReply = bSyncReply;
   }

   /**
    * Destroy this instance.
    */
   public void destroy()
   {
      if( _pingMsg != null) {
         _pingMsg.destroy();
         _pingMsg = null;
      }
      if( _pongMsg != null) {
         _pongMsg.destroy();
         _pongMsg = null;
      }
      _receiverURI = null;
   }

   /**
    * Sends a Ping message to a receiver.
    * <p>
    *   This method sends Ping message synchronously or asynchronously
    *   according to the value of the _bSyncReply field.
    * </p>
    */
   public void sendPing()
      throws TRPException, TRPSOAPException
   {
      if( _log.isDebug())
         _log.debug( "trp.ebxml.log.0063", "Ping", _receiverURI);

      // In sync-reply mode the response is handled on this thread and the callback is invoked
      // directly with null properties. Otherwise MessagingUtils calls back into this object later.
      if( _bSyncReply) {
         SOAPMessage receivedMessage = 
                           MessagingUtils.call( _receiverURI, _pingMsg);
         try {
            receivedMessage( _receiverURI, _pingMsg, receivedMessage, null);
         } catch( Exception e) {
            // Any exception from response handling, including SOAPException, surfaces to the
            // caller as a TRPException.
            throw new TRPException(e);
         }
      } else {
         MessagingUtils.send( _receiverURI, _pingMsg, this);
      }
   }

   /**
    * Returns the Ping message.
    */
   public EBXMLMessage getPingMsg() { return _pingMsg;}
   /**
    * Returns the Pong message.
    */
   public EBXMLMessage getPongMsg() { return _pongMsg;}
   /**
    * Returns true if Ping failed
    */
   public boolean isPingFailed() { return _bPingFailed;}
   /**
    * Returns the URI of Receiver who received the Ping message.
    */
   public String getReceiverURI() { return _receiverURI;}

   /**
    * Creates a Ping message.
    */
   public static EBXMLMessage createPingMessage(
                        String cpaId, String conversationId,
                        From fromElement, To toElement,
                        String receiverURI,
                        boolean bSyncReply,
                        AckRequested ackReq)
      throws TRPSOAPException, TRPException
   {
      // Built only at trace level, because the concatenation stringifies both party elements and
      // the ack request.
      if( _log.isTrace()) {
         _log.trace( "trp.ebxml.log.0001",
              "createPingMessage:"
              + "\n\t cpaId="+cpaId
              +":\n\t conversationId=" + conversationId + ";\n\t receiverURI="
              + receiverURI + ";\n\t bSyncReply="+bSyncReply+";\n"
              + fromElement + toElement + ackReq);
      }

      try {
         // create a new EBXMLMessage
         EBXMLMessage msg = new EBXMLMessage( 1);


         // create message data
         MessageData msgData = new MessageData();
         // Each call yields a new message id, so two Pings built from the same arguments are still
         // distinct messages.
         String msgId = GUIDGenerator.getGUID();
         msgData.setMessageId( msgId);      // generate and set a GUID as messageId
         msgData.setTimestamp( new Timestamp( new Date() ));

         // create TRP header
         MessageHeader msgHdr = new MessageHeader();
         msgHdr.setFrom( fromElement);
         msgHdr.setTo( toElement);
         msgHdr.setAction( "Ping");
         msgHdr.setCPAId( cpaId);
         msgHdr.setConversationId( conversationId);
         msgHdr.setService( new Service( "urn:oasis:names:tc:ebxml-msg:service"));
         msgHdr.addDescription( Description.getDescriptionDefault( "Ping"));
         msgHdr.setMessageData( msgData);

         // create EBXMLEnvelopeHeader
         EBXMLEnvelopeHeader hdr = new EBXMLEnvelopeHeader();
         hdr.setMessageHeader( msgHdr);
         // With no ackReq no acknowledgment header is added at all.
         if( ackReq != null) {
            // Only the next-MSH actor goes to the next MSH; everything else to the to-party MSH.
            if( "urn:oasis:names:tc:ebxml-msg:actor:nextMSH".equals( ackReq.getActor())) {
               hdr.setAckReqNextMsh( ackReq);
            } else {
               hdr.setAckReqToPartyMsh( ackReq);
            }
         }
         // Only adds SyncReply; sendPing() decides sync versus async from its own field, not from
         // this header.
         if( bSyncReply) {
            hdr.setSyncReply( new SyncReply());
         }

         // create EBXMLEnvelope
         EBXMLEnvelope envelope = new EBXMLEnvelope();
         envelope.setEBXMLEnvelopeHeader( hdr);
         envelope.setContentID( "ebXML-Ping");

         // create EBXMLMessage
         msg.setEBXMLEnvelope( envelope);

         // verify if there's any missing header value
         msg.verifyAll();
         // Reached only after verifyAll() has passed.
         return msg;

      } catch( TRPSOAPException ee) {
         // Checked exceptions pass through unchanged; any other Throwable, Errors included, is
         // wrapped with its cause.
         throw ee;
      } catch( TRPException ee) {
         throw ee;
      } catch( Throwable ee) {
         throw new TRPException( "createPingMessage failed.", ee);
      }
   }


   /**
    * Handles the response to the Ping message sent previously.
    * <p>
    *   This method parses the received message, and logs
    *   if there is any error. If the received message is a Pong
    *   message, this method saves it in a local variable.
    * </p>
    * @param receiverURI   The URI of receiver
    * @param sentMessage   The message that was sent to the receiverURI.
    * @param receivedMessage   The reponse message of receiverURI.
    * @param msgProps   Some message properties sendMessage() has sent
    *               to receiverURI.
    * @exception  SOAPException   Any SOAP related exception
    */
   public void receivedMessage( String receiverURI,
                                EBXMLMessage sentMessage,
                                SOAPMessage receivedMessage,
                                Properties msgProps)
      throws SOAPException
   {
      if( receivedMessage != null) {
         // The fault check comes before the cast, so a SOAP fault is logged without being read as
         // an EBXMLMessage.
         if( receivedMessage.getSOAPBody().hasFault()) {
            _log.error( "trp.ebxml.log.0064", "Ping", receiverURI, receivedMessage.toString());
         } else if( ((EBXMLMessage)receivedMessage).getEBXMLEnvelope().
                        getEBXMLEnvelopeHeader().getErrorList() != null) {
            _log.error( "trp.ebxml.log.0065", "Ping", receiverURI, receivedMessage.toString());
         } else if( ((EBXMLMessage)receivedMessage).getTypeValue() == 2) {
            if( _log.isTrace())
               _log.trace( "trp.ebxml.log.0066", "Ping", receiverURI, receivedMessage.toString());
            _pongMsg = (EBXMLMessage)receivedMessage;  // Pong message received.
         } else {
            // Due to unexpected response message
            _log.error( "trp.ebxml.log.0066", "Ping", receiverURI, receivedMessage.toString());
         }

      } else {
         // An empty response is an error only when the Ping asked for a sync reply; otherwise it
         // is traced.
         if( sentMessage != null && sentMessage.isSyncReply()) {
            // error in return value.
            _log.error( "trp.ebxml.log.0069", "Ping", receiverURI);
         } else {
            if( _log.isTrace())
               _log.trace( "trp.ebxml.log.0067", "Ping", receiverURI);
         }
      }

      // Every path except a received Pong leaves _pongMsg null and marks the Ping failed.
      if( _pongMsg == null) {
         _bPingFailed = true;
      }
   }

   /**
    * Reports that sending to the receiverURI failed, as well as some error occurrs.
    *
    * @param receiverURI   The URI of receiver.
    * @param sentMessage   The message that was sent to the receiverURI.
    * @param msgProps   Some message properties sendMessage() has sent
    *               to receiverURI.
    * @param error  Any error occurred while sending sentMessage to the receiverURI.
    */
   public void sendingError( String receiverURI,
                             EBXMLMessage sentMessage,
                             Properties msgProps,
                             Throwable error)
   {
      _log.error( "trp.ebxml.log.0068", "Ping", receiverURI,
                sentMessage != null ? sentMessage.toString() : ""+msgProps, error);
      _bPingFailed = true;
   }

   /**
    * Completes this interaction.
    */
   public void done()
   {
      destroy();
   }
}
