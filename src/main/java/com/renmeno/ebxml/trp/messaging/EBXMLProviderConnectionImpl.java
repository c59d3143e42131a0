package com.renmeno.ebxml.trp.messaging;

import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import javax.xml.messaging.JAXMException;
import javax.xml.messaging.ProviderConnection;
import javax.xml.messaging.ProviderMetaData;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class EBXMLProviderConnectionImpl implements ProviderConnection {

	public EBXMLProviderConnectionImpl() {
	}

    public boolean willSendSync(SOAPMessage message) 
    throws JAXMException {
    	if(message instanceof EBXMLMessage){
    		EBXMLMessage ebMsg = (EBXMLMessage)message;
    		return ebMsg.isSyncReply();
    	}else{
    		return false;
    	}
    }

    /**
     * Send a message asynchronously.
     * @param message The message to send.
     * @throws JAXMException Will be wrapping an exception if an error occurred.
     */
    public void send(SOAPMessage message) 
        throws JAXMException{
   		if(willSendSync(message)){
    		throw new JAXMException("message should be sent asynchornously.");
    	}
		try {
			sendMessage(message);
		} catch (SOAPException e) {
			throw new JAXMException(e);
		}
    }

    /**
     * Send a message synchronously.
     * @param message The message to send.
     * @return The synchronous reply message.
     * @exception SOAPException Will be wrapping various exceptions
     * @throws JAXMException Will be wrapping an exception if an error occurred.
     */
    public SOAPMessage call(SOAPMessage message) 
    throws SOAPException, JAXMException {
    	if(!willSendSync(message)){
    		throw new JAXMException("message should be sent synchornously.");
    	}
    	return sendMessage(message);
    }
    /**
     * Send a message without an async context.
     * @param message The message to send.
     * @exception SOAPException Will be wrapping various exceptions
     * @throws JAXMException Will be wrapping an exception if an error occurred.
     */
    public SOAPMessage sendMessage(SOAPMessage message) throws SOAPException, JAXMException {
		try {
			SendMessaging sender = new SendMessaging();
			return sender.sendMessage(message, null, null);
		} catch (TRPException e) {
			throw new JAXMException(e);
		} catch (TRPSOAPException e) {
			throw new JAXMException(e);
		}
    }
    
    public SOAPMessage sendMessage(SOAPMessage message, Object asyncContext, Class listenerClass) 
    throws SOAPException, JAXMException {
		try {
			SendMessaging sender = new SendMessaging();
			return sender.sendMessage(message, asyncContext, listenerClass);
		} catch (TRPException e) {
			throw new JAXMException(e);
		} catch (TRPSOAPException e) {
			throw new JAXMException(e);
		}
    }
    
	public ProviderMetaData getMetaData() 
	throws JAXMException 
	{
		return null;
	}
	public void close() 
	throws JAXMException 
	{
	}
	public MessageFactory createMessageFactory(String profile) 
	throws JAXMException 
	{
		if (profile.equals("ebxml")) {
			return new EBXMLMessageFactory();
		}else {
			throw new JAXMException("Unsupported profile "+profile);
		}
		
	}
	public SOAPMessage sendPing(String cpaId, String fromPartyId, String toPartyId, boolean bSyncReply)
			throws SOAPException, JAXMException {
		try {
			SendMessaging sender = new SendMessaging();
			return sender.sendPing(cpaId, null, fromPartyId, toPartyId, bSyncReply, false, false, null);
		} catch (TRPException e) {
			throw new JAXMException(e);
		} catch (TRPSOAPException e) {
			throw new JAXMException(e);
		}
	}
	
	public SOAPMessage sendPing(String cpaId, String conversationId, String fromPartyId, String toPartyId, boolean bSyncReply, boolean bPerMsgAckReq, boolean bPerMsgSignedAckReq, String receiverURI)
	throws SOAPException, JAXMException {
		try {
			SendMessaging sender = new SendMessaging();
			return sender.sendPing(cpaId, conversationId, fromPartyId, toPartyId, bSyncReply, bPerMsgAckReq, bPerMsgSignedAckReq, receiverURI);
		} catch (TRPException e) {
			throw new JAXMException(e);
		} catch (TRPSOAPException e) {
			throw new JAXMException(e);
		}
	}
	
	public SOAPMessage sendStatusRequest(String cpaId, String origMsgId, String conversationId, boolean bSyncReply, boolean bPerMsgAckReq, boolean bPerMsgSignedAckReq) 
	throws SOAPException, JAXMException {
		try {
			SendMessaging sender = new SendMessaging();
			return sender.sendStatusRequest(cpaId, origMsgId, conversationId, bSyncReply, bPerMsgAckReq, bPerMsgSignedAckReq);
		} catch (TRPException e) {
			throw new JAXMException(e);
		} catch (TRPSOAPException e) {
			throw new JAXMException(e);
		}
	}
}
