/*
 * Decides what a receiving message service handler does with one incoming ebXML message, and what,
 * if anything, goes back to the sender. processMessage first lets the optional RmHandler absorb
 * acknowledgments and errors and screen payload messages, then delivers the message to a listener
 * through submitMessageToConsumer. For a sync reply it turns the listener's result into the
 * response through buildRealResponse and processResponse; otherwise it sends an acknowledgment
 * through sendAsyncAckMsg. buildAckMsg adds signing data to acknowledgments on both the sync and
 * async paths, and storeSyncMessageReturned gives OnceOnlyOnce sync replies to the RmHandler.
 * reportDeliveryFailure builds an error-list message from stored message properties and delivers
 * it one-way to a consumer.
 */
package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.msh.config.ListenersType;
import com.renmeno.ebxml.msh.config.MshConfigDocument;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.messaging.AsyncContextListener;
import com.renmeno.ebxml.trp.messaging.AsyncInfo;
import com.renmeno.ebxml.trp.messaging.AsyncInfoUtil;
import com.renmeno.ebxml.trp.messaging.MessagingRuntimeException;
import com.renmeno.ebxml.trp.messaging.MessagingUtils;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelopeHeader;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.ErrorElement;
import com.renmeno.ebxml.trp.packaging.ErrorList;
import com.renmeno.ebxml.trp.packaging.From;
import com.renmeno.ebxml.trp.packaging.MessageData;
import com.renmeno.ebxml.trp.packaging.MessageHeader;
import com.renmeno.ebxml.trp.packaging.PartyId;
import com.renmeno.ebxml.trp.packaging.To;
import com.renmeno.ebxml.trp.packaging.VectorElement;
import com.renmeno.ebxml.trp.security.SecurityTokens;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPFactory;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.utils.MshConfigUtil;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.util.Properties;

import javax.xml.messaging.OnewayListener;
import javax.xml.messaging.ReqRespListener;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Receiving side of the ebXML message service handler: processes incoming
 * messages and hands them to the registered consumers.
 *
 */
public class ReceiverMsh {

    /**
     * The only field, and it is static; instances keep no per-message state, so every piece of
     * context travels through method parameters.
     */
    private static Logger _log = Logger.getTrpLogger(ReceiverMsh.class);

    /**
     * Does nothing.
     */
    public void destroy() {
    }

    /**
     * Receives an EBXML message and processes it, using RM and NR if they are present.
     */
    public SOAPMessage processMessage(EBXMLMessage msg, Cpa theCpa, MsProperty recProps, RmHandler rm, NrHandler nr) throws TRPSOAPException,
            TRPException {
        // TRPSOAPException and TRPException pass through unchanged, while any other throwable,
        // such as a NullPointerException from a header without To or From party ids, is logged and
        // becomes a server SOAP fault.
        try {
            if (msg == null)
                throw new TRPException("processMessage: EBXMLMessage was null!");
            if (theCpa == null)
                throw new TRPException("processMessage: Cpa was null!");

            EBXMLEnvelopeHeader hdr = msg.getEBXMLEnvelope().getEBXMLEnvelopeHeader();
            MessageHeader msgHeader = hdr.getMessageHeader();
            MessageData msgData = msgHeader.getMessageData();
            String msgId = msgData.getMessageId();
            String uid = msg.getUniqueId();
            String conversationId = msgHeader.getConversationId();
            To theTo = msgHeader.getTo();
            From theFrom = msgHeader.getFrom();
            // Both party ids are read only for the trace and debug output below.
            String toPartyId = theTo.getFirstPartyId().getNodeValue();
            String fromPartyId = theFrom.getFirstPartyId().getNodeValue();
            boolean bHasPayloads = msg.isPayloads();

            EBXMLMessage ackMsg = null; //acknowledgment to send back asynchronously

            if (_log.isTrace())
                _log.trace("trp.ebxml.log.0001", "processMessage:\n\t uid = " + uid + ";\n\t toPartyId = " + toPartyId + ";\n\t fromPartyId = " + fromPartyId);

            // With an RmHandler, an acknowledgment or error-severity message is consumed here and
            // null is returned, so no sync response is produced. Without one, an acknowledgment
            // with no payloads ends at the no-payload branch below, and an error list goes on to
            // the consumer.
            if (msg.hasAcknowledgment() || msg.isErrorListSeverityError()) {
                /*
                 * Handle receipt of an Acknowledgment or of an Error
                 * messages.
                 */
                if (rm != null) {
                    rm.receivedErrorOrAcknowledgment(msg);
                    return null;
                } else {
                    if (msg.hasAcknowledgment()) {
                        _log.info("trp.ebxml.log.0109", msgId, msg.getCPAId());
                    }
                }
            }
            if (bHasPayloads) {
                // Starts at the continue value, so a message that asks for no reliability feature,
                // or arrives without an RmHandler, always reaches the consumer.
                int rmCode = 100;

                /*
                 * Let the reliable messaging handler check whether this
                 * message is a duplicate of one already received.
                 */
                if (msg.isOnceOnlyOnce() || msg.isDuplicateElimination()) {
                    // Without a handler the reliability request is only logged, and rmCode stays
                    // 100.
                    if (rm == null) {
                        _log.info("trp.ebxml.log.0108", "Reliable Messaging", msg.getCPAId());
                    } else {
                        rmCode = rm.receivedMessage(msg, recProps);
                    }
                }
                // Any other code means the RmHandler did not let the message straight through. A
                // BestEffort message is then dropped: null for async, and a client fault when the
                // sender waits on a sync reply.
                if (rmCode != 100) { //not 100-Continue
                    if (msg.isBestEffort()) {
                        if (msg.isSyncReply()) {
                            _log.info("trp.ebxml.log.0081", uid);
                            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0019", msg
                                    .getMessageId()));
                        }
                        return null;
                    } else if (rmCode == 101) {
                        if (msg.isSyncReply()) {
                            if (msg.isMshOnlySyncReply()) {
                                /*
                                 * Fall through: submit the message to the
                                 * consumer and build the sync reply.
                                 */
                            } else {
                                /*
                                 * Return the response stored for the
                                 * original message.
                                 */
                                return rm.getSentMessage(msgId, conversationId);
                            }
                        } else {
                            if (msg.isExpectsAcknowledgment()) {
                                //Send back an acknowledgment
                                rm.getSentMessage(msgId, conversationId);
                                // The acknowledgment is built from the incoming message itself;
                                // sendAsyncAckMsg then looks up its CPA properties and sends it.
                                ackMsg = MshUtils.createAcknowledgmentMessage(msg);
                                if (ackMsg != null) {
                                    _log.debug("trp.ebxml.log.1003", msgId);
                                    sendAsyncAckMsg(theCpa, msg, ackMsg);
                                } else {
                                    _log.debug("trp.ebxml.log.1004", msgId);
                                }
                            }
                            return null;
                        }
                    } else if (msg.isSyncReply() && !msg.isMshOnlySyncReply()) {
                        _log.info("trp.ebxml.log.0082", uid);
                        throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0020", msg
                                .getMessageId()));
                    }
                }

                // For a sync reply the acknowledgment travels inside the response that
                // buildRealResponse makes, so no separate message is built. For async, the message
                // built here is sent only after the consumer accepts the message, or in the branch
                // below.
                if (msg.isExpectsAcknowledgment()) {
                    if (msg.isSyncReply()) {
                        //Don't need to send 'Acknowledgment' Service
                        if (!msg.isMshOnlySyncReply() && _log.isDebug())
                            _log.debug("trp.ebxml.log.0070", "Acknowledgment", uid);
                    } else {
                        //Send 'Acknowledgment' Service
                        if (_log.isDebug())
                            _log.debug("trp.ebxml.log.0071", "Acknowledgment", uid);
                        ackMsg = MshUtils.createAcknowledgmentMessage(msg);
                    }
                } // else no ack required

                /*
                 * If the reliable messaging handler did not let the message
                 * through, only send back the acknowledgment or sync reply.
                 */
                if (rmCode != 100) {
                    // The consumer is skipped on this path. buildRealResponse gets null, so it
                    // returns a bare acknowledgment if one is expected and null otherwise, and
                    // null is returned to the sender in that case.
                    if (msg.isSyncReply() && msg.isMshOnlySyncReply()) {
                        SOAPMessage response = buildRealResponse(theCpa, msg, null);
                        if (response == null || !(response instanceof EBXMLMessage))
                            return null;
                        return processResponse(theCpa, recProps, msg, (EBXMLMessage) response, rm, nr);
                    } else if (ackMsg != null) { // It means OnceOnlyOnce and Acknowledgment
                        sendAsyncAckMsg(theCpa, msg, ackMsg);
                    }
                    return null;
                }
            } else { // Give error if no payloads
                // A payload-less message goes on to the consumer only when it carries an error
                // list of error severity; a bare acknowledgment ends here with null.
                if (!msg.isErrorListSeverityError()) { //No ErrorList without payloads
                    if (msg.hasAcknowledgment()) {
                        if (_log.isTrace()) {
                            _log.trace("trp.ebxml.log.0001", "processMessage: done on " + msg.getType() +
                                    ":\n\t uid = " + uid +
                                    ";\n\t toPartyId = " + toPartyId +
                                    ";\n\t fromPartyId = " + fromPartyId);
                        }
                        return null;
                    }
                    _log.info("trp.ebxml.log.0075", uid);
                    // The fault is built from one string that joins the client fault code with the
                    // resource text.
                    throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT + TRPResources.getResourceProperty("trp.ebxml.ex.0012"));
                }
            }

            /*
             * Handle the actual sending of this to the consumer and getting
             * back a response, if one is needed.
             */
            if (_log.isDebug())
                _log.debug("trp.ebxml.log.0001", "processMessage: isMshOnlySyncReply=" + msg.isMshOnlySyncReply() + "; isSyncReply=" + msg.isSyncReply() +
                        "; isOnceOnlyOnce=" + msg.isOnceOnlyOnce());

            // Only a full sync reply uses a request-response listener. MSH-only sync replies and
            // async messages go to a one-way listener, so response is null for them.
            SOAPMessage response = submitMessageToConsumer(msg, msg.isSyncReply() && !msg.isMshOnlySyncReply());

            // Non-ebXML SOAP responses come back from buildRealResponse unchanged and skip
            // processResponse. A null response, when no acknowledgment is expected, is returned as
            // null.
            if (msg.isSyncReply()) {
                response = buildRealResponse(theCpa, msg, response);
                if (response != null && response instanceof EBXMLMessage)
                    response = processResponse(theCpa, recProps, msg, (EBXMLMessage) response, rm, nr);
            } else if (ackMsg != null) { // It means OnceOnlyOnce and Acknowledgment
                sendAsyncAckMsg(theCpa, msg, ackMsg);
            }

            return response;

        } catch (TRPSOAPException ee) {
            throw ee;
        } catch (TRPException ee) {
            throw ee;
        } catch (Throwable ee) {
            _log.error("trp.ebxml.log.0009", ee);
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:", "", ee);
        }
    }

    /**
     * Build a real response SOAPMessage from the returned SOAPMessage generated
     * by a MessageConsumer and integrates it with the Acknowledgments.
     */
    private SOAPMessage buildRealResponse(Cpa theCpa, EBXMLMessage origMsg, SOAPMessage origResMsg) throws TRPSOAPException, TRPException {
        // Stays null when there is no consumer response and no acknowledgment is expected; the
        // caller reads that as nothing to send back.
        EBXMLMessage ebxmlResMsg = null;

        if (_log.isDebug())
            _log.debug("trp.ebxml.log.0053", "" + (origResMsg == null ? "no response" : origResMsg.getClass().toString()), origMsg.getUniqueId());

        try {
            // Example: a null consumer response with an expected acknowledgment yields a new
            // acknowledgment message; without an expected acknowledgment the result is null.
            if (origResMsg == null) {
                /*
                 * If no response is returned, then an Acknowledgment is
                 * created if one is expected.
                 */
                if (origMsg.isExpectsAcknowledgment()) {
                    if (_log.isDebug())
                        _log.debug("trp.ebxml.log.0054", "Acknowledgment", origMsg.getUniqueId());

                    ebxmlResMsg = MshUtils.createAcknowledgmentMessage(origMsg);
                } else {
                    ebxmlResMsg = null;
                }
            } else if (origResMsg instanceof EBXMLMessage) {
                // The acknowledgment is added into the consumer's own ebXML response, so one
                // message carries both the reply and the acknowledgment.
                ebxmlResMsg = (EBXMLMessage) origResMsg;
                if (origMsg.isExpectsAcknowledgment()) {
                    MshUtils.addAcknowledgmentToMessage(origMsg, ebxmlResMsg);
                }
            } else {
                // Any other SOAPMessage, fault or not, is returned unchanged with no
                // acknowledgment added; the two branches differ only in what reaches the trace
                // log.
                if (origResMsg.getSOAPBody().hasFault()) {
                    if (_log.isTrace())
                        _log.trace("trp.ebxml.log.0055", "" + origResMsg.getClass(), origResMsg.toString());
                } else {
                    if (_log.isTrace())
                        _log.trace("trp.ebxml.log.0055", "" + origResMsg.getClass(), origResMsg.toString());
                }
                return origResMsg;
            }
            return ebxmlResMsg;
        } catch (SOAPException e) {
            // Only getSOAPBody throws SOAPException here; it is wrapped so callers see
            // TRPException.
            throw new TRPException(e);
        }
    }

    /**
     * Applies the CPA settings for the sync reply (reliability, security,
     * acknowledgment) to the response message.
     */
    private SOAPMessage processResponse(Cpa theCpa, MsProperty origMsProps, EBXMLMessage origMsg, EBXMLMessage ebxmlResponse, RmHandler rm, NrHandler nr)
            throws TRPSOAPException, TRPException {

        // A response with neither payloads nor an acknowledgment, such as a bare error message,
        // gets no CPA settings.
        if (!ebxmlResponse.isPayloads() && !ebxmlResponse.hasAcknowledgment()) {
            return ebxmlResponse; //nothing to configure
        }
        // The properties are matched on the response sender's party, service, action and role,
        // with the incoming message's properties passed along. Encryption tokens are set before
        // the payload check, so an acknowledgment-only response can be encrypted too, using the
        // fixed URI "urn:sync-reply" where the async path uses the CPA's receiver URI.
        MsProperty toCpaProps = MshUtils.getSyncReplyMsProperty(theCpa, true,
                ebxmlResponse.getFirstFromPartyId(), ebxmlResponse.getServiceValue(),
                ebxmlResponse.getAction(), ebxmlResponse.getFromRole(),
                origMsProps);
        ebxmlResponse.setExternalizedSecurity(MshUtils.getEncryptionTokens(toCpaProps, "urn:sync-reply", ebxmlResponse.getExternalizedSecurity()));

        if (ebxmlResponse.isPayloads()) {
            // Payloads need matching CPA properties, so a missing match is a client fault. An
            // acknowledgment-only response goes on with null properties.
            if (toCpaProps == null) {
                if (_log.isInfo())
                    _log.info("trp.ebxml.log.0078", ebxmlResponse.getCPAId(),
                            ebxmlResponse.getServiceValue(),
                            ebxmlResponse.getAction(),
                            ebxmlResponse.getFirstFromPartyId()
                    );
                throw new TRPSOAPException(
                        TRPConstants.FAULT_CODE_CLIENT,
                        TRPResources.formatString("trp.ebxml.ex.0018", ebxmlResponse.getCPAId(), ebxmlResponse.getServiceValue(), ebxmlResponse.getAction(), ebxmlResponse
                                .getFirstFromPartyId()));
            }

            // Reliable messaging in the CPA marks the response OnceOnlyOnce; that flag later
            // decides, together with the original's flag, whether the RmHandler stores it.
            if (toCpaProps.isReliableMessaging())
                ebxmlResponse.setOnceOnlyOnce(true);

            // Sync reply mode 4 is the only value that marks the response as an MSH-only sync
            // reply.
            if (toCpaProps.getSyncReplyMode() == 4) {
                ebxmlResponse.setMshOnlySyncReply(true);
            }

            // Signing tokens are requested with the current externalized security passed in, after
            // the encryption tokens set above.
            if (toCpaProps.isNonRepudiationOfOrigin()) {
                ebxmlResponse.setExternalizedSecurity(MshUtils.getSigningTokens(toCpaProps, ebxmlResponse,
                        "urn:sync-reply", ebxmlResponse.getExternalizedSecurity()));
            }
        }
        if (ebxmlResponse.hasAcknowledgment()) {
            // Defaults to the response's own properties. When a signed acknowledgment is expected
            // but the response is neither an Acknowledgment action nor already signing, the
            // properties for the standard ebXML Acknowledgment service and action are looked up
            // instead, so the acknowledgment is signed under those settings.
            MsProperty ackCpaProps = toCpaProps;
            if (origMsg.isExpectsSignedAcknowledgment()) {
                SecurityTokens tokens = ebxmlResponse.getExternalizedSecurity();
                if (!ebxmlResponse.getAction().equals("Acknowledgment") && //Not Acknowledgment action
                        (tokens == null || !tokens.isSigning())) { // No signature token

                    ackCpaProps = MshUtils.getSyncReplyMsProperty(theCpa, true,
                            ebxmlResponse.getFirstFromPartyId(), "urn:oasis:names:tc:ebxml-msg:service",
                            "Acknowledgment", ebxmlResponse.getFromRole(),
                            origMsProps);
                }
            }
            // Runs after the payload security above, so buildAckMsg keeps existing signing tokens
            // rather than replacing them.
            buildAckMsg(theCpa, origMsg, ebxmlResponse, ackCpaProps, "urn:sync-reply");
        }

        if (_log.isDebug())
            _log.debug("trp.ebxml.log.0001", "processMessage: setting security params for response message. CPAid=" + ebxmlResponse.getCPAId() +
                    ". " + ebxmlResponse.getExternalizedSecurity());
        if (ebxmlResponse.isPayloads()) {
            // toCpaProps is non-null here, because a payload response without properties already
            // threw above.
            if (toCpaProps.isNonRepudiationOfOrigin()) {
                if (nr == null) {
                    _log.info("trp.ebxml.log.0108", "Non-repudiation", ebxmlResponse.getCPAId());
                } else {
                    // The response is serialized into a data source for the non-repudiation store,
                    // and that data source is destroyed right after storing.
                    ByteArrayDataSource tmpBas = MshUtils.convertMsgToByteArrayDataSource(ebxmlResponse);
                    nr.storeInNR(ebxmlResponse, tmpBas, "urn:sync-reply", false);
                    if (tmpBas != null) {
                        tmpBas.destroy();
                    }
                }
            }
            System.out.println(">>>ReceiveMsh.processMessage03 saveRequired()=" + ebxmlResponse.saveRequired());
            // The rm check is needed because storeSyncMessageReturned throws when the handler is
            // null; without a handler the reply is not kept for resending.
            if (origMsg.isOnceOnlyOnce() && rm != null) {
                storeSyncMessageReturned(origMsg, ebxmlResponse, theCpa, toCpaProps, rm);
            }
        }

        // Errors in the response are only logged as a warning; the response is still returned to
        // the sender.
        ErrorList errList = ebxmlResponse.checkForErrorList(toCpaProps); // Check response for errors
        if (errList != null && errList.isHighestSeverityError()) {
            _log.warn("trp.ebxml.log.0076", errList.toString());
        }
        return ebxmlResponse;
    }

    /**
     * Dispatch an ebXMLMessage acknowledgment to the remote endpoint.
     *
     * @param theCpa
     *            A Cpa holding the properties used to package the outgoing
     *            EBXMLMessage.
     * @param origMsg
     *            The received EBXMLMessage for which this message is acking.
     * @param ackMsg
     *            The EBXMLMessage to send out.
     * @throws TRPSOAPException
     *             If anything goes wrong.
     */
    public void sendAsyncAckMsg(Cpa theCpa, EBXMLMessage origMsg, EBXMLMessage ackMsg) throws TRPSOAPException, TRPException {
        if (_log.isDebug())
            _log.debug("trp.ebxml.log.0072",
                    origMsg.isOnceOnlyOnce() ? "OnceOnlyOnce" : "BestEffort",
                    origMsg.getUniqueId());

        // Unlike the sync path, the lookup gets null as its last argument rather than the incoming
        // message's properties.
        MsProperty toCpaProps = MshUtils.getMsProperty(theCpa, true,
                ackMsg.getFirstFromPartyId(), ackMsg.getServiceValue(),
                ackMsg.getAction(), ackMsg.getFromRole(), null);

        if (toCpaProps == null) {
            if (_log.isInfo())
                _log.info("trp.ebxml.log.0078", ackMsg.getCPAId(),
                        ackMsg.getServiceValue(),
                        ackMsg.getAction(),
                        ackMsg.getFirstFromPartyId()
                );
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0018", ackMsg.getCPAId(), ackMsg
                    .getServiceValue(), ackMsg.getAction(), ackMsg.getFirstFromPartyId()));
        }

        // The same receiver URI is used for the encryption tokens, for the signing tokens in
        // buildAckMsg and as the send target.
        String receiverURI = MshUtils.getReceiverURI(toCpaProps, 3);

        /*
         * If matching property is not found, the tokens will be null anyway.
         */
        SecurityTokens tokens = MshUtils.getEncryptionTokens(toCpaProps, receiverURI, null);
        // The acknowledgment's existing security is replaced only when encryption tokens are
        // found.
        if (tokens != null) {
            if (_log.isDebug())
                _log.debug("trp.ebxml.log.0001", "sendAsyncAckMsg: setting security params for CPAid=" + ackMsg.getCPAId() +
                        ". " + tokens);
            ackMsg.setExternalizedSecurity(tokens);
        }

        // Must run before the send, so that the signing tokens and signature references are in the
        // message that goes out.
        buildAckMsg(theCpa, origMsg, ackMsg, toCpaProps, receiverURI);
        MessagingUtils.send(receiverURI, ackMsg, null);
    }

    /**
     * Adds signing tokens and signature references to an acknowledgment when
     * the original message requested a signed acknowledgment.
     */
    private void buildAckMsg(Cpa theCpa, EBXMLMessage origMsg, EBXMLMessage ackMsg, MsProperty toCpaProps, String receiverURI) throws TRPSOAPException, TRPException {
        // Nothing changes unless the message carries an Acknowledgment element and the original
        // asked for a signed one.
        if (!ackMsg.hasAcknowledgment()) {
            return;
        }
        if (!origMsg.isExpectsSignedAcknowledgment()) {
            return;
        }

        /*
         * Put in the signing tokens, if not previously set.
         */
        SecurityTokens tokens = ackMsg.getExternalizedSecurity();
        // Signing tokens already present, for example from processResponse, are kept; otherwise
        // new ones are requested with the current tokens passed along.
        if (tokens == null || !tokens.isSigning()) {
            tokens = MshUtils.getSigningTokens(toCpaProps, ackMsg, receiverURI, ackMsg.getExternalizedSecurity());
            ackMsg.setExternalizedSecurity(tokens);
        }

        /*
         * If the original message is signed, copy its References into the
         * acknowledgment elements for which a signed acknowledgment was
         * requested.
         */
        if (origMsg.hasSignature()) {
            /*
             * Set the References in the Signature
             */
            VectorElement refs = origMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getSignature().getReferenceElements();
            // The toPartyMSH and nextMSH actors are handled on their own; each gets the original
            // signature's references only if its AckRequested element asked for a signed
            // acknowledgment. A missing matching acknowledgment element is logged as an error but
            // does not stop the others.
            if (origMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getAckReqToPartyMsh() != null
                    &&
                    origMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getAckReqToPartyMsh().isSignedAckRequested()) {
                /*
                 * Set references to toPartyMSH
                 */
                if (ackMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getAcknowledgmentToPartyMsh() == null) {
                    _log.error("trp.ebxml.log.0105", "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH", ackMsg
                            .getMessageId(), ackMsg.getRefToMessageId());
                } else {
                    ackMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getAcknowledgmentToPartyMsh().setReferences(refs);
                }
            }
            if (origMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getAckReqNextMsh() != null
                    &&
                    origMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getAckReqNextMsh().isSignedAckRequested()) {
                /*
                 * Set references to nextMSH
                 */
                if (ackMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getAcknowledgmentNextMsh() == null) {
                    _log.error("trp.ebxml.log.0105", "urn:oasis:names:tc:ebxml-msg:actor:nextMSH", ackMsg
                            .getMessageId(),
                            ackMsg.getRefToMessageId());
                } else {
                    ackMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getAcknowledgmentNextMsh().setReferences(refs);
                }
            }

            // Only type value 4 is changed, and only when the original was signed; an unsigned
            // original leaves the type value as it was, even though signing tokens were added.
            if (ackMsg.getTypeValue() == 4) { //acknowledgment becomes a signed acknowledgment
                ackMsg.setTypeValue(5);
            }
        }
    }

    /**
     * Hands the sync reply of a OnceOnlyOnce message to the reliable
     * messaging handler. Use for SyncReplys only.
     */
    public void storeSyncMessageReturned(EBXMLMessage origMsg, EBXMLMessage resMsg, Cpa theCpa, MsProperty toCpaProps, RmHandler rm) throws TRPSOAPException,
            TRPException {
        //only interested in OnceOnlyOnce messages.
        if (rm == null) {
            // Checked before the OnceOnlyOnce test and outside the try, so a null handler always
            // throws a plain TRPException, even for messages that would otherwise be skipped.
            _log.info("trp.ebxml.log.0108", "Reliable Messaging", resMsg.getCPAId());
            throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0054", "Reliable Messaging", resMsg.getCPAId()));
        }

        try {
            // Messages that are not OnceOnlyOnce return without error; only they get their sync
            // reply handed to the RmHandler.
            if (!origMsg.isOnceOnlyOnce()) {
                return;
            }
            if (resMsg == null) {
                throw new TRPException("storeSyncMessageReturned: EBXMLMessage was null!");
            }
            // The same "Cpa was null" message also covers missing CPA properties.
            if (theCpa == null || toCpaProps == null) {
                throw new TRPException("storeSyncMessageReturned: Cpa was null!");
            }

            if (_log.isTrace())
                _log.trace("trp.ebxml.log.0003", "storeSyncMessageReturned: " + "response message", resMsg);

            String receiverURI = MshUtils.getReceiverURI(toCpaProps, 3);
            // The response, its receiver URI and the CPA properties go to the RmHandler, with true
            // as the last argument.
            rm.send(receiverURI, resMsg, toCpaProps, true);
        } catch (TRPSOAPException ee) {
            throw ee;
        } catch (TRPException ee) {
            throw ee;
        } catch (Throwable ee) {
            _log.error("trp.ebxml.log.0009", ee);
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:", "", ee);
        }
    }

    /**
     * Report a dispatch delivery failure back to the dispatch.
     *
     * @param origMsgProps
     *            The Properties object for the message that failed.
     * @throws TRPException
     *             If anything goes wrong.
     */
    public void reportDeliveryFailure(Properties origMsgProps) throws TRPException
    {
        // Unlike the other failures here, a null argument is thrown as NullPointerException rather
        // than TRPException.
        if (origMsgProps == null) {
            throw new NullPointerException("reportDeliveryFailure: origMsgProps was null!");
        }

        /*
         * Put up the ndc of this message first, pop it off when done.
         * Otherwise, make sure we don't pop up a null value to the thread.
         */
        String ndc = origMsgProps.getProperty("msg.ndc");
        // The message's NDC is pushed only when it differs from the current one, and ndc is set to
        // null otherwise, so the finally block pops only what this call pushed. Example: current
        // NDC "a" and stored "a" means no push and no pop.
        if (ndc != null && !ndc.equals(_log.getNDC())) {
            _log.push(ndc);
        } else {
            ndc = null;
        }

        if (_log.isTrace())
            _log.trace("trp.ebxml.log.0001", "reportDeliveryFailure: origMsgProps=" + origMsgProps);

        try {
            // getRequiredProperty throws NullPointerException on a missing or empty value; the
            // Throwable catch below wraps it as a TRPException. uid is used only for trace output.
            String uid = getRequiredProperty(origMsgProps, "msg.uid");

            /*
             * The From and To elements are opposite of the normal situation,
             * since this is the message passed back to the dispatch.
             */
            From fromElement = new From();
            // Both party ids get the fixed type "urn:duns.com"; roles are set only when the
            // properties hold them.
            fromElement.addPartyId(new PartyId(getRequiredProperty(origMsgProps, "msg.to.id"), "urn:duns.com"));

            /*
             * If there is a role set, then add it as well.
             */
            String fromRole = origMsgProps.getProperty("msg.to.role");
            if (fromRole != null) {
                fromElement.setRole(fromRole);
            }

            To toElement = new To();
            toElement.addPartyId(new PartyId(getRequiredProperty(origMsgProps, "msg.from.id"), "urn:duns.com"));

            String toRole = origMsgProps.getProperty("msg.from.role");
            if (toRole != null) {
                toElement.setRole(toRole);
            }

            /*
             * Create the ErrorElement and add it to the ErrorList.
             */
            ErrorList errList = new ErrorList();
            // The element is built from a fixed description entry with language en-US. Ids and
            // highest severity are set after adding, so they take this element into account.
            errList.addErrorElement(new ErrorElement(
                    ErrorElement.ERROR_CODES_DESCRIPTION[4], "en-US", 1,
                    4));
            errList.setErrorElementIds();
            errList.setHighestSeverity();
            // The error message reuses the failed message's id, CPA id and conversation id, so the
            // consumer can match it to the original.
            EBXMLMessage msg = ErrorListHandler.createErrorListMessage(
                    getRequiredProperty(origMsgProps, "msg.id"),
                    getRequiredProperty(origMsgProps, "msg.cpa.id"),
                    getRequiredProperty(origMsgProps, "msg.conv.id"),
                    fromElement, toElement, errList);

            // Saved before delivery, so the error message is stored even if no listener is found
            // or the listener fails.
            MessagingUtils.saveReceivedMessage(msg);

            if (_log.isTrace())
                _log.trace("trp.ebxml.log.0001", "reportDeliveryFailure: DeliveryFailure; uid=" + uid);

            // One-way delivery, so the returned value is always null and is ignored.
            submitMessageToConsumer(msg, false);

        } catch (TRPException ee) {
            throw ee;
        } catch (Throwable ee) {
            if (_log.isDebug())
                _log.debug("trp.ebxml.log.0001", "reportDeliveryFailure failed.", ee);
            // Any failure other than TRPException, including a missing required property, is
            // wrapped with this fixed text and its cause.
            throw new TRPException("reportDeliveryFailure failed.", ee);
        } finally {
            if (ndc != null) {
                _log.pop();
            }
        }
    }

    /**
     * Send the message to the consumer and get back a response, if necessary.
     *
     * @return The SOAPMessage that is to be sent back for synchronous
     *         responses; null if it is an asynchronous response.
     * @throws TRPSOAPException
     *             If anything goes wrong.
     */
    public SOAPMessage submitMessageToConsumer(EBXMLMessage msg, boolean bSyncReply) throws TRPSOAPException, TRPException {
        try {
            String listenerClassName = null;
            // A reply to an earlier message may have AsyncInfo saved under its RefToMessageId;
            // that listener class wins over the configured listeners.
            AsyncInfo asyncinfo = AsyncInfoUtil.loadAsyncInfo(msg.getRefToMessageId());
            if (asyncinfo != null) {
                listenerClassName = asyncinfo.getListenerClassFqcn();
            }
            // The configured listeners are matched on the sync flag, CPA id, service, action, both
            // roles and both first party ids; a missing listener section is an error.
            if (listenerClassName == null) {
                MshConfigDocument mshConfig = PropertyUtils.getServerProperties().getMshConfig();

                ListenersType listeners = mshConfig.getMshConfig().getListeners();
                if (listeners == null) {
                    throw new TRPException("No Listener registered");
                }
                listenerClassName = MshConfigUtil.findListenerClassName(listeners, bSyncReply, msg.getCPAId(), msg.getServiceValue(), msg.getAction(), msg
                        .getFromRole(), msg.getFirstFromPartyId(), msg.getToRole(), msg.getFirstToPartyId());
            }

            _log.debug("trp.ebxml.log.1001", listenerClassName);
            // No match in either source is logged with the full routing data and rejected.
            if (listenerClassName == null) {
                _log.error("trp.ebxml.log.1008", new Object[] { bSyncReply ? "request-response" : "one-way", msg.getCPAId(), msg.getFirstFromPartyId(),
                        msg.getFromRole(), msg.getFirstToPartyId(), msg.getToRole(), msg.getServiceValue(), msg.getAction() });
                throw new TRPException("Message is not supported");
            }

            Class listenerClass = null;
            try {
                // The thread's context class loader is tried first, then, on
                // ClassNotFoundException only, the loader of this class.
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                listenerClass = Class.forName(listenerClassName, true, loader);
            } catch (ClassNotFoundException cnfe) {
                listenerClass = Class.forName(listenerClassName);
            }

            // A new instance is made through the no-argument constructor for each message; the
            // saved context is passed only to AsyncContextListener instances found through
            // AsyncInfo.
            Object listener = listenerClass.newInstance();
            if (listener instanceof AsyncContextListener && asyncinfo != null) {
                ((AsyncContextListener) listener).setContext(asyncinfo.getContext());
            }
            // The class must implement ReqRespListener for sync replies and OnewayListener
            // otherwise; a ClassCastException, like the TRPExceptions thrown in this try, ends as
            // a server fault in the Throwable catch.
            if (bSyncReply) {
                ReqRespListener rpl = (ReqRespListener) listener;
                return rpl.onMessage(msg);
            }
            OnewayListener owl = (OnewayListener) listener;
            owl.onMessage(msg);
            return null;
        } catch (MessagingRuntimeException ee) {
            // A TRPException wrapped by the listener is thrown unwrapped; any other target is
            // wrapped in a new TRPException.
            if (ee.getTargetException() instanceof TRPException) {
                throw (TRPException) ee.getTargetException();
            }
            throw new TRPException(ee);
        } catch (Throwable ee) {
            _log.error("trp.ebxml.log.0009", ee);
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:", "", ee);
        }
    }

    /**
     * Uses the listeners that TRPFactory supplies instead of looking up a class by CPA and
     * configuration. The choice between request-response and one-way follows bSyncReply as in
     * submitMessageToConsumer.
     */
    private SOAPMessage submitMessageToConsumerDefault(EBXMLMessage msg, boolean bSyncReply) throws TRPException {
        TRPFactory factory = TRPFactory.newInstance();

        if (bSyncReply) {
            if (_log.isDebug())
                _log.debug("trp.ebxml.log.0001", "submitMessageToConsumer: " + "Calling ReqRespListenerImpl for uid=" + msg.getUniqueId());
            ReqRespListener syncListener = factory.getReqRespListener();
            return syncListener.onMessage(msg);
        }

        if (_log.isDebug())
            _log.debug("trp.ebxml.log.0001", "submitMessageToConsumer: " + "Calling OneWayListener for uid=" + msg.getUniqueId());
        OnewayListener asyncListener = factory.getOneWayListener();
        asyncListener.onMessage(msg);
        return null;
    }

    /**
     * Get a property from the Properties object and throw an exception if the
     * property is not set.
     *
     * @param msgProps
     *            The Properties object that holds the value for the key.
     * @param key
     *            The key of the property required.
     * @return The value of the Property for the specific key.
     * @throws NullPointerException
     *             if the key does not have a value in the Properties object.
     */
    private String getRequiredProperty(Properties msgProps, String key) throws NullPointerException {
        // An empty value counts as missing, so callers never get an empty party id or message id.
        String value = msgProps.getProperty(key);
        if (value == null || value.length() == 0) {
            throw new NullPointerException("No '" + key + "' defined in message properties.");
        }
        return value;
    }
}
