package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.CpaFactory;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.messaging.MessagingUtils;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.ErrorElement;
import com.renmeno.ebxml.trp.packaging.ErrorList;
import com.renmeno.ebxml.trp.security.DsigUtils;
import com.renmeno.ebxml.trp.security.SecurityTokens;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.SOAPFaultUtil;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPFactory;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.util.Properties;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * <pre>
 * Details of what the generic SenderMsh does:
 *	1. sends messages (i.e. a plain send, not any Reliable Msging (rm) messaging.)
 *	2.	(distribute to the NRHandler) store any messages being sent for NR (Non Repudiation) purposes
 *	3.	(hand off to the RMHandler) for any messages sent for RM (Reliable Msging) handoff to the rm component
 *	4.	(hand off to ReceiverHandler) any messages returned for Synchronous delivery to the ReceiverHandler
 * </pre>
 *
 */

public class SenderMsh {

    /**
     * The fields below hold the SenderMsh's handlers.
     */
    private static Logger _log = Logger.getTrpLogger(SenderMsh.class);

    /**
     * The factory is kept after construction because the reply paths obtain a fresh
     * ReceiverHandler from it on each use.
     */
    private TRPFactory			_factory;
    private NrHandler       	_nr;
    private RmHandler			_rm;

    /**
     * Constructor.  Initializes various plug-ins.
     *
     * @exception TRPException
     */
    public SenderMsh() throws TRPException {
        // NOTE: Constructor should *NOT* throw SOAPException!

        try {
            // Setup the TRPFactory and the NR/RM handlers:
            if (_factory == null) {
                // Each handler is fetched once per SenderMsh. Every later send reuses these
                // instances until destroy() is called.
                _factory = TRPFactory.newInstance();
            }
            if (_nr == null) {
                _nr = _factory.getNrHandler();
            }
            if (_rm == null) {
                _rm = _factory.getRmHandler();
            }
        } catch (Throwable ee) {
            // Any Throwable, including Errors from the factory, is wrapped so callers only ever
            // see a TRPException here.
            if (_log.isDebug()) _log.debug("trp.ebxml.log.0046", "NrHandler/RmHandler", ee);
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0009", "NrHandler/RmHandler"), ee);
        }
    }

    /**
     * Destroy the SenderMsh, close connections and free resources.
     */
    public void destroy() {
        // Shutdown
        if (_nr != null) {
            // Each reference is nulled after it is destroyed, so calling destroy() a second time
            // does nothing.
            _nr.destroy();
            _nr = null;
        }
        if (_rm != null) {
            _rm.destroy();
            _rm = null;
        }
        _factory = null;
    }

    /**
     * Receive a message to be sent from another part of the ebXML stack.
     * <ul>
     * <li>Sends the message to receiverURI.
     * <li>receiverURI must be specified.
     * </ul>
     *
     * @param theCpa		Optional.  If supplied, only this CPA is used.
     * @param toCpaProps	The CPA MsProperties to use for the message being sent.
     * @param msg			The SOAP message to send.
     * @param receiverURI	Where to send the message.
     *
     * @return the return message if it was a synchronous send; otherwise, null.
     *
     * @exception SOAPException
     * @exception TRPException
     */
    public SOAPMessage sendMessage(Cpa theCpa, MsProperty toCpaProps, SOAPMessage msg, String receiverURI)
    throws TRPSOAPException, TRPException, javax.xml.soap.SOAPException {
        if (_log.isDebug()) _log.debug("trp.ebxml.log.0001", "sendMessage: receiverURI=" + receiverURI);

        if (msg == null) {
            throw new TRPException("sendMessage: SOAPMessage was null!");
        }

        // The rest of the method relies on EBXMLMessage accessors, so other SOAPMessage types are
        // rejected before any flag is set.
        if (msg instanceof com.renmeno.ebxml.trp.packaging.EBXMLMessage == false) {
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0027", msg.getClass()+""));
        }

        // Cast the message
        EBXMLMessage ebMsg = (EBXMLMessage) msg;

        // Once-only-once delivery needs all four conditions together. If any one is missing, for
        // example a message without payloads, the message never goes to rm.
        if (toCpaProps.isReliableMessaging() &&
        	ebMsg.isPayloads() && toCpaProps.isAckRequestedAlways() &&
            toCpaProps.isDuplicateEliminatedAlways()) {

            ebMsg.setOnceOnlyOnce(true);
        }

        // Sync reply mode 4: MSH-only synchronous reply
        if (toCpaProps.getSyncReplyMode() == 4) {
            // The sync reply mode value is compared as it stands. Only mode 4 marks the message as
            // an MSH-only synchronous reply.
            ebMsg.setMshOnlySyncReply(true);
        }

        // Forcing specification of receiverURI
        if (receiverURI == null) {
            // The unique id is put into the error text because no destination exists to identify
            // the message by.
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0028",
                                   ebMsg.getUniqueId()));
        }

        // Check if signing is needed and set parameters
        SecurityTokens tokens = MshUtils.getEncryptionTokens(toCpaProps, receiverURI, null);
        // Encryption tokens are looked up first. The signing lookup below receives them as its
        // last argument, and its result replaces tokens.
        boolean bNrOfOrigin = toCpaProps.isNonRepudiationOfOrigin();


		// Non-repudiation of origin only applies to messages with payloads. A message without
		// payloads is neither signed nor stored in NR here, even if the CPA asks for it.
		if (bNrOfOrigin) {
		    // Check for non-repudication of origin
		    bNrOfOrigin = ebMsg.isPayloads();

		    // Set signing parameters
		    if (bNrOfOrigin) {
		        tokens = MshUtils.getSigningTokens(toCpaProps, ebMsg, receiverURI, tokens);
		    }
		}

        // Set any security params into message for use during send:
        if (tokens != null) {
            if (_log.isDebug()) _log.debug("trp.ebxml.log.0001", "sendMessage: setting security params for CPAid=" + ebMsg.getCPAId() + ". " + tokens);
            ebMsg.setExternalizedSecurity(tokens);
        }

        // Check any ErrorList at client request time.
        ErrorList errList = ebMsg.checkForErrorList(toCpaProps);
        // Even a highest-severity ErrorList only produces a warning. The send still goes ahead.
        if (errList != null && errList.isHighestSeverityError()) {
            _log.warn("trp.ebxml.log.0076", errList.toString());
        }

        SOAPMessage replyMsg = null;

		if (_log.isTrace()) {
		    _log.trace("trp.ebxml.log.0001", "sendMessage: asynchronous ebXML message to receiverURI=" + receiverURI + "; messageId=" + ebMsg.getMessageId() + "; conversationId=" + ebMsg.getConversationId());
		}

        // Check for NonRepudiation
        if (bNrOfOrigin) {
            // Without an NR handler the message is sent anyway, and the skipped storage is only
            // logged at info level.
            if (_nr == null) {
                if (_log.isInfo()) _log.info("trp.ebxml.log.0108",
                                             "Non-repudiation", ebMsg.getCPAId());
            } else {

                ByteArrayDataSource bas = MshUtils.convertMsgToByteArrayDataSource(ebMsg);
                _nr.storeInNR(ebMsg, bas, receiverURI, false);
                if (bas != null) {
                    bas.destroy();
                }
            }
        }

        // Handle Reliable Messaging
        if (ebMsg.isOnceOnlyOnce() && _rm == null) {
            // Without an rm handler, a once-only-once message falls through to a plain send below
            // with no store or retry.
            _log.warn("trp.ebxml.log.0111", ebMsg.getUniqueId(), ebMsg.getCPAId());
        }

        // Send synchronously.
        if (ebMsg.isSyncReply()) {
            // Hand off Synchronous calls to the OnceOnlyOnce (store/retry) messaging.
            if (ebMsg.isOnceOnlyOnce() && _rm != null) {
            	// In MSH-only mode the caller always gets null. The message is destroyed right
            	// after rm.send, so rm.send must not depend on ebMsg staying usable once it
            	// returns.
            	if (ebMsg.isMshOnlySyncReply()) {
	                // This means we possibly retry if we do not receive a synchronous reply from the MSH.
	                //		To ensure delivery to my application, wait for _rm to do a SyncReplyPoll (from the MSH.)
	                _rm.send(receiverURI, ebMsg, toCpaProps, false);
            		ebMsg.destroy();
            		ebMsg = null;

            		// Return:
            		return null;
            	} else {
	                // This is from my APs and should be retried
	                if (_log.isInfo()) _log.info("trp.ebxml.log.0110",
                                                 ebMsg.getUniqueId(), ebMsg.getCPAId());
	                // Retry is requested here, but the same message is still sent directly below
	                // so that this caller can get the reply.
	                _rm.send(receiverURI, ebMsg, toCpaProps, true);

                }
            }
            // Send the SOAP message
            replyMsg = MessagingUtils.call(receiverURI, ebMsg);

            // A null reply falls through to the final return null.
            if (replyMsg == null) {
                // No reply message: nothing to handle, null is returned below.
            } else {
                if (_log.isTrace()) {
                    _log.trace("trp.ebxml.log.0003",
                               "sendMessage: synchronous ebXML message returned msg", replyMsg.toString());
                }
                // Note: the MsProperties of the reply are not known at this point.
                // Assume the original request's Properties.
                replyMsg = handleReturnedSyncMsg(theCpa, replyMsg, ebMsg, toCpaProps, ebMsg.isExpectsSignedAcknowledgment());
                // The CPA passed in may be null. handleReturnedSyncMsg then skips the lookup of
                // the reply's own MsProperties.
                return replyMsg;
            }
        } else {
            // Hand off async calls to the OnceOnlyOnce (store/retry) messaging.
            if (ebMsg.isOnceOnlyOnce() && _rm != null) {
                // This means we possibly retry until we receive an asynchronous reply from the MSH.
                _rm.send(receiverURI, ebMsg, toCpaProps, false);
            	// Asynchronous rm sends destroy the local message just as the MSH-only path does.
            	ebMsg.destroy();
            	ebMsg = null;
            } else {
                MessagingUtils.send(receiverURI, ebMsg, null);
            }
        }

        // Reached for all asynchronous sends and for synchronous sends that got no reply.
        return null;
    }

    /**
     * Handle a synchronous message returned from Reliable Messaging (rm).
     *
     * @param replyMsg The SOAP message to load the properties from.
     * @param origMsgProps the properties from the original message sent.
     *
     * @exception SOAPException
     * @exception TRPException
     */
    public void handleRmReturnedSyncMsg(SOAPMessage replyMsg, Properties origMsgProps)
    throws TRPSOAPException, TRPException, javax.xml.soap.SOAPException {
        // This path gets no original message object, so everything it needs is read from
        // origMsgProps.
        if (_log.isDebug()) _log.debug("trp.ebxml.log.0001", "handleRmReturnedSyncMsg: synchronous ebXML message returned for message=" + origMsgProps);

        // Get the CPA id from the properties:
        String cpaId = PropertyUtils.getProperty(origMsgProps, "msg.cpa.id");
        if (cpaId == null) {
            // A missing CPA id is raised as a NullPointerException, not a TRPException.
            throw new NullPointerException("No 'msg.cpa.id' defined in message properties.");
        }

        // Try to get the CPA
        Cpa theCpa = null;
        // Lookup failures are wrapped with the cpaId in the message. A lookup that returns null is
        // handled separately below.
        try {
            theCpa = CpaFactory.getCpa(cpaId);
        } catch (Throwable ee) {
        	if (_log.isDebug()) _log.debug("trp.ebxml.log.0001", "handleRmReturnedSyncMsg: FAILED to locate. cpaId=" + cpaId + "; origMsgProps=" + origMsgProps, ee);
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0008", "CpaFactory.getCpa("+cpaId+")"),
                                   ee);
        }

        if (theCpa == null) {
            _log.info("trp.ebxml.log.0077", cpaId, PropertyUtils.getProperty(origMsgProps, "msg.uid"));

            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0014", cpaId));
        }

        // Get the origins' MsProperties (as the reciever of all references)
        MsProperty origCpaProps =
            MshUtils.getMsProperty(theCpa, true,
                                   PropertyUtils.getProperty(origMsgProps, "msg.from.id"),
                                   PropertyUtils.getProperty(origMsgProps, "msg.service"),
                                   PropertyUtils.getProperty(origMsgProps, "msg.action"),
                                   PropertyUtils.getProperty(origMsgProps, "msg.from.role"),
                                   PropertyUtils.getProperty(origMsgProps, "msg.receiver.uri"));

        // Check for signed ack for the original msg:
        boolean bExpectsSignedAcknowledgment =
            PropertyUtils.isProperty(origMsgProps,
                                     "msg.req.signed.ack", false);

        // Handle the 'synchronous received' message.
        EBXMLMessage response =
            handleReturnedSyncMsg(theCpa, replyMsg, null, origCpaProps, bExpectsSignedAcknowledgment);

        // Unlike sendMessage, a reply that needs routing is handed to the consumer here rather
        // than returned.
        if (response != null) {
            // Handle normal returned synchronous message obtained during the
            //	RM resend logic.
            ReceiverHandler	recMsh = null;
            // The ReceiverHandler is obtained for this one call and destroyed in finally, even
            // when submission throws.
            try {
                recMsh = _factory.getReceiverHandler();
                recMsh.submitMessageToConsumer(response, false);
            } finally {
                // Shutdown/destroy/close any resources
                if (recMsh != null) {
                    recMsh.destroy();
                    recMsh = null;
                }
            }
        }
    }

    /**
     * Handle synchronous response messages. Check
     * the signature on the message, check for errorLists, ack messages,
     * servicePayloads, stores NR info.
     *
     * @param theCpa		The CPA of the exchange; may be null.
     * @param replyMsg		The synchronous reply message.
     * @param origMsg		The original sent ebXML message (if synchronous); otherwise, null if from RM.
     * @param origCpaProps	The original CPA MsProperties of the original send.
     * @param bExpectsSignedAcknowledgment  if true, expect a signed ack?
     *
     * @return possible EBXMLMessage that needs to be routed to the consumer
     *
     * @exception TRPSOAPException if any SOAPFaults were found in the replyMsg.
     * @exception TRPException if any difficulty occurs in processing the replyMsg.
     */
    private EBXMLMessage handleReturnedSyncMsg(Cpa theCpa, SOAPMessage replyMsg,
                                               EBXMLMessage origMsg,
                                               MsProperty origCpaProps, boolean bExpectsSignedAcknowledgment)
    throws TRPSOAPException, TRPException, javax.xml.soap.SOAPException {

        // If response is a SOAPFault throw the exception
        if (replyMsg.getSOAPBody().hasFault()) {
            if (_log.isDebug()) _log.debug("trp.ebxml.log.0003", "handleReturnedSyncMsg: synchronous ebXML message returned a SOAPFault", replyMsg.toString());

            // If no TRPSOAPException can be built from the fault, a generic server fault carrying
            // the whole reply text is thrown.
            TRPSOAPException se = SOAPFaultUtil.buildTRPSOAPException(replyMsg.getSOAPBody().getFault());
            if (se == null) {
                se = new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER, replyMsg.toString());
            }
            throw se;
        }

        // Make sure replyMsg is castable to an EBXMLMessage.
        if (replyMsg instanceof EBXMLMessage == false) {
            // SOAP faults are raised before this type check, so a fault reply of any message class
            // still surfaces as a TRPSOAPException.
            throw new TRPException("handleReturnedSyncMsg: Reply Message is of unknown type. message class="+replyMsg.getClass());
        }

        EBXMLMessage ebReply = (EBXMLMessage) replyMsg;

        // Debugging:
        if (_log.isDebug()) {
            _log.debug("trp.ebxml.log.0001", "handleReturnedSyncMsg: synchronous ebXML message returned msg. uid=" + ebReply.getUniqueId() + "; CPAId=" + ebReply.getCPAId());
        }

        MsProperty recCpaProps = null;

        // Note: theCpa may be null if there was a problem finding the CPA.
        if (theCpa != null) {
            // The reply's MsProperties are looked up with origCpaProps as context. If none are
            // found, recCpaProps stays null and the checks below that need it are skipped.
            recCpaProps = MshUtils.getSyncReplyMsProperty(theCpa, false, ebReply.getFirstToPartyId(),
                          ebReply.getServiceValue(), ebReply.getAction(),
                          ebReply.getToRole(), origCpaProps);

            if (recCpaProps != null) {
                // Handle Reliable Messaging:
                if (ebReply.isPayloads() && recCpaProps.isReliableMessaging()) {
                    // For replies, RM plus payloads is enough to mark once-only-once. Ack and
                    // duplicate settings are not consulted as they are for outgoing messages.
                    ebReply.setOnceOnlyOnce(true);
                }
                // Setup SyncReply mode (4: MSH-only synchronous reply)
                if (recCpaProps.getSyncReplyMode() == 4) {
                    ebReply.setMshOnlySyncReply(true);
                }
            }
        }

        // If the reply is unsigned, this block is skipped. A required signature is reported as an
        // ErrorList entry further down.
        if (ebReply.hasSignature()) {
            // Check the CPA for the incoming (reply) message:
            SecurityTokens tokens = null;

            // Defaults to the recCpaProps
            MsProperty ackCpaProps = recCpaProps;

            // If a signed ack is expected and this reply is not the Acknowledgment
            //   action, use the CPA properties for the Acknowledgment.
            if (bExpectsSignedAcknowledgment &&
                ebReply.getAction().equals("Acknowledgment") == false &&
                (ackCpaProps == null || ackCpaProps.getNRCertificateLabel() == null)) {

                // This fallback is used only when a signed ack is expected, the reply is not
                // itself an Acknowledgment, and recCpaProps has no NR certificate label.
                ackCpaProps = MshUtils.getSyncReplyMsProperty(theCpa, false, ebReply.getFirstToPartyId(),
                              "urn:oasis:names:tc:ebxml-msg:service", "Acknowledgment",
                              ebReply.getToRole(), origCpaProps);
            }
            // If neither set of properties carries an NR certificate label, verification runs with
            // null tokens.
            if (ackCpaProps != null && ackCpaProps.getNRCertificateLabel() != null) {
                tokens = MshUtils.getSigningTokens(ackCpaProps, ebReply, "urn:sync-reply", null);
                if (_log.isDebug()) {
                    _log.debug("trp.ebxml.log.0001", "handleReturnedSyncMsg: Using security params for sync received message signature compare."+
                               " CPAid=" + ebReply.getCPAId() + ". " + tokens);
                }
            }

            // Check the signature
            if (_log.isTrace()) _log.trace("trp.ebxml.log.0001", "handleReturnedSyncMsg: Doing Signature validation on uid=" + ebReply.getUniqueId());
            // A failed verification does not stop processing. The reply is only flagged and
            // carries on through the steps below.
            boolean bVerify = DsigUtils.verifyNoException(ebReply,tokens);

            if (bVerify == false) {
                if (_log.isInfo()) {
                    _log.info("trp.ebxml.log.0087", ebReply.getMessageId(),
                              ebReply.getCPAId(), ebReply.getConversationId());
                }
                // Flag the message as having a signature failure
                ebReply.setSignatureFailure(true);
            }
        }

        // If the message has an errorList scan through error elements
        // BEFORE we handle the RM
        if (ebReply.isErrorListSeverityError() == false) {
            // This whole block is skipped for replies that already carry an error-severity
            // ErrorList. Such replies get no signature, encryption or NR checks and go straight to
            // rm and the consumer.
            ErrorList errList = ebReply.checkForErrorList(recCpaProps);


            if (errList == null) {
                // Create an empty error list to collect any errors
                errList = new ErrorList();
            }

            // A signature is required when a signed ack was expected, or when the reply carries
            // payloads under non-repudiation of origin.
            if ((bExpectsSignedAcknowledgment ||
                 (ebReply.isPayloads() && recCpaProps != null && recCpaProps.isNonRepudiationOfOrigin()))
                && ebReply.hasSignature() == false) {
                // Should have had a signature element... add an error to the list
                if (_log.isDebug()) _log.debug("trp.ebxml.log.0001", "Message with CPAId=" +
                                            ebReply.getCPAId() +
                                            " should have had a signature element but none " +
                                            "was found! (action=" +
                                            ebReply.getAction() + "; service=" + ebReply.getServiceValue() + ")");


                errList.addErrorElement(new ErrorElement(TRPResources.getResourceProperty("trp.ebxml.ex.0033"),
                                                         TRPResources.getXmlLang(),
                                                         1,
                                                         6));
            }

            // This check applies only when the reply's MsProperties require encryption.
            if (recCpaProps != null && recCpaProps.isEncrypted() && ebReply.isReceivedEncrypted() == false) {
                // Should have had been encrypted... add an error to the list
                if (_log.isDebug()) _log.debug("trp.ebxml.log.0001", "Message with CPAId=" +
                                            ebReply.getCPAId() +
                                            " should have been encrypted! (action=" +
                                            ebReply.getAction() + "; service=" + ebReply.getServiceValue() + ")");

                errList.addErrorElement(new ErrorElement(TRPResources.getResourceProperty("trp.ebxml.ex.0034"),
                                                         TRPResources.getXmlLang(),
                                                         1,
                                                         6));
            }

            // The error element ids and the highest severity must both be set before
            // isHighestSeverityError() is asked. An empty list skips all of this.
            if (errList.isErrorElements()) {
                // Process the ErrorList
                errList.setErrorElementIds();
                errList.setHighestSeverity();

                if (errList.isHighestSeverityError()) {
                    // Since there is an error don't proceed to receive,
                    //   return an ErrorList to the sender.
                    ErrorListHandler errMsh = new ErrorListHandler(ebReply, errList, theCpa, null);
                    // The error message is sent before throwing. The exception then ends
                    // processing, so no NR storage, rm notification or consumer routing happens
                    // for this reply.
                    errMsh.sendErrorMsg();

                    // Since this could be a SyncReplyPoll... No need to do any NR logic
                    //	Consequently, just exit right away:
                    throw new TRPException(TRPResources.getResourceProperty("trp.ebxml.ex.0060"));
                }
            }

            // Either received ReceiptAck or isNonRepudiationOfOrigin with payloads:
            if (ebReply.hasReceiptAcknowledgment() ||
                (ebReply.isPayloads() && recCpaProps != null && recCpaProps.isNonRepudiationOfOrigin())) {
                // Handle Non-Repudiation (NR)

                if (_nr == null) {
                    if (_log.isInfo()) _log.info("trp.ebxml.log.0108",
                                                 "Non-repudiation", ebReply.getCPAId());
                } else {
                    // Create string repr. of message for storage in NR
                    ByteArrayDataSource bas = MshUtils.convertMsgToByteArrayDataSource(ebReply);
                    // Replies are stored with the destination "urn:sync-reply" and the last
                    // argument set to true, whereas outgoing messages use their receiver URI and
                    // false.
                    _nr.storeInNR(ebReply, bas, "urn:sync-reply", true);
                    if (bas != null) {
                        bas.destroy();
                    }
                }
            }
        }

        // Determine if this is a SYNC acknowledgement or errorList
        if (ebReply.hasAcknowledgment() || ebReply.isErrorListSeverityError()) {
            // Process Acknowledgment and ErrorList messages via the rm:

            if (_rm == null) {
                // Log the acknowledgment!
                if (ebReply.hasAcknowledgment()) {
                    _log.info("trp.ebxml.log.0109", ebReply.getMessageId(),
                              ebReply.getCPAId());
                    if (_log.isTrace()) _log.trace("trp.ebxml.log.0001", "handleReturnedSyncMsg: returned an synchronous acknowledgement. msg=" + ebReply);
                }
            } else {
                _rm.receivedErrorOrAcknowledgment(ebReply);
            }
        }

        // Check for a service payload response, routing to the consumer, or
        //	Acknowledgment.
        if (ebReply.isPayloads() || ebReply.isErrorListSeverityError() || ebReply.isExpectsAcknowledgment()) {
            if (_log.isDebug()) {
                _log.debug("trp.ebxml.log.0001", "handleReturnedSyncMsg: returned an synchronous " + ebReply.getAction() + ". uid=" + ebReply.getUniqueId() + "; refToMessageId=" + ebReply.getRefToMessageId());
            }

            // Handle normal returned synchronous message.
            ReceiverHandler	recMsh = null;
            try {
                // The handler is destroyed in finally even when ebReply is returned, so the caller
                // routes the returned message through its own handler.
                recMsh = _factory.getReceiverHandler();

                // If Acknowledgments are needed, create and send them
                // back to the sender in an async manner
                if (ebReply.isExpectsAcknowledgment()) {
                    if (_log.isDebug()) _log.debug("trp.ebxml.log.0071",
                                                   "Acknowledgment", ebReply.getUniqueId());
                    // The acknowledgment is sent before deciding whether to return the reply. A
                    // reply that only expects an ack is therefore acknowledged and then yields
                    // null.
                    EBXMLMessage ackMsg = MshUtils.createAcknowledgmentMessage(ebReply);
                    recMsh.sendAsyncAckMsg(theCpa, ebReply, ackMsg);
                }

                // Only submit service bound responses and errorLists
                if (ebReply.isPayloads() || ebReply.isErrorListSeverityError()) {
                    return ebReply;
                }
            } finally {
                if (recMsh != null) {
                    recMsh.destroy();
                    recMsh = null;
                }
            }
        }

        return null;
    }

}
