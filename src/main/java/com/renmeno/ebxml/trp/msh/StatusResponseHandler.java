/*
 * Builds an ebXML StatusResponse reply to an incoming StatusRequest and sends it, with the handler
 * itself acting as the send callback. Both constructors lead into init. It requires a
 * reliable-messaging handler and a StatusRequest in the request body, asks the handler for the
 * time recorded for the referenced message, and builds the reply with From and To swapped. init
 * also attaches an acknowledgment when one is expected, plus encryption and optional signing
 * tokens taken from the reply channel's properties. sendStatusResponse passes the message to
 * MessagingUtils.send with this object as callback, and done() releases the message and URI, so
 * afterwards both getters return null.
 */
package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.messaging.MessagingUtils;
import com.renmeno.ebxml.trp.packaging.Description;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelope;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelopeBody;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelopeHeader;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.From;
import com.renmeno.ebxml.trp.packaging.MessageData;
import com.renmeno.ebxml.trp.packaging.MessageHeader;
import com.renmeno.ebxml.trp.packaging.Service;
import com.renmeno.ebxml.trp.packaging.StatusResponse;
import com.renmeno.ebxml.trp.packaging.Timestamp;
import com.renmeno.ebxml.trp.packaging.To;
import com.renmeno.ebxml.trp.security.SecurityTokens;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.utils.GUIDGenerator;

import java.util.Date;
import java.util.Properties;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * StatusResponseHandler is for sending <code>StatusResponse</code>
 * messages.
 *
 */

public class StatusResponseHandler implements SenderThreadCB {

    static private Logger _log = Logger.getTrpLogger(StatusResponseHandler.class);
    private EBXMLMessage _resMsg;
    private String _receiverURI;

    /**
     * Constructor.
     */
    public StatusResponseHandler(EBXMLMessage reqMsg,
                                 RmHandler rm,
                                 Cpa theCpa,
                                 MsProperty reqMsProps)
        throws TRPSOAPException, TRPException
    {
        // get reply channel's properties
        MsProperty toCpaProps = null;
        // A synchronous reply with known request properties derives the reply channel from those
        // properties. Otherwise the channel is looked up in the CPA by the request's To party
        // (this side), service, action and role.
        if (reqMsg.isSyncReply() && reqMsProps != null) {
            toCpaProps = MshUtils.getSyncReplyMsProperty(
                theCpa,
                true,
                reqMsg.getFirstToPartyId(),
                "urn:oasis:names:tc:ebxml-msg:service",
                "StatusResponse",
                reqMsg.getToRole(),
                reqMsProps);
        } else {
            toCpaProps = MshUtils.getMsProperty(theCpa,
                true,
                reqMsg.getFirstToPartyId(),
                "urn:oasis:names:tc:ebxml-msg:service",
                "StatusResponse",
                reqMsg.getToRole(),
            null);
        }
        // This URI becomes the destination of the response and is also used for the token lookups
        // in init.
        String receiverURI = MshUtils.getReceiverURI(toCpaProps, 3);
        init(theCpa, toCpaProps, reqMsg, rm, receiverURI);
    }

    /**
     * Alternate constructor.
     *
     * @param reqMsg the request message
     * @param rm the reliable messaging handler
     * @param receiverURI specify the receiver URI
     */
    public StatusResponseHandler(EBXMLMessage reqMsg,
                                 RmHandler rm,
                                 String receiverURI)
        throws TRPSOAPException, TRPException
    {
        // With a null CPA and null properties, init skips the property lookup, so tokens are
        // requested with null channel properties.
        init(null, null, reqMsg, rm, receiverURI);
    }

    /**
     * Clean up.
     */
    public void destroy() {
        // The null check makes a second call, for example from done() after an explicit destroy,
        // do nothing.
        if (_resMsg != null) {
            _resMsg.destroy();
            _resMsg = null;
        }
        _receiverURI = null;
    }

    /**
     * Validation comes first, so a missing handler or missing StatusRequest throws before any
     * field is set and leaves the handler without a message.
     */
    private void init(Cpa theCpa,
                      MsProperty toCpaProps,
                      EBXMLMessage reqMsg,
                      RmHandler rm,
                      String receiverURI)
        throws TRPSOAPException, TRPException 
    {
        // Without the reliable-messaging handler there is no way to look up the original message's
        // time, so the request is refused with a TRPException.
        if (rm == null) {
            _log.info("trp.ebxml.log.0108", "Reliable Messaging", reqMsg.getCPAId());
            throw new TRPException(
                TRPResources.formatString("trp.ebxml.ex.0054",
                    "Reliable Messaging", reqMsg.getCPAId()));
        }

        String reqMsgId = reqMsg.getMessageId();
        String reqConversationId = reqMsg.getConversationId();
        String reqCpaId = reqMsg.getCPAId();

        MessageHeader reqMsgHeader =
            reqMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getMessageHeader();
        To reqToElement = reqMsgHeader.getTo();
        From reqFromElement = reqMsgHeader.getFrom();

        EBXMLEnvelopeBody reqBody = reqMsg.getEBXMLEnvelope().getEBXMLEnvelopeBody();
        // A request with no body or no StatusRequest element falls to the else branch and is
        // rejected as a client SOAP fault.
        if (reqBody != null && reqBody.getStatusRequest() != null) {
            String origMsgID = reqBody.getStatusRequest().getRefToMessageId();
            // The response carries the referenced message id together with whatever time the
            // handler reports for that id within the request's conversation.
            StatusResponse res = new StatusResponse(origMsgID,
                                                    rm.getMessageTime(origMsgID,
                                                    reqConversationId));
            // The parties are reversed. A request from party A with role R1 to party B with role
            // R2 yields a response from B/R2 to A/R1. Its RefToMessageId is the request's own
            // message id, not the id being queried.
            _resMsg = createStatusResponseMessage(res,
                                              reqMsgId,
                                              reqCpaId,
                                              reqConversationId,
                                              new From(reqToElement.getPartyIds(), reqToElement.getRole()),
                                              new To(reqFromElement.getPartyIds(), reqFromElement.getRole()),
                                              receiverURI);
            // The URI is stored only after the message was built, so a build failure leaves it
            // null.
            _receiverURI = receiverURI;

            // The acknowledgment for the request rides on the response instead of being sent
            // separately.
            if (reqMsg.isExpectsAcknowledgment())
                MshUtils.addAcknowledgmentToMessage(reqMsg, _resMsg);

            // get the properties if they weren't passed
            if (theCpa != null && toCpaProps == null) {
                // This is reached only when the CPA lookup in the first constructor returned null.
                // The response's From party and role, which are the request's To party and role,
                // are used to retry with the non-sync lookup.
                toCpaProps = MshUtils.getMsProperty(theCpa, true,
                    _resMsg.getFirstFromPartyId(), // recipient of the request
                    "urn:oasis:names:tc:ebxml-msg:service",
                    "StatusResponse",
                    _resMsg.getFromRole(), null); // from role
            }

            // The request decides which tokens are needed,
            // but they are applied to the response.
            SecurityTokens tokens = 
                MshUtils.getEncryptionTokens(toCpaProps, _receiverURI, null);
            // Signing tokens are layered on top of the encryption tokens, which are passed in as
            // the base set.
            if (reqMsg.isExpectsSignedAcknowledgment()) {
                try {
                    // On failure a warning is logged and the encryption-only tokens are kept, so
                    // the response is still produced unsigned.
                    tokens = MshUtils.getSigningTokens(toCpaProps, _resMsg, _receiverURI, tokens);
                } catch (TRPSOAPException ee) {
                    _log.warn("trp.ebxml.log.0090", "StatusRequest", "StatusResponse", _resMsg.getCPAId());
                }
            }
            // When neither lookup produced tokens, no externalized security is set on the message.
            if (tokens != null) {
                if (_log.isDebug()) {
                    _log.debug("trp.ebxml.log.0001", "StatusResponseHandler: " +
                               "setting security params for CPAid=" + _resMsg.getCPAId() +
                               ". " + tokens);
                }
                _resMsg.setExternalizedSecurity(tokens);
            }

        } else {
            throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT,
                                        TRPResources.formatString("trp.ebxml.ex.0049",
                                        "StatusRequest"));
        }
    }

    /**
     * Send the message.
     */
    public void sendStatusResponse() throws TRPException {
        if (_log.isDebug()) {
            _log.debug("trp.ebxml.log.0063", "StatusResponse", _receiverURI);
        }
        // Handing over this object routes the send's outcome to receivedMessage or sendingError,
        // and the end of the exchange to done().
        MessagingUtils.send(_receiverURI, _resMsg, this);
    }

    /**
     * Get the StatusResponse message
     *
     * @return EBXMLMessage StatusResponse Message
     */
    public EBXMLMessage getStatusResponseMsg() {
        return _resMsg;
    }

    /**
     * Get the receiverURI
     *
     * @return String the receiver URI
     */
    public String getReceiverURI() {
        return _receiverURI;
    }

    /**
     * Create a StatusResponse Message
     *
     * @param res a <code>StatusResponse</code> value
     * @param refMsgId a <code>String</code> value
     * @param cpaId a <code>String</code> value
     * @param conversationId Conversation ID
     * @param fromElement a <code>From</code> value
     * @param toElement a <code>To</code> value
     * @param receiverURI the receiver URI
     *
     * @return an <code>EBXMLMessage</code> value
     * @exception TRPException Failed to create messages
     */
    public static EBXMLMessage createStatusResponseMessage(StatusResponse res,
                                                           String refMsgId,
                                                           String cpaId,
                                                           String conversationId,
                                                           From fromElement,
                                                           To toElement,
                                                           String receiverURI)
        throws TRPSOAPException, TRPException 
    {

        if (_log.isTrace()) {
            _log.trace("trp.ebxml.log.0001", "createStatusResponseMessage:\n"
                       + "\t refMsgId=" + refMsgId + ";\n"
                       + "\t cpaId=" + cpaId +  ":\n"
                       + "\t conversationId=" + conversationId + ";\n"
                       + "\t receiverURI=" + receiverURI + ";\n"
                       + fromElement
                       + toElement
                       + res);

        }

        try {
            // The message is assembled inside out: MessageData goes into MessageHeader,
            // MessageHeader into the envelope header, then the header and body go into the
            // envelope, and the envelope into the message.
            EBXMLMessage msg = new EBXMLMessage(7);

            // Create MessageData 
            MessageData msgData = new MessageData();
            // Each response gets a fresh GUID and a creation timestamp of now, while
            // refToMessageId ties it to the request.
            msgData.setMessageId(GUIDGenerator.getGUID());
            msgData.setRefToMessageId(refMsgId);
            msgData.setTimestamp(new Timestamp(new Date()));

            // Create MessageHeader 
            MessageHeader msgHdr = new MessageHeader();
            msgHdr.setFrom(fromElement);
            msgHdr.setTo(toElement);
            msgHdr.setAction("StatusResponse");
            msgHdr.setCPAId(cpaId);
            msgHdr.setConversationId(conversationId);
            // Service and action are fixed values, the same ones used for the CPA lookups above.
            msgHdr.setService(new Service("urn:oasis:names:tc:ebxml-msg:service"));
            msgHdr.addDescription(
            Description.getDescriptionDefault("StatusResponse"));
            msgHdr.setMessageData(msgData);

            // Create EBXMLEnvelopeHeader : Header
            EBXMLEnvelopeHeader hdr = new EBXMLEnvelopeHeader();
            hdr.setMessageHeader(msgHdr);

            // Create Envelope
            EBXMLEnvelope envelope = new EBXMLEnvelope();
            envelope.setEBXMLEnvelopeHeader(hdr);
            // The content id is a constant, so every StatusResponse envelope carries the same one.
            envelope.setContentID("ebXML-StatusResponse");

            // Create EBXMLEnvelopeBody : Body
            EBXMLEnvelopeBody body = new EBXMLEnvelopeBody();
            body.setStatusResponse(res);

            envelope.setEBXMLEnvelopeBody(body);
            msg.setEBXMLEnvelope(envelope);

            // Verification runs on the complete message, so a malformed part fails here rather
            // than later during sending.
            msg.verifyAll();
            return msg;
        } catch (TRPSOAPException ee) {
            // TRPSOAPException and TRPException propagate unchanged. Any other Throwable,
            // including runtime errors from the builders, is wrapped in a TRPException that keeps
            // the original as its cause.
            throw ee;
        } catch (TRPException ee) {
            throw ee;
        } catch (Throwable ee) {
            throw new TRPException("createStatusResponseMessage failed.", ee);
        }
    }

    /**
     * @see com.renmeno.ebxml.trp.msh.SenderThreadCB#receivedMessage
     */
    public void receivedMessage(String receiverURI,
                                EBXMLMessage sentMessage,
                                SOAPMessage receivedMessage,
                                Properties msgProps)
        throws SOAPException 
    {

        // A reply is logged at error level in all three cases, with a different key for a SOAP
        // fault, for an ebXML ErrorList in the header, and for any other reply. No reply is logged
        // only when tracing is on.
        if (receivedMessage != null) {
            if (receivedMessage.getSOAPBody().hasFault()) {
                _log.error("trp.ebxml.log.0064", "StatusResponse", receiverURI, receivedMessage.toString());
            } else if (((EBXMLMessage)receivedMessage).getEBXMLEnvelope().getEBXMLEnvelopeHeader().getErrorList() != null) {
                _log.error("trp.ebxml.log.0065", "StatusResponse", receiverURI, receivedMessage.toString());
            } else {
                _log.error("trp.ebxml.log.0066", "StatusResponse", receiverURI, receivedMessage.toString());
            }
        } else if (_log.isTrace()) {
            _log.trace("trp.ebxml.log.0067", "StatusResponse", receiverURI);
        }
    }

    /**
     * @see com.renmeno.ebxml.trp.msh.SenderThreadCB#sendingError
     */
    public void sendingError(String receiverURI,
                             EBXMLMessage sentMessage,
                             Properties msgProps,
                             Throwable error)
    {
        // When the sent message is null, the message properties are logged in its place, turned
        // into a string, which gives "null" if they are absent too.
        _log.error("trp.ebxml.log.0068",
                   "StatusResponse", 
                   receiverURI,
                   sentMessage != null ? sentMessage.toString() : "" + msgProps,
                   error);
   }

    /**
     * @see com.renmeno.ebxml.trp.msh.SenderThreadCB#done
     */
    public void done() {
        // Releasing the message here ends the handler's use. A later sendStatusResponse would pass
        // a null message and URI.
        destroy();
    }
}
