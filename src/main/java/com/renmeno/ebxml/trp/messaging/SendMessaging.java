/*
 * Builds and sends ebXML messages: pings, status requests, and business messages that are either
 * built from a Properties map or passed in as a ready SOAPMessage. The constructor takes a sender
 * handler and a reliable-messaging handler from TRPFactory, and every send on the instance shares
 * them until destroy releases them. Each send looks up the CPA by id through CpaFactory and fails
 * with TRPException if it is absent. It then hands off to PingHandler, to StatusRequestHandler, or
 * to the sender handler, after MshUtils has picked the MsProperty and receiver URI. In the public
 * send methods, TRPException and TRPSOAPException pass through unchanged and any other Throwable
 * is wrapped in TRPException with the cause attached.
 */
package com.renmeno.ebxml.trp.messaging;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.CpaFactory;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.msh.MshUtils;
import com.renmeno.ebxml.trp.msh.PingHandler;
import com.renmeno.ebxml.trp.msh.RmHandler;
import com.renmeno.ebxml.trp.msh.SenderHandler;
import com.renmeno.ebxml.trp.msh.StatusRequestHandler;
import com.renmeno.ebxml.trp.packaging.AckRequested;
import com.renmeno.ebxml.trp.packaging.Description;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.ErrorElement;
import com.renmeno.ebxml.trp.packaging.ErrorList;
import com.renmeno.ebxml.trp.packaging.From;
import com.renmeno.ebxml.trp.packaging.MessageOrder;
import com.renmeno.ebxml.trp.packaging.PartyId;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.packaging.SequenceNumber;
import com.renmeno.ebxml.trp.packaging.Service;
import com.renmeno.ebxml.trp.packaging.To;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPFactory;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.utils.GUIDGenerator;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.xml.soap.SOAPMessage;

/**
 * Holds the two handlers for the life of the instance. The Properties-based methods read their
 * input through getRequiredProperty, whose NullPointerException is caught by their Throwable
 * handlers and wrapped in TRPException.
 */
public class
SendMessaging
{
   /**
    * Shared by all instances; push and pop around each detailed send tag that send's log lines
    * with its sequence number.
    */
   private static Logger _log = Logger.getTrpLogger(SendMessaging.class);
   /**
    * Static, so the numbering runs across every instance; each detailed send takes the current
    * value and increments it, giving " send#0", " send#1", and so on.
    */
   protected static int _count = 0;

   /**
    * Set by the constructor and used by both sendMessage overloads; destroy sets it to null.
    */
   protected SenderHandler _msh;
   /**
    * Used only by sendStatusRequest to find the stored properties of the original message; it is
    * null after destroy.
    */
   protected RmHandler     _rm;


   /**
    * Constructor.
    */
   public
   SendMessaging()
      throws
         TRPException
   {
      // Both handlers come from the same factory instance.
      TRPFactory factory = TRPFactory.newInstance();
      _msh = factory.getSenderHandler();
      _rm = factory.getRmHandler();
   }


   /**
    * Destroy Sender Message Service Handler.
    */
   public void
   destroy()
   {
      // Each handler is destroyed at most once and then nulled, so a second destroy call does
      // nothing.
      if (_msh != null) {
         _msh.destroy();
         _msh = null;
      }

      // Once this is null, sendStatusRequest fails with its reliable-messaging-unavailable
      // TRPException and does not reach a null handler.
      if (_rm != null) {
         _rm.destroy();
         _rm = null;
      }
   }


   /**
    * Create a ping message from the properties and send it.
    *
    * @param msgProps               Message properties
    * @param receiverURI            Receiver MSH end point URI
    *
    * @exception com.renmeno.ebxml.trp.utils.TRPException
    */
   public EBXMLMessage
   sendPing(Properties msgProps, String receiverURI)
      throws
         TRPSOAPException,
         TRPException
   {
      try {
         // For pings, ResponseType defaults to "sync"; the comparison ignores case, so "SYNC"
         // gives true and "async" or any other value gives false.
         String strSyncReply = PropertyUtils.getProperty(msgProps, "ResponseType", "sync");
         boolean bSyncReply = strSyncReply.equalsIgnoreCase("sync");

         // InstanceID, TPAID, FromParty and ToParty are all required; a missing one throws
         // NullPointerException, which the Throwable catch below turns into TRPException.
         String conversationId = getRequiredProperty(msgProps, "InstanceID");
         String cpaId = getRequiredProperty(msgProps, "TPAID");

         String fromPartyId = getRequiredProperty(msgProps, "FromParty");
         String toPartyId = getRequiredProperty(msgProps, "ToParty");

         // Get Delivery Requirements
         boolean bAckReq = PropertyUtils.isProperty(msgProps, "perMessage.ackReq", false);
         // Both delivery flags default to false when the keys are missing.
         boolean bSignedAckReq = PropertyUtils.isProperty(msgProps,
                                                    "perMessage.signedAckReq",
                                                    false);

         if (_log.isTrace())
            _log.trace("trp.ebxml.log.0001", "sendPing: msgProps="+msgProps+"; receiverURI="+receiverURI);

         // All the real work, including the CPA lookup and the log context, happens in the
         // detailed overload.
         return sendPing(cpaId,
                         conversationId,
                         fromPartyId,
                         toPartyId,
                         bSyncReply,
                         bAckReq, bSignedAckReq,
                         receiverURI);
      }
      catch (TRPSOAPException ee) {
         // Library exceptions are rethrown as they are, so callers keep the SOAP fault information
         // and the original resource message.
         throw ee;
      }
      catch (TRPException ee) {
         throw ee;
      }
      catch (Throwable ee) {
         // Anything else, such as the NullPointerException from a missing property, is logged with
         // the whole property set and wrapped.
         if (_log.isDebug())
            _log.debug("trp.ebxml.log.0001", "sendPing: FAILED. msgProps="+msgProps, ee);
         throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0008", "SendEBXMLMessaging.sendPing"), ee);
      }
   }


   /**
    * Create ping message and send it.
    *
    * @param cpaId                  CPA Id
    * @param conversationId         InstanceId
    * @param  fromPartyId           From party Id.
    * @param  toPartyId             To party Id.
    * @param  bSyncReply            true for sync reply.
    * @param  bPerMsgAckReq         Delivery requirements - per message base ack.
    * @param  bPerMsgSignedAckReq   Delivery requirements - per message base signed ack.
    * @param  receiverURI           Receiver MSH end point URI
    *
    * @exception com.renmeno.ebxml.trp.utils.TRPException
    */
   public EBXMLMessage
   sendPing(String cpaId,
            String conversationId,
            String fromPartyId,
            String toPartyId,
            boolean bSyncReply,
            boolean bPerMsgAckReq,
            boolean bPerMsgSignedAckReq,
            String receiverURI)
      throws
         TRPSOAPException,
         TRPException
   {
      String   uid = null;
      // Takes this send's number before anything can fail, so the push below and the pop in
      // finally always pair up.
      int count = _count++;
      // Popped in the finally block, so the context is removed on both success and failure.
      _log.push(" send#"+count);

      try {
         if (_log.isTrace())
            _log.trace("trp.ebxml.log.0001", "sendPing: cpaId="+cpaId
                       +"; conversationId="+conversationId
                       +"; fromPartyId="+fromPartyId
                       +"; toPartyId="+toPartyId
                       +"; bSyncReply="+bSyncReply
                       +"; bPerMsgAckReq="+bPerMsgAckReq
                       +"; bPerMsgSignedAckReq="+bPerMsgSignedAckReq
                       +"; receiverURI="+receiverURI);

         // A null or empty conversation id becomes "unknown", so the log line and the PingHandler
         // never receive an empty value.
         if ((conversationId == null) || (conversationId.length() == 0))
            conversationId = "unknown";

         // Returns null for an unknown CPA id; the branch below turns that into TRPException.
         Cpa theCpa = CpaFactory.getCpa(cpaId);

         if (theCpa == null) {
            // A ping has no message id of its own, so a fresh GUID combined with the conversation
            // id serves as the identifier in this log entry.
            _log.info("trp.ebxml.log.0077", cpaId, EBXMLMessage.getUniqueId(GUIDGenerator.getGUID(), conversationId));
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0014", cpaId));
         }

         // Send ping message.
         PingHandler pingMsh = new PingHandler(theCpa,
                                               cpaId,
                                               conversationId,
                                               fromPartyId,
                                               toPartyId,
                                               bSyncReply,
                                               bPerMsgAckReq,
                                               bPerMsgSignedAckReq,
                                               receiverURI);

         // The pong is read from the same handler instance that sent the ping and is returned to
         // the caller as is.
         pingMsh.sendPing();

         return pingMsh.getPongMsg();
      }
      catch (TRPSOAPException ee) {
         // Same pass-through and wrapping rules as the Properties overload; the wrapped message
         // names SendMessaging.sendPing.
         throw ee;
      }
      catch (TRPException ee) {
         throw ee;
      }
      catch (Throwable ee) {
         if (_log.isDebug())
            _log.debug("trp.ebxml.log.0001",
                       "sendPing: FAILED. cpaId="+cpaId
                       +"; toPartyId="+toPartyId
                       +"; fromPartyId="+fromPartyId, ee);
         throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0008", "SendMessaging.sendPing"), ee);
      }
      finally {
         _log.pop();
      }
   }


   /**
    * Create a status request message from the properties and send it.
    *
    * @param msgProps               Message properties
    *
    * @exception com.renmeno.ebxml.trp.utils.TRPException
    */
   public EBXMLMessage
   sendStatusRequest(Properties msgProps)
      throws
         TRPSOAPException,
         TRPException
   {
      try {
         String cpaId = getRequiredProperty(msgProps, "TPAID");
         String origMsgId = getRequiredProperty(msgProps, "MessageID");
         String conversationId = getRequiredProperty(msgProps, "InstanceID");

         // Unlike sendPing, ResponseType defaults to "async" here, so leaving the key out gives an
         // asynchronous status request.
         String strSyncReply = PropertyUtils.getProperty(msgProps, "ResponseType",
                                                   "async");
         boolean bSyncReply = strSyncReply.equalsIgnoreCase("sync");

         // Get Delivery Requirements
         boolean bAckReq = PropertyUtils.isProperty(msgProps, "perMessage.ackReq", false);
         boolean bSignedAckReq = PropertyUtils.isProperty(msgProps,
                                                    "perMessage.signedAckReq",
                                                    false);

         // TPAID, MessageID and InstanceID are required; the delivery flags default to false.
         return sendStatusRequest(cpaId,
                                  origMsgId,
                                  conversationId,
                                  bSyncReply,
                                  bAckReq, bSignedAckReq);
      }
      catch (TRPSOAPException ee) {
         throw ee;
      }
      catch (TRPException ee) {
         throw ee;
      }
      catch (Throwable ee) {
         if (_log.isDebug())
            _log.debug("trp.ebxml.log.0001", "sendStatusRequest: FAILED. msgProps="+msgProps, ee);
         throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0008",
                                                          "SendMessaging.sendStatusRequest"),
                                ee);
      }
   }


   /**
    * Create status request message and send it.
    *
    * @param cpaId                  CPA Id
    * @param origMsgId              Original message Id
    * @param conversationId         InstanceId
    * @param  bSyncReply            true for sync reply.
    * @param  bPerMsgAckReq         Delivery requirements - per message base ack.
    * @param  bPerMsgSignedAckReq   Delivery requirements - per message base signed ack.
    *
    * @exception com.renmeno.ebxml.trp.utils.TRPException
    */
   public EBXMLMessage
   sendStatusRequest(String cpaId,
            String origMsgId,
            String conversationId,
            boolean bSyncReply,
            boolean bPerMsgAckReq,
            boolean bPerMsgSignedAckReq)
      throws
         TRPSOAPException,
         TRPException
   {
      // Computed before the try block and used only to identify the original message in the
      // missing-CPA log entry.
      String uid = EBXMLMessage.getUniqueId(origMsgId, conversationId);
      int count = _count++;
      _log.push(" send#"+count);

      try {
         if (_log.isTrace())
            _log.trace("trp.ebxml.log.0001", "sendStatusRequest: cpaId="+cpaId
                       +"; origMsgId="+origMsgId
                       +"; conversationId="+conversationId
                       +"; bSyncReply="+bSyncReply
                       +"; bPerMsgAckReq="+bPerMsgAckReq
                       +"; bPerMsgSignedAckReq="+bPerMsgSignedAckReq);

         // The CPA is checked before the handler, so a bad CPA id is reported even after destroy.
         Cpa theCpa = CpaFactory.getCpa(cpaId);

         if (theCpa == null) {
            _log.info("trp.ebxml.log.0077", cpaId, uid);
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0014", cpaId));
         }

         // The status request is built from data held by the reliable-messaging handler, so it
         // cannot go ahead without one.
         if (_rm == null) {
            _log.info("trp.ebxml.log.0108", "Reliable Messaging", cpaId);
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0054", "Reliable Messaging", cpaId));
         }

         // Send status request message.
         Properties origMsgProps = _rm.getMessageProperties(origMsgId, conversationId);
         // A null result means the handler has no record for this message id and conversation
         // pair; the error names both ids.
         if (origMsgProps == null) {
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0021", origMsgId, conversationId));
         }

         // The handler is built from the original message's stored properties, not from the
         // caller's ids alone.
         StatusRequestHandler statusRequestMsh = new StatusRequestHandler(theCpa,
                                                                          origMsgProps,
                                                                          bSyncReply,
                                                                          bPerMsgAckReq,
                                                                          bPerMsgSignedAckReq);

         statusRequestMsh.sendStatusRequest();

         // The response is read from the same handler after the request has been sent.
         return statusRequestMsh.getStatusResponseMsg();
      }
      catch (TRPSOAPException ee) {
         throw ee;
      }
      catch (TRPException ee) {
         throw ee;
      }
      catch (Throwable ee) {
         if (_log.isDebug())
            _log.debug("trp.ebxml.log.0001",
                       "sendStatusRequest: FAILED. cpaId="+cpaId
                       +"; origMsgId="+origMsgId
                       +"; conversationId="+conversationId, ee);
         throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0008",
                                                          "SendMessaging.sendStatusRequest"),
                                ee);
      }
      finally {
         _log.pop();
      }
   }


   /**
    * Create an EBXML message with the payload specified in the properties and send it.
    *
    * @param msgProps  Message properties
    * @return SOAPMessage  Message returned by the sender handler.
    *
    * @exception com.renmeno.ebxml.trp.utils.TRPException
    */
   public SOAPMessage
   sendMessage(Properties msgProps)
      throws
         TRPSOAPException,
         TRPException
   {
      // This check comes before the counter and the push, so a null argument uses up no send
      // number and leaves no log context behind.
      if (msgProps == null) {
         throw new TRPException("sendMessage: message properties was null!");
      }

      String cpaId = null;
      String uid = null;
      int count = _count++;
      _log.push(" send#"+count);

      if (_log.isTrace())
         _log.trace("trp.ebxml.log.0001", "sendMessage msgProps="+msgProps);

      try {
         // MessageID and InstanceID are required; if either is missing, the NullPointerException
         // lands in the Throwable catch, and the finally block still pops the context.
         uid = EBXMLMessage.getUniqueId(getRequiredProperty(msgProps, "MessageID"),
                                        getRequiredProperty(msgProps, "InstanceID"));
         cpaId = getRequiredProperty(msgProps, "TPAID");

         Cpa theCpa = CpaFactory.getCpa(cpaId);

         if (theCpa == null) {
            _log.info("trp.ebxml.log.0077", cpaId, uid);
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0014", cpaId));
         }

         // Produces the message together with the MsProperty and receiver URI that were chosen
         // while building it.
         MessageHolder holdMsg = propsCreateMessage(theCpa, msgProps);
         SOAPMessage msg = holdMsg._msg;

         // MessageHolder stores a plain SOAPMessage, so the type is checked before the cast; a
         // non-ebXML message with a SOAP fault is reported with a different resource key than one
         // without.
         if (! (msg instanceof EBXMLMessage)) {
            if (msg.getSOAPBody().hasFault()) {
               // If body has fault and this is not EBXMLMessage, we can't send it
               // because we can't set the to party id, etc.
               throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0026", ""));
            } else {
               throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0027", ""+msg.getClass()));
            }
         }

         // Sends with the MsProperty and receiver URI from the holder, so any RemoteEndpointURI or
         // error-list endpoint choice made in propsCreateMessage takes effect here.
         return _msh.sendMessage(theCpa, holdMsg._toCpaProps, (EBXMLMessage) holdMsg._msg, holdMsg._receiverURI);
      }
      catch (TRPSOAPException ee) {
         // Unlike the ping and status paths, this method logs library exceptions at debug level
         // before rethrowing them.
         if (_log.isDebug())
            _log.debug("trp.ebxml.log.0001", "sendMessage: FAILED. msgProps="+msgProps, ee);
         throw ee;
      }
      catch (TRPException ee) {
         if (_log.isDebug())
            _log.debug("trp.ebxml.log.0001", "sendMessage: FAILED. msgProps="+msgProps, ee);
         throw ee;
      }
      catch (Throwable ee) {
         if (_log.isDebug())
            _log.debug("trp.ebxml.log.0001", "sendMessage: FAILED. msgProps="+msgProps, ee);
         throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0008",
                                                          "SendMessaging.sendMessage"),
                                ee);
      }
      finally {
         _log.pop();
      }
   }


   /**
    * Send an EBXML message, optionally registering async context information for the reply.
    *
    * @param msg                        Message to send
    * @param asyncContext               Context passed to the listener; must be Serializable
    * @param asyncContextListenerClass  Listener class implementing AsyncContextListener
    *
    * @exception com.renmeno.ebxml.trp.utils.TRPException
    */
   public SOAPMessage
   sendMessage(SOAPMessage msg,
               Object asyncContext,
               Class asyncContextListenerClass)
      throws
         TRPSOAPException,
         TRPException
   {
      // Checked before the counter, so a null message uses up no send number.
      if (msg == null) {
         throw new TRPException("sendMessage: message was null!");
      }

      boolean asyncInfoNeeded = false;
      // Async info is saved only when a listener class is given; a context passed without a
      // listener class is never stored.
      if (asyncContextListenerClass != null) {
         asyncInfoNeeded = true;
      }

      // If asyncContext is passed, it should implement Serializable,
      // and asyncContextListener should be a class which implements AsyncContextListener.

      if (asyncContext != null) {
         // These checks run only when a context is present. The context must be Serializable, and
         // the listener class must be AsyncContextListener or a subtype of it.
         if (! (asyncContext instanceof Serializable)) {
            throw new TRPException("Async Context class '"+asyncContext.getClass().getName()
                                   +"' should implement java.io.Serializable.");
         }

         if (! AsyncContextListener.class.isAssignableFrom(asyncContextListenerClass)) {
            throw new TRPException("Async listener class '"+asyncContextListenerClass.getName()+"' should implement '"
                                   +AsyncContextListener.class.getName()+"'");
         }
      }

      String cpaId = null;
      String uid = null;
      int count = _count++;
      _log.push(" send#"+count);

      if (_log.isTrace())
         _log.trace("trp.ebxml.log.0001", "sendMessage msg="+msg);

      try {
         EBXMLMessage ebmsg = null;
         // Only EBXMLMessage instances can be sent, because the CPA id, parties, service and
         // action are read from the ebXML header.
         if (! (msg instanceof EBXMLMessage)) {
            if (msg.getSOAPBody().hasFault()) {
               // If body has fault and this is not EBXMLMessage, we can't send it
               // because we can't set the to party id, etc.
               throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0026", ""));
            } else {
               throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0027", ""+msg.getClass()));
            }
         } else {
            ebmsg = (EBXMLMessage) msg;

            // A message marked for a synchronous reply may not carry async context or a listener,
            // because no later callback would use them.
            if (ebmsg.isSyncReply() && ((asyncContext != null) || (asyncContextListenerClass != null))) {
               throw new TRPException("sendMessage: message will be send synchoronusly. 'context' and 'conversationListener' should be null.");
            }

            // In this overload, the CPA id and unique id come from the message itself rather than
            // from properties.
            cpaId = ebmsg.getCPAId();
            uid = ebmsg.getUniqueId();
         }

         // Get To/From party Id.
         String toPartyId = ebmsg.getFirstToPartyId();
         // Only the first From party is used to choose the CPA properties.
         String fromPartyId = ebmsg.getFirstFromPartyId();

         String action = ebmsg.getAction();
         String conversationId = ebmsg.getConversationId();
         String service = ebmsg.getServiceValue();
         String refMsgId = ebmsg.getRefToMessageId();

         if (_log.isTrace())
            _log.trace("trp.ebxml.log.0001", "sendMessage:\n\t uid = "+ uid + ";\n"
                       + "\t CPAId = "+ cpaId + ";\n"
                       + "\t service = "+ service + ";\n"
                       + "\t refMsgId = "+ refMsgId + ";\n"
                       + "\t action = "+ action + ";\n"
                       + "\t toPartyId = "+ toPartyId + ";\n" 
                       + "\t fromPartyId = "+ fromPartyId);

         // The header's CPA id must match a known CPA, just as in the Properties path.
         Cpa theCpa = CpaFactory.getCpa(cpaId);

         if (theCpa == null) {
            _log.info("trp.ebxml.log.0077", cpaId, uid);
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0014", cpaId));
         }

         // The remote endpoint argument is null, so the receiver URI comes only from the CPA; the
         // Properties path can override it with RemoteEndpointURI.
         MsProperty toCpaProps = MshUtils.getMsProperty(theCpa, true,
                                                        fromPartyId, service, action, ebmsg.getFromRole(),
                                                        null /* remoteEndpointUri */);
         // If no CPA entry matches this party, service, action and role, a client-side SOAP fault
         // is thrown instead of a plain TRPException.
         if (toCpaProps == null) {
            if (_log.isInfo()) {
               _log.info("trp.ebxml.log.0078", cpaId, service, action, fromPartyId);
            }
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                                       TRPResources.formatString("trp.ebxml.ex.0018", cpaId, service, action, fromPartyId));
         }
         // Messages that refer to another message use a different receiver endpoint type.
         int receiverEndPointType = (refMsgId != null) ? 3 : 2;
         // Example: a message with a RefToMessageId resolves endpoint type 3, and one without
         // resolves type 2.
         String receiverURI = MshUtils.getReceiverURI(toCpaProps, receiverEndPointType);

         // The async info is stored under the message id before the send call, so it is already in
         // place when the send starts.
         if (asyncInfoNeeded) {
            // Save async info
            AsyncInfo asyncInfo = new AsyncInfo();
            asyncInfo.setContext(asyncContext);
            asyncInfo.setListenerClassFqcn(asyncContextListenerClass.getName());
            AsyncInfoUtil.saveAsyncContextInfo(ebmsg.getMessageId(), asyncInfo);
         }

         // The reply returned by the sender handler goes straight back to the caller.
         return _msh.sendMessage(theCpa, toCpaProps, ebmsg, receiverURI);
      }
      catch (TRPSOAPException ee) {
         if (_log.isDebug())
            _log.debug("trp.ebxml.log.0001", "sendMessage: FAILED. msg="+msg, ee);
         throw ee;
      }
      catch (TRPException ee) {
         if (_log.isDebug())
            _log.debug("trp.ebxml.log.0001", "sendMessage: FAILED. msg="+msg, ee);
         throw ee;
      }
      catch (Throwable ee) {
         if (_log.isDebug())
            _log.debug("trp.ebxml.log.0001", "sendMessage: FAILED. msg="+msg, ee);
         throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0008",
                                                          "SendMessaging.sendMessage"),
                                ee);
      }
      finally {
         _log.pop();
      }
   }


   /**
    * This method is used to create an EBXML message from properties received from the user
    * and input parameters.
    *
    * @param theCpa                 CPA.
    * @param msgProps               Message properties.
    *
    * @return MessageHolder    Object which has EBXML message and MsDirection properties.
    */
   protected MessageHolder
   propsCreateMessage(Cpa theCpa,
                      Properties msgProps)
      throws
         TRPSOAPException,
         TRPException
   {
      // Any unexpected Throwable, including a NullPointerException from a missing required key, is
      // wrapped with a fixed message at the end.
      try {
         // Read message header properties
         String msgId = getRequiredProperty(msgProps, "MessageID");
         // TPAID is read again here and is used in the log entry and in the message header.
         String cpaId = getRequiredProperty(msgProps, "TPAID");
         String action = getRequiredProperty(msgProps, "Action");
         // RefToMessageID is optional; when it is absent, the receiver endpoint type stays 2
         // unless the error list changes it.
         String refMsgId = PropertyUtils.getProperty(msgProps, "RefToMessageID");
         String conversationId = getRequiredProperty(msgProps, "InstanceID");
         String service = getRequiredProperty(msgProps, "Service");

         String fromPartyId = getRequiredProperty(msgProps, "FromParty");
         // FromRole is optional and helps select the CPA entry; RemoteEndpointURI, read next, can
         // override the CPA's endpoint.
         String fromRole = PropertyUtils.getProperty(msgProps, "FromRole");
         String toPartyId = getRequiredProperty(msgProps, "ToParty");
         String toRole = PropertyUtils.getProperty(msgProps, "ToRole");

         String uid = EBXMLMessage.getUniqueId(msgId, conversationId);

         // Get destination URI
         String remoteEndpointUri = PropertyUtils.getProperty(msgProps, "RemoteEndpointURI");

         // The second argument is true, as in the other sendMessage overload.
         MsProperty toCpaProps = MshUtils.getMsProperty(theCpa, true, fromPartyId, service, action, fromRole, remoteEndpointUri);

         if (toCpaProps == null) {
            if (_log.isInfo()) {
               _log.info("trp.ebxml.log.0078", cpaId, service, action, fromPartyId);
            }
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                                       TRPResources.formatString("trp.ebxml.ex.0018", cpaId, service, action, fromPartyId));
         }

         // Messages that refer to another message use a different receiver endpoint type.
         int receiverEndPointType = (refMsgId != null) ? 3 : 2;

         // Build ErrorList
         int numErrors = PropertyUtils.getPropertyValue(msgProps, "ErrorListCount", 0);
         // Stays null when ErrorListCount is missing or zero, so no error list is attached.
         ErrorList errList = null;

         // Entries are indexed from 0; for example, ErrorListCount=2 reads keys starting with
         // "0.ErrorList." and "1.ErrorList.".
         if (numErrors > 0) {
            errList = new ErrorList();

            for (int ii = 0; ii < numErrors; ii++) {
               ErrorElement err = new ErrorElement();
               err.setErrorCode(msgProps.getProperty(ii + ".ErrorList.ErrorCode"));
               err.setCodeContext(msgProps.getProperty(ii + ".ErrorList.CodeContext"));
               err.setSeverity(msgProps.getProperty(ii + ".ErrorList.Severity"));
               err.setLocation(msgProps.getProperty(ii + ".ErrorList.Location"));

               // A Description element is added only when the text key exists; its Lang may be
               // null.
               String description = msgProps.getProperty(ii + ".ErrorList.Description");
               if (description != null) {
                  err.addDescription(new Description(description,
                                                     msgProps.getProperty(ii + ".ErrorList.Lang")));
               }

               errList.addErrorElement(err);
               // The highest severity is recomputed after each element is added. Once it reports
               // an error, the endpoint type becomes 4, and nothing later in the loop sets it
               // back.
               errList.setHighestSeverity();

               if (errList.isHighestSeverityError()) {
                  receiverEndPointType = 4;
               }
            }

            if (_log.isTrace())
               _log.trace("trp.ebxml.log.0001", "propsCreateMessage: Built ErrorList from properties="
                          +msgProps+"\nErrorList=\n"+errList);
         }

         // Get the appropriate receiverURI
         String receiverURI = MshUtils.getReceiverURI(toCpaProps, receiverEndPointType);

         // Construct From Element
         From fromElement = new From();
         // From takes the local party domain and role from the CPA entry, and To takes the remote
         // ones, so the caller supplies only the bare party ids.
         fromElement.addPartyId(new PartyId(fromPartyId, toCpaProps.getLocalPartyIdDomain()));
         fromElement.setRole(toCpaProps.getLocalRoleURI());

         // Construct To Element
         To toElement = new To();
         toElement.addPartyId(new PartyId(toPartyId, toCpaProps.getRemotePartyIdDomain()));
         toElement.setRole(toCpaProps.getRemoteRoleURI());

         // Check Delivery Requirements
         boolean bAckRequested = PropertyUtils.isProperty(msgProps,
                                                    "perMessage.ackReq",
                                                    false);
         // Like ackReq, these default to false and may be overridden by the CPA below.
         boolean bAckRequestedSigned = PropertyUtils.isProperty(msgProps,
                                                          "perMessage.signedAckReq",
                                                          false);
         boolean bDuplicateElimination = PropertyUtils.isProperty(msgProps,
                                                            "perMessage.duplicateElimination",
                                                            false);
         // Stays null unless the CPA entry requires reliable messaging.
         Date timeToLive = null;

         // Filled in pairs by fillPayloadVectors, so element i of each vector describes the same
         // payload.
         Vector payloads = new Vector();
         Vector payloadProperties = new Vector();

         // With reliable messaging, acknowledgement and duplicate elimination are forced on
         // whatever the properties say. Otherwise the CPA's "always" or "never" settings win, and
         // the property value is kept only when neither applies; for example,
         // perMessage.ackReq=false with isAckRequestedAlways gives true.
         if (toCpaProps.isReliableMessaging()) {
            bAckRequested = true;
            bDuplicateElimination = true;
            timeToLive = MshUtils.getTimeToLive(toCpaProps);
         } else {
            if (toCpaProps.isAckRequestedAlways()) {
               bAckRequested = true;
            } else if (toCpaProps.isAckRequestedNever()) {
               bAckRequested = false;
            }

            if (toCpaProps.isDuplicateEliminatedAlways()) {
               bDuplicateElimination = true;
            } else if (toCpaProps.isDuplicateEliminatedNever()) {
               bDuplicateElimination = false;
            }
         }

         // The signed-acknowledgement override applies in both branches above, including under
         // reliable messaging.
         if (toCpaProps.isAckSignatureRequestedAlways()) {
            bAckRequestedSigned = true;
         } else if (toCpaProps.isAckSignatureRequestedNever()) {
            bAckRequestedSigned = false;
         }

         // Synchronous reply comes only from the CPA mode, and any non-zero mode counts as
         // synchronous; the ResponseType property plays no part in this path.
         boolean bSyncReply = (toCpaProps.getSyncReplyMode() != 0);

         MessageOrder mOrder = null;
         // When ordering is guaranteed, the message carries sequence number 0 with the "Reset"
         // status.
         if (toCpaProps.isMessageOrderGuaranteed())
         {
            mOrder = new MessageOrder();
            mOrder.setSequenceNumber(new SequenceNumber(0, "Reset"));
         }

         AckRequested ackReq = null;

         // A signed-only request still creates the AckRequested element; an actor from the CPA
         // entry also switches on its id.
         if (bAckRequested || bAckRequestedSigned)
         {
            ackReq = new AckRequested();
            ackReq.setSigned(bAckRequestedSigned);
            if (toCpaProps.getActor() != null)
            {
               ackReq.setActor(toCpaProps.getActor());
               ackReq.setId(true);
            }
         }

         //Extract Payloads
         fillPayloadVectors(msgProps, payloads, payloadProperties);

         // Empty vectors are passed as null, so a message without payloads gets neither payload
         // containers nor payload properties.
         if (payloads.size() == 0) {
            payloads = null;
            payloadProperties = null;
         }

         // The final flag is true only when the CPA sync reply mode equals 4.
         EBXMLMessage msg = MshUtils.createEBXMLMessage(msgId, refMsgId, cpaId, conversationId,
                                                        new Service(service, toCpaProps.getServiceType()),
                                                        action,
                                                        fromElement,
                                                        toElement,
                                                        payloads,
                                                        bDuplicateElimination,
                                                        bSyncReply,
                                                        mOrder,
                                                        ackReq,
                                                        payloadProperties,
                                                        timeToLive,
                                                        toCpaProps.isReliableMessaging(),
                                                        (toCpaProps.getSyncReplyMode() == 4));
         // The error list is attached after the message has been built, and verifyAll then checks
         // the whole message again.
         if (errList != null) {
            msg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().setErrorList(errList);
            msg.verifyAll();
         }

         // Bundles the CPA entry and URI so that sendMessage sends with the same choices made
         // here.
         return new MessageHolder(toCpaProps, msg, receiverURI);
      }
      catch (TRPSOAPException ee) {
         throw ee;
      }
      catch (TRPException ee) {
         throw ee;
      }
      catch (Throwable ee) {
         if (_log.isDebug())
            _log.debug("trp.ebxml.log.0001", "SendMessage.propsCreateMessage FAILED.", ee);
         // Unlike the public methods, the wrapped message here is fixed text rather than a
         // resource string.
         throw new TRPException("SendMessage.propsCreateMessage failed.", ee);
      }
   }


   /**
    * Create Payload container and property vectors.
    */
   protected void
   fillPayloadVectors(Properties msgProps, Vector payloads, Vector payloadProperties)
      throws
         TRPException
   {
      // A missing or non-positive FileReference.Count returns at once and leaves both vectors
      // empty.
      int numPayloads = PropertyUtils.getPropertyValue(msgProps, "FileReference.Count", 0);

      if (numPayloads <= 0) {
         return;
      }

      try {
         for (int ii = 0; ii < numPayloads; ii++) {

            PayloadContainer pCont = new PayloadContainer();
            Properties props = new Properties();

            // Find out content type, then load the file into the container
            String contentType = msgProps.getProperty(ii + ".FileReference.ContentType");
            // The whole file at Location is loaded into memory. A missing Location key makes File
            // throw NullPointerException, which is not caught here and is wrapped by
            // propsCreateMessage.
            ByteArrayDataSource  bas = new ByteArrayDataSource(new File(msgProps.getProperty(ii + ".FileReference.Location")), contentType);

            pCont.setPayload(bas);
            pCont.setContentType(contentType);
            pCont.setCharset(msgProps.getProperty(ii + ".FileReference.MimeCharset"));

            String cid = msgProps.getProperty(ii + ".FileReference.ContentID");

            // Strip a leading "cid:" prefix
            if ((cid != null)
              && cid.startsWith("cid:")
              && (cid.length() > "cid:".length()))
            {
               // Example: "cid:part1 " becomes "part1", and trimming happens only when the prefix
               // is stripped. A bare "cid:" is kept unchanged because nothing follows the prefix.
               cid = cid.substring("cid:".length()).trim();
            }

            pCont.setContentID(cid);

            // Properties rejects null values, so a payload without a ContentID or ContentType
            // fails here with NullPointerException, which propsCreateMessage wraps.
            props.setProperty("ContentID", cid);
            props.setProperty("ContentType", contentType);

            // Optional attributes are copied under their short names only when present, so absent
            // keys leave no entry.
            copyProperty(msgProps, ii + ".FileReference.ContentDescription", props, "ContentDescription");
            copyProperty(msgProps, ii + ".FileReference.RefDescriptionLang", props, "RefDescriptionLang");
            copyProperty(msgProps, ii + ".FileReference.RefSchemaLocation", props, "RefSchemaLocation");
            copyProperty(msgProps, ii + ".FileReference.RefSchemaVersion", props, "RefSchemaVersion");
            copyProperty(msgProps, ii + ".FileReference.RefRole", props, "RefRole");
            copyProperty(msgProps, ii + ".FileReference.MimeCharset", props, "MimeCharset");

            if (_log.isTrace())
               _log.trace("trp.ebxml.log.0001", "Retrieved payload props from MsgProps. payload props="+props);

            // Both vectors are appended together, so their indexes stay aligned for
            // createEBXMLMessage.
            payloads.addElement(pCont);
            payloadProperties.addElement(props);
         }
      }
      catch (IOException ee) {
         // Only I/O failures from reading the file are wrapped here; other exceptions reach the
         // caller's handlers.
         if (_log.isDebug())
            _log.debug("trp.ebxml.log.0001", "SendMessage.fillPayloadVectors FAILED.", ee);
         throw new TRPException("SendMessage.fillPayloadVectors failed.", ee);
      }
   }


   /**
    * Return the value of a property that must be present.
    *
    * @exception NullPointerException if the property is not defined.
    */
   protected String
   getRequiredProperty(Properties msgProps, String key)
      throws
         NullPointerException
   {
      // The unchecked NullPointerException names the missing key, and each caller's Throwable
      // catch turns it into TRPException with this one as the cause.
      String value = PropertyUtils.getProperty(msgProps, key);
      if (value == null) {
         throw new NullPointerException("No '"+key+"' defined in message properties.");
      }

      return value;
   }


   /**
    * Copy a property to another property set under a new key, if it is defined.
    */
   private void
   copyProperty(Properties msgProps, String key, Properties newProps, String newKey)
   {
      // Leaves newProps untouched when the key is absent, so absent optional attributes add no
      // entries.
      String value = PropertyUtils.getProperty(msgProps, key);
      if (value != null) {
         newProps.setProperty(newKey, value);
      }
   }
}
