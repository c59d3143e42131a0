/*
 * Connects ebXML transport messages to a reliable-messaging store (RmImpl) that is held as one
 * static instance shared by every handler. Incoming messages are copied into a Properties map of
 * "msg.*" keys and passed to the store. The store returns a code that tells new deliveries from
 * duplicates. Outgoing messages are serialized to a byte data source, paired with a similar
 * property map and handed to the store for sending. Lookups by message id return stored
 * properties, a rebuilt sent message, or a received message's creation time. Acknowledgments and
 * errors first go to a listener class chosen from the MSH configuration, and only then are cleared
 * from the store through handleAck.
 */
package com.renmeno.ebxml.trp.rm;

import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.msh.config.ListenersType;
import com.renmeno.ebxml.msh.config.MshConfigDocument;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.messaging.MessagingUtils;
import com.renmeno.ebxml.trp.msh.MshUtils;
import com.renmeno.ebxml.trp.msh.RmHandler;
import com.renmeno.ebxml.trp.packaging.Acknowledgment;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.utils.MshConfigUtil;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.util.Properties;

import javax.xml.messaging.OnewayListener;

public class RmHandlerImpl implements RmHandler
{
	private static Logger _log = Logger.getTrpLogger(RmHandlerImpl.class);
  	private static final String DEFAULT_PERSIST_DURATION_KEY = "default.persist.duration";
	private static final String DEFAULT_PERSIST_DURATION_VALUE = "PT5M";

  	/**
  	 * Fallback persist duration used when the CPA properties give none. It is set only by
  	 * initRmHandler, so if only the constructor has run it stays null and null is passed on.
  	 */
  	private static String _defaultPersistDuration = null;
	/**
	 * The single store that every instance delegates to. It is created once by setup.
	 */
	private static RmImpl _rmSample = null;
	/**
	 * Set only after setup succeeds, so a failed setup lets a later initRmHandler call try again.
	 */
	private static boolean initialized = false;
	
	public static void initRmHandler() throws Throwable 
	{
		if (!initialized) 
		{
			// A server property overrides the built-in value: if the property is absent the result
			// is "PT5M". An empty property is not null, so it is kept as is and only skips the
			// debug line.
			_defaultPersistDuration = PropertyUtils.getServerProperty(DEFAULT_PERSIST_DURATION_KEY);
			
			if (_defaultPersistDuration == null) 
				_defaultPersistDuration = DEFAULT_PERSIST_DURATION_VALUE;
			if (_defaultPersistDuration != null && _defaultPersistDuration.length() > 0)
				if (_log.isDebug())
					_log.debug("trp.ebxml.log.0001","Default persist duration: set to " + _defaultPersistDuration);
			// The stack trace is printed and the original throwable is rethrown, so the caller
			// sees the real cause and initialized stays false.
			try {
				setup();
				initialized = true;
			} catch (Throwable ee) {
				ee.printStackTrace();
				throw ee;
			}
		}
	}
	/**
	 * Makes sure the shared store exists, but unlike initRmHandler it does not read the
	 * persist-duration property.
	 */
	public RmHandlerImpl() throws TRPException
	{
		if (_rmSample == null)
			setup();
	}

	/**
	 * Static synchronization plus the inner null check mean concurrent constructors and
	 * initRmHandler calls create only one RmImpl.
	 */
	private synchronized static void setup() throws TRPException
	{
		if (_rmSample != null)
			return;
		_rmSample = new RmImpl();
	}
	
	public void destroy()
	{
	}
	
	/**
	 * Registers an incoming message with the store and returns the store's code: 101 for a
	 * duplicate that was handled, 102 for a duplicate that was not handled, and any other value is
	 * logged as New. Any failure is wrapped in a TRPException.
	 */
	public int receivedMessage(EBXMLMessage msg, MsProperty recProps) throws TRPException
	{
		if (_log.isDebug())
			_log.debug("trp.ebxml.log.0001","RmHandlerImpl.receivedMessage: \n\t uid = " + msg.getUniqueId() + ";\n\t messageId = " + msg.getMessageId() + ";\n\t refToMessageId = " + msg.getRefToMessageId() + ";\n\t conversationId = " + msg.getConversationId() + ";\n\t persistDuration = " + recProps.getPersistDuration() + ";\n\t default persistDuration = " + _defaultPersistDuration);

		try
		{
			Properties msgProps = new Properties();
			// Properties holds strings, so the boolean is stored as the text "true" or "false".
			msgProps.setProperty("msg.sync.reply","" + msg.isMshOnlySyncReply());
			// Properties.setProperty rejects null values with a NullPointerException, so these
			// unconditional fields must be non-null. If one is null, the catch below turns it into
			// a TRPException.
			msgProps.setProperty("msg.id",msg.getMessageId());
			msgProps.setProperty("msg.conv.id",msg.getConversationId());
			msgProps.setProperty("msg.cpa.id",msg.getCPAId());
			msgProps.setProperty("msg.service",msg.getServiceValue());
			msgProps.setProperty("msg.action",msg.getAction());
			msgProps.setProperty("msg.uid",msg.getUniqueId());
			msgProps.setProperty("msg.type",msg.getType());
			msgProps.setProperty("msg.from.id",msg.getFirstFromPartyId());
			// Optional values such as the roles are added only when present, to avoid the null
			// rejection.
			String fromRole = msg.getFromRole();
			if (fromRole != null)
				msgProps.setProperty("msg.from.role",fromRole);
			msgProps.setProperty("msg.to.id",msg.getFirstToPartyId());
			String toRole = msg.getToRole();
			if (toRole != null)
				msgProps.setProperty("msg.to.role",toRole);
			if (msg.isReceivedEncrypted())
				msgProps.setProperty("msg.is.encrypted","true");
			if (msg.hasSignature())
				msgProps.setProperty("msg.is.signed","true");
			if (msg.isExpectsSignedAcknowledgment())
				msgProps.setProperty("msg.req.signed.ack","true");

			// A persist duration from the CPA wins over the default.
			String persistDuration = recProps.getPersistDuration();
			
			if (persistDuration == null)
				persistDuration = _defaultPersistDuration;
			
			// The second argument is 1 for once-only-once delivery and 2 otherwise.
			ReliableMessage rm = new ReliableMessage(msgProps, (msg.isOnceOnlyOnce() ? 1 : 2),persistDuration);
			int response = _rmSample.received(msg, rm);
			String type = "New";
			if (response == 101)
				type = "DuplicateHandled";
			else if (response == 102)
				type = "DuplicateNotHandled";
			
			if (_log.isDebug())
				_log.debug("trp.ebxml.log.0001","RmSampleHandlerImpl.receivedMessage " + type + " message. uid=" + msg.getUniqueId());
			if (_log.isTrace())
				_log.trace("trp.ebxml.log.0001","RmSampleHandlerImpl.receivedMessage: returning " + type + " code(" + response + ")" + "\n\t uid = " + msg.getUniqueId() + ";\n\t messageId = " + msg.getMessageId() + ";\n\t refToMessageId = " + msg.getRefToMessageId() + ";\n\t conversationId = " + msg.getConversationId() + ";\n\t persistDuration = " + persistDuration);

			return response;
		}
		catch (Throwable ee)
		{
			if (_log.isDebug())
				_log.debug("trp.ebxml.log.0001","RmSampleHandlerImpl.receivedMessage: FAILED.",ee);
			throw new TRPException("RmSampleHandlerImpl.receivedMessage failed.",ee);
		}
	}
	
	/**
	 * Looks up a sent message by messageId alone, and conversationId is used only in logging.
	 * Returns null when the store holds no such message.
	 */
	public Properties getMessageProperties(String messageId, String conversationId) throws TRPException
	{
		if (_log.isDebug())
			_log.debug("trp.ebxml.log.0001","RmSampleHandlerImpl.getMessageProperties: messageId=" + messageId + " conversationId=" + conversationId);
		
		try
		{
			ReliableMessage rm = _rmSample.getSentMessage(messageId);
			if (rm == null)
				return null;
			
			if (_log.isTrace())
				_log.trace("trp.ebxml.log.0001","RmSampleHandlerImpl.getMessageProperties found properties=" + rm.getMessageProps() + " for messageId=" + messageId + " conversationId=" + conversationId);

			return rm.getMessageProps();
		}
		catch (Throwable ee)
		{
			if (_log.isDebug())
				_log.debug("trp.ebxml.log.0001","RmSampleHandlerImpl.getMessageProperties: FAILED. messageId=" + messageId + " conversationId=" + conversationId,ee);
			throw new TRPException("RmSampleHandlerImpl.getMessageProperties failed.",ee);
		}
	}

	/**
	 * Finds the stored message sent in response to messageId and rebuilds an EBXMLMessage from its
	 * saved bytes and properties. Returns null when nothing is stored.
	 */
	public EBXMLMessage getSentMessage(String messageId, String conversationId) throws TRPException
	{
		if (_log.isDebug())
			_log.debug("trp.ebxml.log.0001","RmSampleHandlerImpl.getSentMessage: messageId=" + messageId + " conversationId=" + conversationId);
		
		try
		{
			ReliableMessage rm = _rmSample.getSentMessageInResponse(messageId);
			if (rm == null)
				return null;

			if (_log.isTrace())
			{
				Properties props = rm.getMessageProps();
				String ct = null;
				if (props != null)
				{
					ct = "Content-Type:" + props.getProperty("msg.content.type");
					String encode = props.getProperty("Content-Transfer-Encoding");
					if (encode != null)
						ct += TRPConstants.CR + "Content-Transfer-Encoding:" + encode;
				}
			}
			
			return new EBXMLMessage(0, rm.getByteArrayDataSource(), rm.getMessageProps());
		}
		catch (Throwable ee)
		{
			if (_log.isDebug())
				_log.debug("trp.ebxml.log.0001","RmSampleHandlerImpl.getSentMessage: FAILED. messageId=" + messageId + " conversationId=" + conversationId,ee);
			throw new TRPException("RmSampleHandlerImpl.getSentMessage failed.",ee);
		}
	}

	/**
	 * Unlike the two lookups above, this reads the received-message side of the store. It returns
	 * the stored creation time as text, or null.
	 */
	public String getMessageTime(String messageId, String conversationId) throws TRPException
	{
		if (_log.isDebug())
			_log.debug("trp.ebxml.log.0001","RmSampleHandlerImpl.getMessageTime: request for messageId=" + messageId + " conversationId=" + conversationId);

		try
		{
			ReliableMessage rm = _rmSample.getReceivedMessage(messageId);
			if (rm == null)
				return null;
			
			String time = rm.getCreatedTimeInstant();
			if (_log.isDebug())
				_log.debug("trp.ebxml.log.0001","RmSampleHandlerImpl.getMessageTime: time=" + time + " for messageId=" + messageId + " conversationId=" + conversationId);

			return time;
		}
		catch (Throwable ee)
		{
			if (_log.isDebug())
				_log.debug("trp.ebxml.log.0001","RmSampleHandlerImpl.getMessageTime: FAILED. messageId=" + messageId + " conversationId=" + conversationId,ee);
			throw new TRPException("RmSampleHandlerImpl.getMessageTime failed.",ee);
		}
	}
	
	/**
	 * Serializes the message, records its routing and security flags, and hands both to the store
	 * together with the retry settings. TRPSOAPException and TRPException are rethrown unchanged,
	 * and any other failure is wrapped in a TRPException.
	 */
	public void send(String receiverURI, EBXMLMessage msg, MsProperty toCpaProps, boolean bSyncReplyToOriginal) throws TRPSOAPException, TRPException
	{
		if (_log.isTrace())
			_log.trace("trp.ebxml.log.0001","RmHandlerImpl.send::\n\t bSyncReplyToOriginal(RM send it if false) = " + bSyncReplyToOriginal + ":" +
					"\n\t receiverURI = " + receiverURI + ":\n\t uid = " + msg.getMessageId() + ";\n\t CPAId = " + msg.getCPAId() + 
					";\n\t retries = " + toCpaProps.getRetries() + ";\n\t isDuplicateElimination = " + msg.isDuplicateElimination()
				+ ";\n\t retryInterval = " + toCpaProps.getRetryInterval() + ";\n\t persistDuration = " + toCpaProps.getPersistDuration() + ";\n\t default persistDuration = " + _defaultPersistDuration);
		else if (_log.isDebug())
			_log.debug("trp.ebxml.log.0001","RmHandlerImpl.send: bSyncReplyToOriginal(RM send it if false) = " + bSyncReplyToOriginal + "; receiverURI = " + receiverURI + "; uid = " + msg.getMessageId() + "; CPAId = " + msg.getCPAId());

		try
		{
			Properties msgProps = new Properties();
			// The store receives this flag both here as a property and as the send argument below.
			msgProps.setProperty("msg.sync.reply.to.orig",""+bSyncReplyToOriginal);
			msgProps.setProperty("msg.sync.reply",""+msg.isMshOnlySyncReply());
			msgProps.setProperty("msg.receiver.uri",receiverURI);
			msgProps.setProperty("msg.id",msg.getMessageId());
			msgProps.setProperty("msg.conv.id",msg.getConversationId());
			msgProps.setProperty("msg.cpa.id",msg.getCPAId());
			msgProps.setProperty("msg.uid",msg.getUniqueId());
			msgProps.setProperty("msg.type",msg.getType());
			msgProps.setProperty("msg.from.id",msg.getFirstFromPartyId());
			if (msg.getRefToMessageId() != null)
				msgProps.setProperty("msg.ref.id",msg.getRefToMessageId());
			String fromRole = msg.getFromRole();
			if (fromRole != null)
				msgProps.setProperty("msg.from.role",fromRole);
			msgProps.setProperty("msg.to.id",msg.getFirstToPartyId());
			String toRole = msg.getToRole();
			if (toRole != null)
				msgProps.setProperty("msg.to.role",toRole);
			if (msg.isExternalizedEncrypted())
				msgProps.setProperty("msg.is.encrypted","true");
			if (msg.isExternalizedSigned())
				msgProps.setProperty("msg.is.signed","true");
			if (msg.isExpectsSignedAcknowledgment())
				msgProps.setProperty("msg.req.signed.ack","true");
			if (msg.isExternalizedSSL())
			{
				msgProps.setProperty("msg.is.ssl","true");
				msgProps.setProperty("msg.ssl.props", msg.getExternalizedSSLPropsAsString());
			}
			
			// The current logging NDC is stored as msg.ndc only when bSyncReplyToOriginal is
			// false.
			if (!bSyncReplyToOriginal)
			{
				// Pass the current NDC along with the message
				String ndc = _log.getNDC();
				if (ndc != null && ndc.length() > 0)
					msgProps.setProperty("msg.ndc", ndc);
			}
			
			// The content type of the serialized form is kept as msg.content.type. getSentMessage
			// reads that same key back.
			ByteArrayDataSource bas = MshUtils.convertMsgToByteArrayDataSource(msg);
			msgProps.setProperty("msg.content.type",bas.getContentType());
			// An encoding is recorded only when the data source reports one. In that case, if this
			// is not a sync reply and a decoded MIME copy exists, the decrypted message is also
			// saved.
			if (bas.getEncoding() != null)
			{
				msgProps.setProperty("msg.content.encoding",bas.getEncoding());
				if (!bSyncReplyToOriginal && msg.getDecodedMimeMsg() != null)
					MessagingUtils.saveSentDecryptedMessage(msg,false);
			}

			// As on receive, a CPA persist duration wins over the default.
			String persistDuration = toCpaProps.getPersistDuration();
			
			if (persistDuration == null) 
				persistDuration = _defaultPersistDuration;
			
			// The arguments after the data source are: 1, the not-ordered flag, the CPA retry
			// count, the retry interval, and the persist duration.
			ReliableMessage rm = new ReliableMessage(msgProps,bas,1,msg.isMessageNotOrder(),toCpaProps.getRetries(),toCpaProps.getRetryInterval(), persistDuration);
			_rmSample.send(rm, bSyncReplyToOriginal);
			if (_log.isTrace())
				_log.trace("trp.ebxml.log.0001","RmSampleHandlerImpl.send: success! bSyncReplyToOriginal(RM send it if false)=" + bSyncReplyToOriginal + "; receiverURI = " + receiverURI + "; uid = " + msg.getMessageId() + "; CPAId = " + msg.getCPAId());
		}
		catch (TRPSOAPException ee)
		{
			throw ee;
		}
		catch (TRPException ee)
		{
			throw ee;
		}
		catch (Throwable ee)
		{
			if (_log.isDebug())
				_log.debug("trp.ebxml.log.0001","RmSampleHandlerImpl.send FAILED.",ee);
			throw new TRPException("RmSampleHandlerImpl.send failed.",ee);
		}
	}
	
	/**
	 * A message that is neither an acknowledgment nor an error of severity Error is only logged
	 * and leaves the store unchanged. Otherwise the configured listener is notified first, with 2
	 * for an error and 1 for an acknowledgment. Its failures propagate before the store is
	 * updated.
	 */
	public void receivedErrorOrAcknowledgment(EBXMLMessage ack) throws TRPException
	{
		if (!ack.hasAcknowledgment())
		{
			if (!ack.isErrorListSeverityError())
			{
				// Neither an acknowledgment nor an error of severity Error: log it and stop
				_log.error("trp.ebxml.log.0080",ack.getAction(), ack.getFirstFromPartyId(), ack.getRefToMessageId());
				return;
			}
			
			// This msg is error only (not also an Acknowledgment) and has severity = error
			submitMessageAckOrErrorConsumer(ack, 2);
			if (_log.isDebug())
				_log.debug("trp.ebxml.log.0083","MessageError(Severity Error)", ack.getFirstFromPartyId(), ack.getRefToMessageId());
			
		} else {
			submitMessageAckOrErrorConsumer(ack, 1);
			if (_log.isDebug())
				_log.debug("trp.ebxml.log.0083","Acknowledgment", ack.getFirstFromPartyId(), ack.getRefToMessageId());
		}
		
		
		// Only the store updates below are wrapped, so listener failures above surface as their
		// own TRPException.
		try
		{
			// Possibly an Acknowledgment exists for either a NextMSH or for this MSH

			// Acknowledgment for NextMSH
			if (ack.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getAcknowledgmentNextMsh() != null)
			{
				// Acknowledgments addressed to the next MSH are only logged and do not clear
				// anything in the store.
				_log.info("trp.ebxml.log.0083","urn:oasis:names:tc:ebxml-msg:actor:nextMSH", ack.getFirstFromPartyId(), ack.getRefToMessageId());
				if (_log.isTrace())
					_log.trace("trp.ebxml.log.0001","Acknowledgment received from partyID " + ack.getFirstFromPartyId() + " in response to Message with id=" + ack.getRefToMessageId() + " contained an actor of NextMSH." + ack.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getAcknowledgmentNextMsh().toString());
			}
			
			//Acknowledgment for this MSH
			if (ack.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getAcknowledgmentToPartyMsh() != null)
			{
				Acknowledgment ackElement = ack.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getAcknowledgmentToPartyMsh();
				// Clears the entry by the acknowledgment element's RefToMessageId, which can
				// differ from the message header's value.
				_rmSample.handleAck(ackElement.getRefToMessageId());
				_log.debug("trp.ebxml.log.0001","RmSampleHandlerImpl.receivedErrorOrAcknowledgment: Acknowledge message Success! Refer msg id=" + ackElement.getRefToMessageId() + " conversationId=" + ack.getConversationId());

			}
			
			// Error last and independent of Acknowledgment
			if (ack.isErrorListSeverityError())
			{
				// Uses the header's RefToMessageId. A message that carries both an acknowledgment
				// and an error reaches both blocks, so handleAck is called twice.
				_rmSample.handleAck(ack.getRefToMessageId());
				_log.debug("trp.ebxml.log.0001", "RmSampleHandlerImpl.receivedErrorOrAcknowledgment: ErrorList Success! Refer msg id=" + ack.getRefToMessageId() + " conversationId=" + ack.getConversationId());
			}
		}
		catch (Throwable ee)
		{
			if (_log.isDebug())
				_log.debug("trp.ebxml.log.0001","RmSampleHandlerImpl.receivedErrorOrAcknowledgment FAILED. Refer msg id=" + ack.getRefToMessageId() + " conversationId=" + ack.getConversationId(), ee);
			throw new TRPException("RmSampleHandlerImpl.receivedErrorOrAcknowledgment failed.",ee);
		}
	}
	
	/**
	 * Chooses a listener class by CPA id, sender party id and kind (1 acknowledgment, 2 error),
	 * then calls its onMessage. If no class name is found, it returns without doing anything.
	 */
	private void submitMessageAckOrErrorConsumer(EBXMLMessage ack, int ackorerror) throws TRPException
	{
		// Find the listener class by the CPAId and the sender's party id
		String listenerClassName = null;
			
		MshConfigDocument mshConfig = PropertyUtils.getServerProperties().getMshConfig();
		ListenersType listeners = mshConfig.getMshConfig().getListeners();

		// Thrown outside the try, so this TRPException reaches the caller unwrapped.
		if (listeners == null) throw new TRPException("No Listener registered");
 
		try {
			// Every failure from here on, including a listener that is not a OnewayListener, is
			// wrapped in a new TRPException. That includes the Class Not Found TRPException.
			listenerClassName = MshConfigUtil.findListenerClassName(listeners, ack.getCPAId(), ack.getFirstFromPartyId(), ackorerror);
			if (listenerClassName != null) {
				Class listenerClass = null;
				try {
					// The thread's context class loader is used, so listener classes visible to
					// the current thread can be loaded.
					ClassLoader loader = Thread.currentThread().getContextClassLoader();
					listenerClass = Class.forName(listenerClassName,true,loader);
				} catch (ClassNotFoundException e) { 
					throw new TRPException("Class Not Found",e);
				}
				// A fresh listener is created for every message with the no-argument constructor.
				// Nothing is cached.
				Object listener = listenerClass.newInstance();
				OnewayListener owl = (OnewayListener)listener;
				owl.onMessage(ack);
			}
		} catch (Throwable e) { 
			throw new TRPException(e);
		}
	}

}
