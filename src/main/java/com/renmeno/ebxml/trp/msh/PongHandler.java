package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.messaging.MessagingUtils;
import com.renmeno.ebxml.trp.packaging.Description;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelope;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelopeHeader;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.From;
import com.renmeno.ebxml.trp.packaging.MessageData;
import com.renmeno.ebxml.trp.packaging.MessageHeader;
import com.renmeno.ebxml.trp.packaging.Service;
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
 * This class sends pong messages.
 * <p>
 *   This class provides an utility method to send a Pong message to a receiver.
 * </p>
 *
 */
public class PongHandler
   implements SenderThreadCB
{
   private static Logger _log = Logger.getTrpLogger( PongHandler.class);

   /**
    * Created in the constructor and released by destroy(), so getPongMsg() returns null after
    * done().
    */
   private EBXMLMessage _pongMsg = null;
   /**
    * Stays null when answering a sync-reply Ping; see the constructor.
    */
   private String _receiverURI = null;


   /**
    * It creates a new instance for a particular reference message.
    * <p>
    *   Normally, a Pong message is created for a Ping message.
    * </p>
    * @param pingMsg   A Ping message which received.
    * @param theCpa   The Cpa object for the Ping message.
    * @param pingMsProps   The MsProperty object for the Ping message.
    * @throws TRPSOAPException   A wrapped SOAPException.
    * @throws TRPException    A TRPException.
    */
   public PongHandler( EBXMLMessage pingMsg, Cpa theCpa,
                       MsProperty pingMsProps)
      throws TRPSOAPException, TRPException
   {
      String origMsgId = pingMsg.getMessageId();
      String origConversationId = pingMsg.getConversationId();
      String origCPAId = pingMsg.getCPAId();
      MessageHeader origMsgHeader = pingMsg.getEBXMLEnvelope()
                                                      .getEBXMLEnvelopeHeader()
                                                      .getMessageHeader();
      To origToElement = origMsgHeader.getTo();
      From origFromElement = origMsgHeader.getFrom();

      // From and To are swapped relative to the Ping, and the Pong refers back to the Ping's
      // message id.
      _pongMsg = createPongMessage( origMsgId, origCPAId,
                                     origConversationId,
                                     new From( origToElement.getPartyIds(),
                                              origToElement.getRole()),
                                     new To( origFromElement.getPartyIds(),
                                             origFromElement.getRole()));
      // The acknowledgment is added only after the Pong exists, because it is attached to that
      // message.
      if( pingMsg.isExpectsAcknowledgment()) {
         MshUtils.addAcknowledgmentToMessage( pingMsg, _pongMsg);
      }


      // Look up the MsProperty for the Pong direction.
      MsProperty toCpaProps = null;
      // The sync-reply lookup needs the Ping's MsProperty. If it is missing, a sync-reply Ping
      // falls back to the ordinary lookup.
      if( pingMsg.isSyncReply() && pingMsProps != null) {
         toCpaProps = MshUtils.getSyncReplyMsProperty( theCpa, true,
                           _pongMsg.getFirstFromPartyId(),
                           "urn:oasis:names:tc:ebxml-msg:service", "Pong",
                           _pongMsg.getFromRole(), pingMsProps);
      } else {
         toCpaProps = MshUtils.getMsProperty( theCpa, true,
                           _pongMsg.getFirstFromPartyId(),
                           "urn:oasis:names:tc:ebxml-msg:service", "Pong",
                           _pongMsg.getFromRole(), null);
      }
      // Only an async Pong gets a receiver URI; for a sync-reply Ping the token lookups below
      // receive a null URI.
      if( !pingMsg.isSyncReply()) {
         _receiverURI = MshUtils.getReceiverURI( toCpaProps, 3);
      }
      SecurityTokens tokens = MshUtils.getEncryptionTokens(toCpaProps, _receiverURI, null);
      if (pingMsg.isExpectsSignedAcknowledgment()) {
          try {
              // Signing tokens are obtained on top of the encryption tokens, which are passed in.
              tokens = MshUtils.getSigningTokens(toCpaProps,
                                           _pongMsg, _receiverURI, tokens);
          } catch (TRPSOAPException ee) {
              // Do not fail here; only log a warning.
              _log.warn( "trp.ebxml.log.0090", "Ping", "Pong", _pongMsg.getCPAId());
          }
      }

      if (tokens != null) {
          if (_log.isDebug()) {
              _log.debug("trp.ebxml.log.0001",
                           "PongHandler: setting security params for CPAid="+
                           _pongMsg.getCPAId()+". "+tokens);
          }
          _pongMsg.setExternalizedSecurity(tokens);
      }
   }

   /**
    * Builds only the bare Pong: unlike the constructor it adds no acknowledgment and no security
    * tokens.
    */
   public static EBXMLMessage createPongMessage( EBXMLMessage pingMsg)
      throws TRPSOAPException
   {
      String origMsgId = pingMsg.getMessageId();
      String origConversationId = pingMsg.getConversationId();
      String origCPAId = pingMsg.getCPAId();
      MessageHeader origMsgHeader = pingMsg.getEBXMLEnvelope()
                                                      .getEBXMLEnvelopeHeader()
                                                      .getMessageHeader();
      To origToElement = origMsgHeader.getTo();
      From origFromElement = origMsgHeader.getFrom();

      try {
         EBXMLMessage _pongMsg = 
                  createPongMessage( origMsgId, origCPAId,
                                     origConversationId,
                                     new From( origToElement.getPartyIds(),
                                               origToElement.getRole()),
                                     new To( origFromElement.getPartyIds(),
                                             origFromElement.getRole()));
         return _pongMsg;
      } catch( TRPException e) {
         // Only the message text of the TRPException is carried over; its cause is not passed on.
         throw new TRPSOAPException( e.getMessage());
      }
   }


   /**
    * Destroy this instance.
    */
   public void destroy()
   {
      if( _pongMsg != null) {
         _pongMsg.destroy();
         _pongMsg = null;
      }
      _receiverURI = null;
   }

   /**
    * Sends a Pong message to the receiver.
    */
   public void sendPong()
      throws TRPException
   {
      if( _log.isDebug())
         _log.debug( "trp.ebxml.log.0063", "Pong", _receiverURI);

      // Always sent through the async path with this object as callback, so done() later destroys
      // _pongMsg.
      MessagingUtils.send( _receiverURI, _pongMsg, this);
   }

   /**
    * Returns the Pong message.
    */
   public EBXMLMessage getPongMsg() { return _pongMsg;}
   /**
    * Returns the URI of Receiver who received the Pong message.
    */
   public String getReceiverURI() { return _receiverURI;}

   /**
    * Creates a Pong message.
    */
   public static EBXMLMessage createPongMessage(
                        String refMsgId,
                        String cpaId, String conversationId,
                        From fromElement, To toElement)
      throws TRPSOAPException, TRPException
   {
      if( _log.isTrace()) {
         _log.trace( "trp.ebxml.log.0001",
              "createPongMessage:"
              + "\n\t refMsgId="+refMsgId+":\n\t cpaId="+cpaId
              +":\n\t conversationId=" + conversationId + ";\n"
              + fromElement + toElement);
      }

      // Unlike the Ping, no AckRequested or SyncReply header is ever added here.
      try {
         // create a new EBXMLMessage
         EBXMLMessage msg = new EBXMLMessage( 2);

         // create message data
         MessageData msgData = new MessageData();
         // A fresh id per call; the link to the Ping is carried only by refToMessageId.
         String msgId = GUIDGenerator.getGUID();
         msgData.setMessageId( msgId);      // generate and set a GUID as messageId
         msgData.setRefToMessageId( refMsgId);
         msgData.setTimestamp( new Timestamp( new Date() ));

         // create TRP header
         MessageHeader msgHdr = new MessageHeader();
         msgHdr.setFrom( fromElement);
         msgHdr.setTo( toElement);
         msgHdr.setAction( "Pong");
         msgHdr.setCPAId( cpaId);
         msgHdr.setConversationId( conversationId);
         msgHdr.setService( new Service( "urn:oasis:names:tc:ebxml-msg:service"));
         msgHdr.addDescription( Description.getDescriptionDefault( "Pong"));
         msgHdr.setMessageData( msgData);

         // create EBXMLEnvelopeHeader
         EBXMLEnvelopeHeader hdr = new EBXMLEnvelopeHeader();
         hdr.setMessageHeader( msgHdr);

         // create EBXMLEnvelope
         EBXMLEnvelope envelope = new EBXMLEnvelope();
         envelope.setEBXMLEnvelopeHeader( hdr);
         envelope.setContentID( "ebXML-Pong");

         // create EBXMLMessage
         msg.setEBXMLEnvelope( envelope);

         // verify if there's any missing header value
         msg.verifyAll();
         return msg;

      } catch( TRPSOAPException ee) {
         // Checked exceptions pass through unchanged; any other Throwable, Errors included, is
         // wrapped with its cause.
         throw ee;
      } catch( TRPException ee) {
         throw ee;
      } catch( Throwable ee) {
         throw new TRPException( "createPongMessage failed.", ee);
      }
   }


   /**
    * Handles the response to the Pong message sent previously.
    * <p>
    *   This method parses the received message, and logs
    *   if there is any error.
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
         // The fault check comes before the cast to EBXMLMessage.
         if( receivedMessage.getSOAPBody().hasFault()) {
            _log.error( "trp.ebxml.log.0064", "Pong", receiverURI, receivedMessage.toString());
         } else if( ((EBXMLMessage)receivedMessage).getEBXMLEnvelope().
                        getEBXMLEnvelopeHeader().getErrorList() != null) {
            _log.error( "trp.ebxml.log.0065", "Pong", receiverURI, receivedMessage.toString());
         } else {
            if( _log.isTrace())
               _log.trace( "trp.ebxml.log.0066", "Pong", receiverURI, receivedMessage.toString());
         }

      } else {
         if( _log.isTrace())
            _log.trace( "trp.ebxml.log.0067", "Pong", receiverURI);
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
      // A null sentMessage logs the properties instead; unlike PingHandler, no failure flag is
      // kept.
      _log.error( "trp.ebxml.log.0068", "Pong", receiverURI,
                sentMessage != null ? sentMessage.toString() : ""+msgProps, error);
   }

   /**
    * Completes this interaction.
    */
   public void done()
   {
      destroy();
   }
}
