/*
 * Posts one outgoing ebXML message over HTTP on its own thread and reports the outcome to a
 * callback. A caller first calls one of the two init overloads: one takes a built EBXMLMessage,
 * the other takes raw bytes plus properties that carry the receiver, ids, type and optional SSL
 * settings. Then run posts the message. It passes the response to receivedMessage, or passes any
 * Throwable to sendingError. After either, it calls done and then destroy. When init gets no
 * callback, the thread acts as its own callback and only logs the result.
 */
package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.messaging.MessagingUtils;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.util.Properties;
import java.util.Stack;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class SenderThread extends Thread implements SenderThreadCB
{
	private static Logger _log = Logger.getTrpLogger(SenderThread.class);
	private EBXMLMessage _sendMsg;
	/**
	 * Set only by the byte overload of init; tells destroy whether this thread owns the byte
	 * source and must destroy it.
	 */
	private boolean _bDestroyBas;
	private ByteArrayDataSource _bas;
	private String _receiverURI;
	private SenderThreadCB _cb;
	private Properties _msgProps;
	private String _messageId;
	private String _conversationId;
	private String _msgType;
	/**
	 * Copy of the logger's nested diagnostic context, taken on the thread that called init, so log
	 * lines written in run keep the caller's context.
	 */
	private Stack _logStack;
	/**
	 * Filled only when the properties flag the message as SSL; otherwise null is passed to the
	 * byte post.
	 */
	private Properties _sslProps;
	
	
	public SenderThread() {
	}
	
	
	/**
	 * Drops every message reference so a finished thread holds nothing. The byte source is
	 * destroyed only when ownership was handed over in init.
	 */
	public void destroy() {
		if(_bDestroyBas && _bas != null) {
			_bas.destroy();
			_bas = null;
		}
		_sendMsg = null;
		_receiverURI = null;
		_cb = null;
		_msgProps = null;
		_messageId = null;
		_conversationId = null;
		_msgType = null;
		
		_sslProps = null;
	}
	
	/**
	 * The message and URI are required; a null callback is allowed and replaced with this thread.
	 */
	public void init(SenderThreadCB cb, EBXMLMessage sendMsg, String receiverURI) throws TRPException {
		if (sendMsg == null)
			throw new TRPException("SenderThread message was null!");

		if (receiverURI == null)
			throw new TRPException("SenderThread receiving URI was null!");
		
		_cb = cb;
		
		if(_cb == null)
			_cb = this;
		
		_sendMsg = sendMsg;
		_receiverURI = receiverURI;
		
		_messageId = _sendMsg.getMessageId();
		_conversationId = _sendMsg.getConversationId();
		_msgType = _sendMsg.getType();
		
		// Captured here rather than in run because run executes on a different thread.
		_logStack = _log.cloneNDC();		
		
	}
	
	/**
	 * Requires msg.receiver.uri, msg.content.type and msg.id, or throws before any field is set;
	 * msg.conv.id is optional.
	 */
	public void init(SenderThreadCB cb, ByteArrayDataSource bas, boolean bDestroyBas, Properties msgProps) throws TRPException {
		if(bas == null)
			throw new TRPException("SenderThread: message was null!");
		
		if(msgProps == null)
			throw new TRPException("SenderThread: No msg props were defined!");
		
		String receiverURI = msgProps.getProperty("msg.receiver.uri");
		String contentType = msgProps.getProperty("msg.content.type");
		String messageId = msgProps.getProperty("msg.id");
		String msgType = msgProps.getProperty("msg.type");
		
		if(receiverURI == null)
			throw new TRPException("SenderThread: No receiverURI was defined!");

		if(contentType == null)
			throw new TRPException("SenderThread: No contentType was defined!");

		if (messageId == null)
			throw new TRPException("SenderThread messageId was null!");

		
		// With no msg.type, the post and the log lines use the type "byte".
		if(msgType == null)
			msgType = "byte";
		
		_cb = cb;
		_bDestroyBas = bDestroyBas;
		_bas = bas;
		
		if(_cb == null)
			_cb = this;
		
		// msg.is.ssl defaults to false. A failure to decode msg.ssl.props aborts init with a
		// TRPException, so a thread is never left half set up for SSL.
		if(PropertyUtils.isProperty(msgProps, "msg.is.ssl", false)) {
			try {
				_sslProps = PropertyUtils.getPropertiesFromEncodedString(msgProps.getProperty("msg.ssl.props"));
			} catch(Exception ee) {
            if (_log.isDebug()) _log.debug("trp.ebxml.log.0001", "SenderThread.init: failed!", ee);
				throw new TRPException("SenderThread.init: failed.", ee);
			}
		}
		_receiverURI = receiverURI;
		
		_msgProps = msgProps;
		_messageId = messageId;
		_conversationId = msgProps.getProperty("msg.conv.id");
		_msgType = msgType;
		
		_logStack = _log.cloneNDC();
		
	}
	
	public void run() {
		
		try {
			if(_logStack != null)
				_log.inheritNDC(_logStack);
			
			// Checked again because run can be reached without a successful init; the exception
			// thrown here goes to sendingError through the catch below.
			if(_sendMsg == null && _bas == null)
				throw new NullPointerException("SenderThread message was null!");

			if(_receiverURI == null)
				throw new NullPointerException("SenderThread receiving URI was null!");
			
			SOAPMessage resMsg = null;
			// A message object takes precedence; the byte source is used only when no EBXMLMessage
			// was given.
			if(_sendMsg != null) {
			   if (_log.isDebug()) _log.debug("trp.ebxml.log.0063", _sendMsg.getType(), _receiverURI);
				resMsg = MessagingUtils.httpPostMessage(_receiverURI, _sendMsg);
			} else {
		    if (_log.isDebug()) _log.debug("trp.ebxml.log.0063","byte[]", _receiverURI);
				resMsg = MessagingUtils.httpPostMessage(_receiverURI, _bas, _sslProps, _messageId, _conversationId, _msgType, false);
			}
			
			// On the byte path the callback receives a null sent message; on the message path it
			// receives null properties.
			if(_cb != null)
				_cb.receivedMessage(_receiverURI, _sendMsg, resMsg, _msgProps);
		
		} catch(Throwable ee) {

			// Every Throwable, Errors included, ends here and is not rethrown, so done and destroy
			// below always run.
			if(_cb != null)
				_cb.sendingError(_receiverURI, _sendMsg, _msgProps, ee);

		}
		
		// done runs before destroy. With the thread as its own callback, done destroys the sent
		// message first, and destroy then clears the rest, so the object needs a new init before
		// reuse.
		if(_cb != null)
			_cb.done();
		
		destroy();
	}
	
	
	/* methods from SenderThreadCB */
	public void receivedMessage(String receiverURI, EBXMLMessage sentMessage, SOAPMessage receivedMessage, Properties msgProps) throws SOAPException {

		// Sorts the reply: a SOAP fault is logged under key 0064, an ebXML ErrorList under 0065
		// with the full message at trace level, and any other reply under 0066. A null reply is
		// only traced.
		if(receivedMessage != null) {
			
			if(receivedMessage.getSOAPBody().hasFault()) {
				_log.error("trp.ebxml.log.0064", _msgType, receiverURI, receivedMessage.toString());
				
			} else if(((EBXMLMessage) receivedMessage).getEBXMLEnvelope().getEBXMLEnvelopeHeader().getErrorList() != null) {
				if (_log.isTrace()) _log.trace("trp.ebxml.log.0065", _msgType, receiverURI, receivedMessage.toString());
				_log.error("trp.ebxml.log.0065", _msgType, receiverURI, ((EBXMLMessage) receivedMessage).getEBXMLEnvelope().getEBXMLEnvelopeHeader().getErrorList().toString());
			} else {
				_log.error("trp.ebxml.log.0066", _msgType, receiverURI, receivedMessage.toString());
			}
			receivedMessage = null;
		} else{
			if(_log.isTrace()) _log.trace("trp.ebxml.log.0067", _msgType, receiverURI);
		}

	}
	
	
	/**
	 * The debug line carries the full message or the properties, while the error line carries only
	 * the message and conversation ids.
	 */
	public void sendingError(String receiverURI, EBXMLMessage sentMessage, Properties msgProps, Throwable error) {
	   if (_log.isDebug()) _log.debug("trp.ebxml.log.0068", _msgType, receiverURI, (sentMessage != null) ? sentMessage.toString() : ("" + msgProps), error);
		_log.error("trp.ebxml.log.0068", _msgType, receiverURI
											,"MessageId=" + _messageId + "; ConversationId=" + _conversationId + "; error=" + error
				);
	}
	
	/**
	 * Frees only the sent message. The byte source is left to destroy, which decides based on
	 * ownership.
	 */
	public void done() {
		if(_sendMsg != null) {
			_sendMsg.destroy();
			_sendMsg = null;
		}
	}
	
}
