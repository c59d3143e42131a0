/*
 * Builds an ebXML StatusRequest that asks a partner about an earlier message, sends it, and keeps
 * any StatusResponse. The constructors take party ids, roles, the CPA id, the conversation id and
 * the message id from the original message's properties. The CPA-based constructor also resolves
 * the receiver URI, the acknowledgement flags and the encryption tokens. sendStatusRequest either
 * calls the receiver and handles the reply inline, or hands the message to MessagingUtils.send
 * with this object as callback. The callback methods store the response or set the failure flag.
 * done and destroy release both messages, so results must be read before either runs.
 */
package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.messaging.MessagingUtils;
import com.renmeno.ebxml.trp.packaging.AckRequested;
import com.renmeno.ebxml.trp.packaging.Description;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelope;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelopeBody;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelopeHeader;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.From;
import com.renmeno.ebxml.trp.packaging.MessageData;
import com.renmeno.ebxml.trp.packaging.MessageHeader;
import com.renmeno.ebxml.trp.packaging.PartyId;
import com.renmeno.ebxml.trp.packaging.Service;
import com.renmeno.ebxml.trp.packaging.StatusRequest;
import com.renmeno.ebxml.trp.packaging.SyncReply;
import com.renmeno.ebxml.trp.packaging.Timestamp;
import com.renmeno.ebxml.trp.packaging.To;
import com.renmeno.ebxml.trp.security.SecurityTokens;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.utils.GUIDGenerator;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.util.Date;
import java.util.Properties;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class StatusRequestHandler implements SenderThreadCB
{
	private static Logger _log = Logger.getTrpLogger(StatusRequestHandler.class);
	private EBXMLMessage _reqMsg;
	private String _receiverURI;
	private boolean _bSyncReply;
	private EBXMLMessage _resMsg;
	/**
	 * Set to true by a send error or by reply handling that stores no response; nothing resets it.
	 */
	private boolean _bReqFailed;

	
	/**
	 * Looks up the CPA entry for the StatusRequest action of the ebXML message service, using the
	 * sending party id and role. With no entry, the URI must come from msg.receiver.uri, or
	 * construction fails.
	 */
	public StatusRequestHandler(Cpa theCpa, Properties origMsgProps, boolean bSyncReply, boolean bPerMsgAckReq, boolean bPerMsgSignedAckReq)
		throws TRPSOAPException, TRPException		
	{
		String fromPartyId = origMsgProps.getProperty("msg.from.id");
		String toPartyId = origMsgProps.getProperty("msg.to.id");
		String fromRole = origMsgProps.getProperty("msg.from.role");
		String toRole = origMsgProps.getProperty("msg.to.role");
		

    MsProperty toCpaProps = MshUtils.getMsProperty(theCpa, true, fromPartyId, "urn:oasis:names:tc:ebxml-msg:service", "StatusRequest", fromRole, null);

		String receiverURI = null;
    if(toCpaProps != null) {
			receiverURI = MshUtils.getReceiverURI(toCpaProps, 2);
		} else {
      receiverURI = PropertyUtils.getProperty(origMsgProps, "msg.receiver.uri");
			if(receiverURI == null)
				throw new TRPException(TRPResources.getResourceProperty("trp.ebxml.ex.0013"));
		}
		
		// Per-message flags are defaults that a CPA entry overrides. For example, if bPerMsgAckReq
		// is false but the CPA requires reliable messaging, bAckRequested becomes true; if the CPA
		// says never, it becomes false. Otherwise the flag stays as passed.
		boolean bAckRequested = bPerMsgAckReq;
		boolean bAckRequestedSigned = bPerMsgSignedAckReq;

		if(toCpaProps != null) {

			if (toCpaProps.isReliableMessaging() || toCpaProps.isAckRequestedAlways())
				bAckRequested = true;
			else if(toCpaProps.isAckRequestedNever())
				bAckRequested = false;

			if ( toCpaProps.isAckSignatureRequestedAlways() )
				bAckRequestedSigned = true;
			else if(toCpaProps.isAckSignatureRequestedNever())
				bAckRequestedSigned = false;
			
		}
		
		AckRequested ackReq = null;
		// A signed-only request still creates an AckRequested element. The actor and id are set
		// only when the CPA supplies an actor.
		if(bAckRequested || bAckRequestedSigned) {
			ackReq = new AckRequested();
			ackReq.setSigned(bAckRequestedSigned);
			
			if(toCpaProps != null && toCpaProps.getActor() != null) {
				ackReq.setActor(toCpaProps.getActor());
				ackReq.setId(true);
			}
		}
		
		
		
		From fromElement = new From();
		// Party id domains come from the CPA entry; without one, both sides use urn:duns.com.
		fromElement.addPartyId(new PartyId(fromPartyId, (toCpaProps != null) ? toCpaProps.getLocalPartyIdDomain() : "urn:duns.com"));
		fromElement.setRole(fromRole);
		
		To toElement = new To();
		toElement.addPartyId(new PartyId(toPartyId, (toCpaProps != null) ? toCpaProps.getRemotePartyIdDomain() : "urn:duns.com"));
		toElement.setRole(toRole);

    if (_log.isDebug()) _log.debug("trp.ebxml.log.0001", "StatusRequestHandler: receiverURI=" + receiverURI + "; about message props=" + origMsgProps);
		


		
		_reqMsg = createStatusRequestMessage(origMsgProps, fromElement, toElement, receiverURI, bSyncReply, ackReq);
		_receiverURI = receiverURI;
		_bSyncReply = bSyncReply;
		
		// Called even when no CPA entry was found; tokens are attached only when the lookup
		// returns some.
		SecurityTokens tokens = MshUtils.getEncryptionTokens(toCpaProps, _receiverURI, null);
		if(tokens != null) {
      if (_log.isDebug()) _log.debug("trp.ebxml.log.0001", "StatusRequestHandler: setting security params for CPAid=" + _reqMsg.getCPAId() + ". " + tokens);
			_reqMsg.setExternalizedSecurity(tokens);
		}
		
	}

	
	
	
	/**
	 * Uses caller-built From, To and AckRequested elements. It does no CPA lookup and attaches no
	 * security tokens.
	 */
	public StatusRequestHandler(Properties origMsgProps, From fromElement, To toElement, String receiverURI, boolean bSyncReply, AckRequested ackReq)
		throws TRPSOAPException, TRPException		
	{
		if(_log.isDebug()) _log.debug("trp.ebxml.log.0001", "StatusRequestHandler: receiverURI=" + receiverURI + "; about message props=" + origMsgProps);
		
		_reqMsg = createStatusRequestMessage(origMsgProps, fromElement, toElement, receiverURI, bSyncReply, ackReq);
		_receiverURI = receiverURI;
		_bSyncReply = bSyncReply;
	}
	
	public void destroy() {
		if( _reqMsg != null) {
			_reqMsg.destroy();
			_reqMsg = null;
		}
		if( _resMsg != null) {
			_resMsg.destroy();
			_resMsg = null;			
		}
		_receiverURI = null;
	}
	
	public void sendStatusRequest() throws TRPException, TRPSOAPException
	{
		if(_log.isDebug()) _log.debug("trp.ebxml.log.0063", "StatusRequest", _receiverURI);
		
		// In the synchronous case the call blocks, and the reply goes straight through
		// receivedMessage with null properties; a SOAPException is rethrown wrapped in
		// TRPException. Otherwise this object receives the reply through the sender's callbacks.
		if(_bSyncReply) {
			SOAPMessage receivedMessage;
			try {
				receivedMessage = MessagingUtils.call(_receiverURI, _reqMsg);
				receivedMessage(_receiverURI, _reqMsg, receivedMessage, null);
			} catch(SOAPException ee) {
				throw new TRPException(ee);
			}
		} else {
			MessagingUtils.send(_receiverURI, _reqMsg, this);
		}
		
	}
	
	public EBXMLMessage getStatusRequestMsg() {
		return _reqMsg;
	}
	
	public EBXMLMessage getStatusResponseMsg() {
		return _resMsg;
	}
	
	public boolean isStatusRequestFailed() {
		return _bReqFailed;
	}
	
	public String getReceiverURI() {
		return _receiverURI;
	}
	
	
	/**
	 * Creates a fresh GUID message id and a current timestamp, copies msg.cpa.id and msg.conv.id
	 * into the header, and places the original msg.id in the StatusRequest body. TRPSOAPException
	 * and TRPException pass through unchanged, and any other Throwable is wrapped.
	 */
	public static EBXMLMessage createStatusRequestMessage(Properties origMsgProps, From fromElement, To toElement, String receiverURI, boolean bSyncReply, AckRequested ackReq) throws TRPSOAPException, TRPException 
	{
		if(_log.isTrace()) _log.trace("trp.ebxml.log.0001", "createStatusRequestMessage;\n\t receiverURI=" + receiverURI + ";\n\t origMsgProps=" + origMsgProps
					+ ";\n\t bSyncReply=" + bSyncReply + ";\n" + fromElement + toElement + ackReq);
		try{
			
			// 6: status request message type
			EBXMLMessage msg = new EBXMLMessage(6);

			
			MessageData msgData = new MessageData();
			msgData.setMessageId(GUIDGenerator.getGUID());
			msgData.setTimestamp(new Timestamp(new Date()));
			
			
			
			MessageHeader msgHdr = new MessageHeader();
			
			msgHdr.setFrom(fromElement);
			msgHdr.setTo(toElement);
			msgHdr.setAction("StatusRequest");
			msgHdr.setCPAId(origMsgProps.getProperty("msg.cpa.id"));
			msgHdr.setConversationId(origMsgProps.getProperty("msg.conv.id"));
			msgHdr.setService(new Service("urn:oasis:names:tc:ebxml-msg:service"));
			msgHdr.addDescription(Description.getDescriptionDefault("StatusRequest"));
			msgHdr.setMessageData(msgData);
	
			EBXMLEnvelopeHeader hdr = new EBXMLEnvelopeHeader();
			hdr.setMessageHeader(msgHdr);
			
			if(ackReq != null) {
				// Only the exact next-MSH actor URN puts the element in the next-MSH slot; any
				// other actor value, including none, puts it in the to-party slot.
				if("urn:oasis:names:tc:ebxml-msg:actor:nextMSH".equals(ackReq.getActorValue()))
					hdr.setAckReqNextMsh(ackReq);
				else
					hdr.setAckReqToPartyMsh(ackReq);
			}
			
			// A SyncReply element is added only for synchronous requests, so the receiver knows to
			// answer on the same connection.
			if(bSyncReply) {
				hdr.setSyncReply(new SyncReply());
			}
			
			EBXMLEnvelope envelope = new EBXMLEnvelope();
			envelope.setEBXMLEnvelopeHeader(hdr);
			envelope.setContentID("ebXML-StatusRequest");
			
			EBXMLEnvelopeBody body = new EBXMLEnvelopeBody();
			body.setStatusRequest(new StatusRequest(origMsgProps.getProperty("msg.id")));
			
			envelope.setEBXMLEnvelopeBody(body);
			
			msg.setEBXMLEnvelope(envelope);
			
			msg.verifyAll();
			
			return msg;

		} catch(TRPSOAPException ee) {
				throw ee;
		} catch(TRPException ee) {
				throw ee;		    
		} catch(Throwable ee) {
			throw new TRPException("createStatusRequestMessage failed.", ee);
		}
	} 

	
	/* methods from SenderThreadCB */
	public void receivedMessage(String receiverURI, EBXMLMessage sentMessage, SOAPMessage receivedMessage, Properties msgProps) throws SOAPException {

		// A fault is logged under key 0064 and an ErrorList under 0065. A reply whose type value
		// is 7 becomes the stored response, and any other reply is logged under 0066. A null reply
		// is an error (key 0069) only if the sent message asked for a synchronous reply; otherwise
		// it is traced.
		if(receivedMessage != null) {
			if(receivedMessage.getSOAPBody().hasFault()) {
				_log.error("trp.ebxml.log.0064", "StatusRequest", receiverURI, receivedMessage.toString());
				
			} else if(((EBXMLMessage) receivedMessage).getEBXMLEnvelope().getEBXMLEnvelopeHeader().getErrorList() != null) {
				_log.error("trp.ebxml.log.0065", "StatusRequest", receiverURI, receivedMessage.toString());
			
			} else if (((EBXMLMessage) receivedMessage).getTypeValue() == 7) {
				// 7: status response message type
				if(_log.isTrace()) _log.trace("trp.ebxml.log.0066", "StatusRequest", receiverURI, receivedMessage.toString());
				_resMsg = (EBXMLMessage) receivedMessage;
			} else {
				_log.error("trp.ebxml.log.0066", "StatusRequest", receiverURI, receivedMessage.toString());
			}
		} else {
			if(sentMessage != null && sentMessage.isSyncReply()) {
				_log.error("trp.ebxml.log.0069", "StatusRequest", receiverURI);
			} else {
				if(_log.isTrace()) _log.trace("trp.ebxml.log.0067", "StatusRequest", receiverURI);
			}
		}
		
		// Failure is derived from whether a response is stored, so every branch except a type-7
		// reply marks the request as failed.
		if(_resMsg == null)
			_bReqFailed = true;
	}
	
	
	/**
	 * Logs the full sent message, or the properties when there is none, and marks the request as
	 * failed.
	 */
	public void sendingError(String receiverURI, EBXMLMessage sentMessage, Properties msgProps, Throwable error) {
		_log.error("trp.ebxml.log.0068", "StatusRequest", receiverURI
				, (sentMessage != null) ? sentMessage.toString() : ("" + msgProps), error);
		_bReqFailed = true;
	}
	
	/**
	 * Destroys both the request and the response, after which both getters return null.
	 */
	public void done() {
		destroy();
	}

}
