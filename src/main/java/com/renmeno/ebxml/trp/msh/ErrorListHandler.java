package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.messaging.MessagingUtils;
import com.renmeno.ebxml.trp.packaging.Description;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelope;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelopeHeader;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.ErrorList;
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
 * This class manages the creation and dispatch of MessageError messages.
 *
 */
public class ErrorListHandler implements SenderThreadCB {

    //
    // Private class members.
    //
    private static Logger _log = Logger.getTrpLogger(ErrorListHandler.class);

    /**
     * Built once in the constructor and released by destroy(), which done() also calls, so it is
     * null once the send callback sequence has finished.
     */
    private com.renmeno.ebxml.trp.packaging.EBXMLMessage _errMsg = null;
    private String _receiverURI = null;

    /**
     * Constructor for the class.
     * <br />Constructs a MessageError message with the specified headers as shown below:
     * <table border="1" cellpadding="2" cellspacing="2">
     * <tbody>
     * <tr>
     *    <th>Header</th><th>Value</th><th>cardinality</th>
     * </tr><tr>
     *    <td>ConversationId</td><td>origMsg.ConversationId (or 'unknown' if missing)</td><td>1</td>
     * </tr><tr>
     *    <td>CPAId</td><td>origMsg.CPAId</td><td>1</td>
     * </tr><tr>
     *    <td>From</td>
     *    <td>
     *      PartyIds: origMsg.To.PartyIds<br />
     *      Role: origMsg.ToRole
     *    </td>
     *    <td>1</td>
     * </tr><tr>
     *   <td>To</td>
     *   <td>
     *     PartyIds: origMsg.From.PartyIds<br />
     *     Role: origMsg.FromRole
     *   </td>
     *   <td>1</td>
     *</tr><tr>
     *  <td>Service</td><td>urn:oasis:names:tc:ebxml-msg:service</td><td>1</td>
     *</tr><tr>
     *  <td>Action</td><td>MessageError</td><td>1</td>
     *</tr><tr>
     *  <td>MessageId</td>
     *  <td>guid</td>
     *  <td>1</td>
     *</tr><tr>
     *  <td>Timestamp</td>
     *  <td>the creation time of the message.</td>
     *  <td>1</td>
     *</tr><tr>
     *  <td>RefToMessageId</td><td>origMsg.MessageId</td><td>1</td>
     *</tr> </tbody>
     *</table>
     *
     * @param origMsg com.renmeno.ebxml.trp.packaging.EBXMLMessage : The reference message for the error.
     * If multiple ErrorLists are encountered, this is the first message in the
     * list of messages
     * @param errList com.renmeno.ebxml.trp.packaging.ErrorList : The ErrorList
     * corresponding to origMsg.
     *
     */
    public ErrorListHandler(EBXMLMessage origMsg, ErrorList errList, Cpa theCpa, MsProperty origMsProps)
            throws TRPSOAPException, TRPException {
        // create the error message.
        _errMsg = createErrorListMessage(origMsg, errList);
        // The error message is built first because both CPA lookups below read its From party and
        // role. Those are the original message's To side.
        MsProperty toCpaProps = null;

        //If we determine this message is a sync reply, we need to find the MsPropertyType
        //for the above message.  Else, we will assume that this is to be sent asynchronously
        if (origMsg.isSyncReply() && (origMsProps != null)) {
            // A sync reply with known properties looks up the MessageError delivery channel
            // relative to the original message's properties. Otherwise a plain CPA lookup with no
            // such context is used.
            toCpaProps =
                    MshUtils.getSyncReplyMsProperty(
                            theCpa,
                            true,
                            _errMsg.getFirstFromPartyId(),
                            "urn:oasis:names:tc:ebxml-msg:service",
                            "MessageError",
                            _errMsg.getFromRole(),
                            origMsProps);
        } else {
            toCpaProps =
                    MshUtils.getMsProperty(
                            theCpa,
                            true,
                            _errMsg.getFirstFromPartyId(),
                            "urn:oasis:names:tc:ebxml-msg:service",
                            "MessageError",
                            _errMsg.getFromRole(),
                            null);
        }

        // With no matching CPA properties on a sync reply, the error goes to the sync-reply URI
        // instead of a CPA endpoint.
        if (toCpaProps == null && origMsg.isSyncReply()) {
            _receiverURI = "urn:sync-reply";
        } else {
            _receiverURI = MshUtils.getReceiverURI(toCpaProps, 4);
        }

        // Encryption tokens come from the same CPA properties. When none are returned, the message
        // is sent without externalized security.
        SecurityTokens tokens = MshUtils.getEncryptionTokens(toCpaProps, _receiverURI, null);
        if (tokens != null) {
            if (_log.isDebug()) {
                _log.debug("trp.ebxml.log.0001", "ErrorHandler: setting security params for CPAid="
                 + _errMsg.getCPAId() + ". " + tokens);
            }
            _errMsg.setExternalizedSecurity(tokens);
        }

        if (_log.isDebug()) {
            _log.debug("trp.ebxml.log.0014", origMsg.getMessageId(), _errMsg.getMessageId(), origMsg.getCPAId(), origMsg.getConversationId());
        }

        if (_log.isTrace()) {
            _log.trace("trp.ebxml.log.0003", "EBXMLMessage error", _errMsg.toString());
        }
    }

    /**
     * Safe to call more than once. Afterwards sendErrorMsg and getErrorMsg see null.
     */
    public void destroy() {
        if (_errMsg != null) {
            _errMsg.destroy();
            _errMsg = null;
        }

        _receiverURI = null;
    }

    /**
     * send the error message.
     *
     * @throws TRPException if any error is encountered.
     */
    public void sendErrorMsg() throws TRPException {
        if (_log.isDebug()) {
            _log.debug("trp.ebxml.log.0063", "MessageError", _receiverURI);
        }
        // Passing this as the callback means receivedMessage, sendingError and done report the
        // outcome. done clears the message.
        MessagingUtils.send(_receiverURI, _errMsg, this);
    }

    public EBXMLMessage getErrorMsg() {
        return _errMsg;
    }
    public String getReceiverURI() {
        return _receiverURI;
    }

    /**
     * Creates a new EBXMLMessage for the specified ErrorList.
     *
     * @param origMsg The original EBXMLMessage for which this error is being generated.
     * @param errList com.renmeno.ebxml.trp.packaging.ErrorList : The ErrorList to be constructed
     * into a message.
     *
     * @throws TRPSOAPException In case the ErrorList doesn't have severity
     * as 'Error' or in case of any other local errors.
     */
    public static EBXMLMessage createErrorListMessage(
            EBXMLMessage origMsg,
            ErrorList errList)
            throws TRPSOAPException {

        try {
            // A null ErrorList skips this check and yields an envelope with no error list. This
            // TRPException is caught below and rethrown as a server TRPSOAPException.
            if ((errList != null) && (!errList.isHighestSeverityError())) {
                throw new TRPException(
                        "ErrorList doesn't have a 'highestSeverity' of 'Error'.");
            }

            // A missing envelope, header or message data fails here. The failure is wrapped like
            // any other below.
            EBXMLEnvelope origEnvelope = origMsg.getEBXMLEnvelope();
            EBXMLEnvelopeHeader origHdr = origEnvelope.getEBXMLEnvelopeHeader();
            MessageHeader origMsgHeader = origHdr.getMessageHeader();
            MessageData origMsgData = origMsgHeader.getMessageData();

            // With debug on, a missing To or From party id throws from this log statement.
            if (_log.isDebug()) {
                _log.debug(
                        "trp.ebxml.log.0001",
                        "createErrorListMessage:\n\t origMsg uid="
                                + origMsg.getUniqueId()
                                + ";\n\t origFromId="
                                + origMsgHeader
                                        .getTo()
                                        .getFirstPartyId()
                                        .getNodeValue()
                                        + ";\n\t origToId="
                                        + origMsgHeader
                                                .getFrom()
                                                .getFirstPartyId()
                                                .getNodeValue());
            }

            // Construct a new message.
            EBXMLMessage msg = new EBXMLMessage(3);

            // create the message data node.
            MessageData msgData = new MessageData();
            // Each error gets a fresh MessageId. RefToMessageId ties it back to the message being
            // reported.
            msgData.setMessageId(GUIDGenerator.getGUID());
            msgData.setRefToMessageId(origMsgData.getMessageId());
            msgData.setTimestamp(new Timestamp(new Date()));

            // create the message header
            MessageHeader msgHdr = new MessageHeader();

            // From and To are swapped so the error returns to the original sender. Original From
            // A, To B gives an error From B, To A.
            From from = new From();

            // fill the partyids for 'From'.
            from.setPartyIds(origMsgHeader.getTo().getPartyIds());
            from.setRole(origMsgHeader.getTo().getRole());

            To to = new To();
            // fill the partyids for 'To'.
            to.setPartyIds(origMsgHeader.getFrom().getPartyIds());
            to.setRole(origMsgHeader.getFrom().getRole());

            msgHdr.setFrom(from);
            msgHdr.setTo(to);

            msgHdr.setAction("MessageError");
            msgHdr.setCPAId(origMsgHeader.getCPAId());

            msgHdr.setConversationId(origMsgHeader.getConversationId());
            // ConversationId is required in the header, so a missing one is replaced by the
            // literal unknown.
            if (msgHdr.getConversationId() == null) {
                msgHdr.setConversationId("unknown");
            }
            msgHdr.setService(
                    new Service(
                            "urn:oasis:names:tc:ebxml-msg:service"));

            msgHdr.addDescription(
                    Description.getDescriptionDefault("MessageError"));

            msgHdr.setMessageData(msgData);

            EBXMLEnvelopeHeader hdr = new EBXMLEnvelopeHeader();
            hdr.setMessageHeader(msgHdr);
            hdr.setErrorList(errList);

            EBXMLEnvelope envelope = new EBXMLEnvelope();
            envelope.setEBXMLEnvelopeHeader(hdr);
            envelope.setContentID("ebXML-MessageError");

            msg.setEBXMLEnvelope(envelope);
            // Validated before returning, so a malformed error message fails here rather than at
            // send time.
            msg.verifyAll();

            return msg;
        } catch (TRPSOAPException ee) {
            // Rethrown unchanged so its fault code survives. Every other Throwable becomes a
            // server fault below.
            throw ee;
        } catch (Throwable ee) {
            throw new TRPSOAPException(
                    TRPConstants.FAULT_CODE_SERVER + ".Exception:",
                    "",
                    ee);
        }
    }

    /** Creates a new EBXMLMessage for the specified ErrorList.
     * @param refMsgId The message id of the original message
     * @param cpaId The cpa id of the orginal message.
     * @param convId The conversationId of the orginal message.
     * @param fromElement The from element of the orginal message.
     * @param toElement The to element of the orginal message.
     * @param errList The ErrorList to be constructed
     * into a message.
     *
     * @throws TRPSOAPException In case the ErrorList doesn't have severity
     * as 'Error' or in case of any other local errors.
     *
     */
    public static EBXMLMessage createErrorListMessage(
            String refMsgId,
            String cpaId,
            String convId,
            From fromElement,
            To toElement,
            ErrorList errList)
            throws TRPSOAPException, TRPException {

        try {
            if ((errList != null) && (!errList.isHighestSeverityError())) {
                throw new TRPException(
                        "ErrorList doesn't have a 'highestSeverity' of 'Error'.");
            }

            // Only logged at trace level, because the full From, To and ErrorList are printed.
            if (_log.isTrace()) {
                _log.trace(
                        "trp.ebxml.log.0001",
                        "createErrorListMessage:\n\t refMsgId="
                                + refMsgId
                                + ";\n\t cpaId="
                                + cpaId
                                + ";\n\t convId="
                                + convId
                                + ";\n"
                                + fromElement
                                + toElement
                                + errList);
            }

            // Construct a new message.
            EBXMLMessage msg = new EBXMLMessage(3);

            // create the message data node.
            MessageData msgData = new MessageData();
            msgData.setMessageId(GUIDGenerator.getGUID());
            msgData.setRefToMessageId(refMsgId);
            msgData.setTimestamp(new Timestamp(new Date()));

            // create the message header
            MessageHeader msgHdr = new MessageHeader();
            // From and To are used exactly as passed, without the swap the other overload
            // performs.
            msgHdr.setFrom(fromElement);
            msgHdr.setTo(toElement);

            msgHdr.setCPAId(cpaId);

            // Unlike the other overload, a null convId is not replaced with unknown.
            msgHdr.setConversationId(convId);
            msgHdr.setAction("MessageError");
            msgHdr.setService(
                    new Service(
                            "urn:oasis:names:tc:ebxml-msg:service"));

            msgHdr.addDescription(
                    Description.getDescriptionDefault("MessageError"));

            msgHdr.setMessageData(msgData);

            EBXMLEnvelopeHeader hdr = new EBXMLEnvelopeHeader();
            hdr.setMessageHeader(msgHdr);
            hdr.setErrorList(errList);

            EBXMLEnvelope envelope = new EBXMLEnvelope();
            envelope.setEBXMLEnvelopeHeader(hdr);
            envelope.setContentID("ebXML-MessageError");

            msg.setEBXMLEnvelope(envelope);
            msg.verifyAll();

            return msg;
        } catch (TRPSOAPException ee) {
            throw ee;
        } catch (Throwable ee) {
            throw new TRPSOAPException(
                    TRPConstants.FAULT_CODE_SERVER + ".Exception:",
                    "",
                    ee);
        }
    }

    /**
     * @see com.renmeno.ebxml.trp.msh.SenderThreadCB#receivedMessage(java.lang.String, com.renmeno.ebxml.trp.packaging.EBXMLMessage, javax.xml.soap.SOAPMessage, java.util.Properties)
     */
    public void receivedMessage(
            String receiverURI,
            EBXMLMessage sentMessage,
            SOAPMessage receivedMessage,
            Properties msgProps)
            throws SOAPException {

        // No reply is the expected outcome for a MessageError and is only traced. Any reply, with
        // or without a fault or ErrorList, is logged as an error.
        if (receivedMessage != null) {
            if (receivedMessage.getSOAPBody().hasFault()) {
                _log.error(
                        "trp.ebxml.log.0064",
                        "MessageError",
                        receiverURI,
                        receivedMessage.toString());
            } else {
                // A non-fault reply carrying its own ErrorList is logged under a different message
                // key than a plain reply.
                if (((EBXMLMessage) receivedMessage)
                        .getEBXMLEnvelope()
                        .getEBXMLEnvelopeHeader()
                        .getErrorList()
                        != null) {
                    _log.error(
                            "trp.ebxml.log.0065",
                            "MessageError",
                            receiverURI,
                            receivedMessage.toString());
                } else {
                    _log.error(
                            "trp.ebxml.log.0066",
                            "MessageError",
                            receiverURI,
                            receivedMessage.toString());
                }
            }
        } else {
            if (_log.isTrace()) {
                _log.trace(
                        "trp.ebxml.log.0067",
                        "MessageError",
                        receiverURI);
            }
        }
    }

    /**
     * This lets the corresponding sender thread
     * inform there has been an error and the transmission (send) of this
     * message has failed.
     * @param receiverURI
     * @param sentMessage
     * @param msgProps
     * @param throwable
     */
    public void sendingError(
            String receiverURI,
            EBXMLMessage sentMessage,
            Properties msgProps,
            Throwable throwable) {

        // The failure is only logged here and the send is not retried. msgProps is printed only
        // when sentMessage is null.
        _log.error(
                "trp.ebxml.log.0068",
                "MessageError",
                receiverURI,
                (sentMessage != null) ? sentMessage.toString() : "" + msgProps,
                throwable);
    }

    /**
     * This can be used to inform the SenderThreadCB that the processing is over and
     * it is good time to set the cbs to null for GC.
     */
    public void done() {
        destroy();
    }

}
