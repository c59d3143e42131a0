/*
 * Builds, looks up and serializes ebXML messages for the message service handler. It finds the
 * receiver endpoint and the S/MIME, SSL and signing tokens from CPA-derived MsProperty values,
 * looks those properties up from a Cpa, and assembles new messages, replies to received messages
 * and acknowledgments from header, envelope and payload objects. Finished messages are turned into
 * ByteArrayDataSource objects for transport, in memory or through a temporary file. The URI
 * returned by getReceiverURI is what getEncryptionTokens and getSigningTokens use when they have
 * to create a SecurityTokens object. Every method is static and shares no state beyond the logger
 * and constants.
 */
package com.renmeno.ebxml.trp.msh;

import com.renmeno.ebxml.cpa.Cpa;
import com.renmeno.ebxml.cpa.CpaFactory;
import com.renmeno.ebxml.cpa.MsProperty;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.msh.config.OverridedPartyType;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.packaging.AckRequested;
import com.renmeno.ebxml.trp.packaging.Acknowledgment;
import com.renmeno.ebxml.trp.packaging.Description;
import com.renmeno.ebxml.trp.packaging.DuplicateElimination;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelope;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelopeBody;
import com.renmeno.ebxml.trp.packaging.EBXMLEnvelopeHeader;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.From;
import com.renmeno.ebxml.trp.packaging.Manifest;
import com.renmeno.ebxml.trp.packaging.MessageData;
import com.renmeno.ebxml.trp.packaging.MessageHeader;
import com.renmeno.ebxml.trp.packaging.MessageOrder;
import com.renmeno.ebxml.trp.packaging.PartyId;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.packaging.SequenceNumber;
import com.renmeno.ebxml.trp.packaging.Service;
import com.renmeno.ebxml.trp.packaging.SyncReply;
import com.renmeno.ebxml.trp.packaging.TimeToLive;
import com.renmeno.ebxml.trp.packaging.Timestamp;
import com.renmeno.ebxml.trp.packaging.To;
import com.renmeno.ebxml.trp.security.DsigUtils;
import com.renmeno.ebxml.trp.security.SecurityTokens;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.utils.ConvertXDT;
import com.renmeno.ebxml.utils.DurationXDT;
import com.renmeno.ebxml.utils.GUIDGenerator;
import com.renmeno.ebxml.utils.MshConfigUtil;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.internet.MimeMessage;
import javax.xml.soap.SOAPMessage;

/**
 * MshUtils is a Helper class for Msh class.
 */
public class MshUtils {

	/**
	 * static variable Logger
	 */
	private static Logger _log = Logger.getTrpLogger(MshUtils.class);

	/**
	 * test 메시지용 empty payload 내용
	 */
	private static final String EMPTY_PAYLOAD_CONTENT = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<EmptyPayload>This is an empty payload for test messages.</EmptyPayload>";

	/**
	 * payload의 contentId pattern
	 */
	public static final String DEFAULT_PAYLOAD_CONTENT_ID = "ebXML-Payload-";

	//	Too big payload file - if payload file is bigger than this value, use tempfile for msg saving.
	private static final int TOO_BIG_PAYLOAD = 5000000;

	/**
	 * 수신자에 대한 endpoint url을 구한다.
	 */
	public static String getReceiverURI(MsProperty cpaProps, int endpointType) throws TRPException {
		// A null property set and a failed endpoint lookup end in the same ex.0013 exception, so
		// callers cannot tell the two apart by the message.
		if (cpaProps == null) {
			throw new TRPException(TRPResources.getResourceProperty("trp.ebxml.ex.0013"));
		}

		//Override cpa info from msh config
		OverridedPartyType override = MshConfigUtil.getCpaOverrideParty(PropertyUtils.getServerProperties().getMshConfig(), cpaProps.getCpaId(), cpaProps.getRemotePartyId());
		// An endpoint overridden in the server's MSH configuration for this CPA id and remote
		// party wins over every CPA value; an override entry without an endpoint falls through to
		// the CPA lookup below.
		if (override != null && override.getEndpoint() != null) {
			_log.debug("trp.ebxml.log.1002", override.getEndpoint());
			return override.getEndpoint();
		}

		String theURI = null;

		//from CPA
		theURI = cpaProps.getEndpointURL(endpointType);
		// Lookup falls back in three steps: the requested endpoint type, then type 0, which the
		// code treats as the all-purpose endpoint, then the no-argument getEndpointURL guess.
		// Example: a request for type 2 with no type-2 URL but a type-0 URL returns the type-0
		// URL.
		if (theURI != null) {
			if (_log.isDebug()) {
				_log.debug("trp.ebxml.log.0001", "Receiver getURI(endpointType=" + endpointType + ") for endpoint. URI=" + theURI);
			}
		} else {

			//use EndpointType purpose "All" if possible.
			if (endpointType != 0) {
				// Only tried for a non-zero type, since a request for type 0 has already made this
				// exact lookup and got null.
				theURI = cpaProps.getEndpointURL(0);
			}
			if (theURI != null) {
				if (_log.isDebug()) {
					_log.debug("trp.ebxml.log.0001", "Receiver getURI(endpointType=" + endpointType + ") from all purpose endpoint. URI=" + theURI);
				}
			} else {

				//this is a best guess for the receiver URI.
				theURI = cpaProps.getEndpointURL();
				if (theURI != null) {
					if (_log.isDebug()) {
						_log.debug("trp.ebxml.log.0001", "Receiver getURI(best guess) for endpoint. URI=" + theURI);
					}
				}
			}
		}

		// Reached only when all three lookups returned null; the whole property set is logged so
		// the missing endpoint can be found.
		if (theURI == null) {
			_log.error("trp.ebxml.log.0001", cpaProps.toString());
			throw new TRPException(TRPResources.getResourceProperty("trp.ebxml.ex.0013"));
		}

		return theURI;
	}

	/**
	 * SecurityTokens를 구하고 encryption(S/MIME) 및 SSL 정보를 set한다.
	 * - 만약 useTokens 에 이미 S/MIME 관련 내용들이 있으면 S/MIME 설정은 건너뛴다.
	 * - 만약 useTokens 에 이미 SSL 관련 내용들이 있으면 SSL 설정은 건너뛴다.
	 * - 만약 protocol 이 맞지 않으면 exception
	 */
	public static SecurityTokens getEncryptionTokens(MsProperty toCpaProps, String receiverURI, SecurityTokens useTokens) throws TRPException {
		// S/MIME settings are applied only when the CPA asks for encryption and the passed tokens
		// do not already carry S/MIME, so settings prepared by the caller are never overwritten.
		// With a null useTokens and neither encryption nor secure transport required, the method
		// returns null.
		if ((useTokens == null || useTokens.isSMIME() == false) && toCpaProps != null && toCpaProps.isEncrypted()) {

			//if protocol is not S/MIME, exception
			if ("S/MIME".equalsIgnoreCase(toCpaProps.getDEProtocolName()) == false) {

				// Any delivery-encryption protocol name other than S/MIME, compared
				// case-insensitively, is rejected rather than ignored.
				throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0025", "S/MIME", toCpaProps.getDEProtocolName(), toCpaProps.getCpaId()));
			}

			// The tokens object is created lazily, bound to the receiver URI, only once a setting
			// actually has to be stored.
			if (useTokens == null) {
				useTokens = new SecurityTokens(receiverURI);
			}

			useTokens.setSMIME(toCpaProps.getDECertificateLabel(), toCpaProps.getDEAlgorithm());

		}
		// The SSL block repeats the same pattern for secure transport: it is skipped if the tokens
		// already carry SSL, and it fails if the protocol name is not SSL or no SSL properties are
		// configured.
		if ((useTokens == null || useTokens.isSSL() == false) && toCpaProps != null && toCpaProps.isSecureTransport())
        { // Add SSL
            if ("SSL".equalsIgnoreCase(toCpaProps.getTransportSecurityProtocolName()))
            {
                if (toCpaProps.getSSLProperties() != null) {
                    //set receiver's SSL tokens
                    if(useTokens == null){
                        useTokens = new SecurityTokens(receiverURI);
                    }
                    useTokens.setSSL(toCpaProps.getSSLCertTokenUserName(), toCpaProps.getSSLCertTokenPassword(), toCpaProps.getSSLProperties());
                }
                else {//Fault
                    throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0031", "SSL",
                        "SSL Properties(null)", toCpaProps.getCpaId()));
                }

            }
            else // Fault
            {
                throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0031", "SSL",
								 toCpaProps.getTransportSecurityProtocolName(), toCpaProps.getCpaId()));
            }
        }

		// The result may be the caller's own object changed in place, a newly created object, or
		// null.
		return useTokens;
	}

	
	/**
	 * SecurityTokens를 구하고 signing 정보를 set한다.
	 * - 만약 useTokens 에 이미 signing 관련 내용들이 있으면 그 값을 바로 리턴한다.
	 * - 만약 signing 정보가 없거나 protocol 이 맞지 않으면 exception
	 */
	public static SecurityTokens getSigningTokens(MsProperty cpaProps, EBXMLMessage msg, String receiverURI, SecurityTokens useTokens) throws TRPSOAPException {
		// Tokens that already carry signing settings are returned untouched, without looking at
		// the CPA at all.
		if (useTokens != null && useTokens.isSigning()) {
			return useTokens;
		}
		// Unlike getEncryptionTokens, this method either returns a non-null object with signing
		// settings or throws.
		if (useTokens == null) {
			useTokens = new SecurityTokens(receiverURI);
		}

		//set signing info
		if (cpaProps == null || cpaProps.getNRCertificateLabel() == null) {
			// A missing property set or certificate label is reported as a client SOAP fault
			// naming the message's service, action and CPA id; msg is read only to build this
			// text.
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0032", msg.getServiceValue(), msg.getAction(), msg.getCPAId()));
		}

		//if protocol is not available, exception

		if ("http://www.w3.org/2000/09/xmldsig#".equalsIgnoreCase(cpaProps.getNRProtocolName()) == false) {

			// Only the XML Digital Signature namespace is accepted as the non-repudiation
			// protocol, compared case-insensitively.
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_CLIENT, TRPResources.formatString("trp.ebxml.ex.0030", "http://www.w3.org/2000/09/xmldsig#", cpaProps.getNRProtocolName(), cpaProps.getCpaId()));
		}

		// The last argument is always false and the fourth is always null here; label, hash
		// function, signature algorithm and password come from the CPA.
		boolean bSignWithoutKeyElement = false;
		useTokens.setSigning(cpaProps.getNRCertificateLabel(), cpaProps.getNRHashFunction(), cpaProps.getNRSignatureAlgorithm(), null, cpaProps.getNRTokenPassword(), bSignWithoutKeyElement);

		return useTokens;
	}

	/**
	 * Get MsProperty
	 */
	public static MsProperty getMsProperty(Cpa theCpa, boolean bSend, String localPartyId, String serviceName, String action, String localRole, String endpointURI) {
		// Public lookup by endpoint URI, with no original property set.
		return getMsProperty(theCpa, bSend, localPartyId, serviceName, action, localRole, endpointURI, null);
	}
	
	/**
	 * Looks up properties for a synchronous reply, deriving them from the properties of the
	 * message being answered instead of from an endpoint URI.
	 */
	public static MsProperty getSyncReplyMsProperty(Cpa theCpa, boolean bSend, String localPartyId, String serviceName, String action, String localRole, MsProperty origMsProp) {
		return getMsProperty(theCpa, bSend, localPartyId, serviceName, action, localRole, null, origMsProp);
	}

	private static MsProperty getMsProperty(Cpa theCpa, boolean bSend, String localPartyId, String serviceName, String action, String localRole, String endpointURI, MsProperty origMsProp) {
		try {
			MsProperty cpaProps = null;
			// A non-null origMsProp selects the Cpa overload that takes the original properties;
			// endpointURI is then not passed on.
			if (origMsProp != null) {
				cpaProps = theCpa.getMsProperty(bSend, localPartyId, serviceName, action, localRole, origMsProp);
			} else {
				cpaProps = theCpa.getMsProperty(bSend, localPartyId, serviceName, action, localRole, endpointURI);
			}

			if (_log.isTrace()) {
				_log.trace(
				"trp.ebxml.log.0001",
				"getMsProperty: \n\t localPartyId="
					+ localPartyId
					+ ";\n\t serviceName="
					+ serviceName
					+ ";\n\t action="
					+ action
					+ ";\n\t localRole="
					+ localRole
					+ ";\n\t endpointURI="
					+ endpointURI
					+ ";\n\t origMsProp="
					+ origMsProp
					+ ";\n\t MsProperty="
					+ cpaProps);
			}

			return cpaProps;
		} catch (Throwable ee) {
			// Every failure, runtime errors included, is swallowed and logged only at debug level,
			// so callers must treat a null result as no match; createResponseMessage relies on
			// this.
			if (_log.isDebug()) {
				_log.debug(
					"trp.ebxml.log.0001",
					"getMsProperty failed: \n\t localPartyId="
						+ localPartyId
						+ ";\n\t serviceName="
						+ serviceName
						+ ";\n\t action="
						+ action
						+ ";\n\t localRole="
						+ localRole
						+ ";\n\t endpointURI="
						+ endpointURI
						+ ";\n\t origMsProp="
						+ origMsProp,
					ee);
			}
			return null;
		}
	}

	/**
	 * SOAPMessage 를 ByteArrayDataSource 객체로 변환한다.
	 * Encryption info 를 set 한다. 
	 */
	public static ByteArrayDataSource convertMsgToByteArrayDataSource(SOAPMessage msg) throws TRPSOAPException, TRPException {
		ByteArrayDataSource bas = null;
		try {
			OutputStream out;

			if (msg instanceof EBXMLMessage) {
				EBXMLMessage ebMsg = (EBXMLMessage) msg;

				// A message set up for signing goes out as its signed envelope.
				if (ebMsg.isExternalizedSigned() && ebMsg.getEBXMLEnvelope().getSignedContent() == null) {
					// A message set up for signing is signed only if it holds no signed content
					// yet, so a message signed earlier is written as it stands.
					DsigUtils.sign(ebMsg, true);
					ebMsg.needSave();
				}

				// The approximate size, not the exact written size, chooses the path: above
				// 5,000,000 the message goes to a temporary file instead of a byte array. Example:
				// an approximate size of 6,000,000 takes the file path, 4,000,000 the in-memory
				// path.
				int approxSize = ebMsg.getApproxSize();

				if (approxSize > TOO_BIG_PAYLOAD) {
					File tempFile = File.createTempFile("ebXML-", ".tmp");

					FileOutputStream fos = new FileOutputStream(tempFile);

					// The file stream is closed in the finally block even when writeTo throws.
					try {
						msg.writeTo(fos);
					} finally {
						if (fos != null) {
							fos.close();
						}
					}

					ebMsg.needSave();

					// temp file is deleted when the data source is destroyed
					bas = new ByteArrayDataSource(tempFile, ebMsg.getContentType()) {
						// Overriding destroy ties the temp file's lifetime to the data source, so
						// the file is removed only when its owner calls destroy; a failed delete
						// is just logged at info level.
						public void destroy()
						{
							super.destroy();
	
							if (!tempFile.delete())
								_log.info("Error to delete temp file : " + tempFile.getAbsolutePath());
						}
					};

				} else {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					msg.writeTo(baos);

					ebMsg.needSave();

					bas = new ByteArrayDataSource(baos.toByteArray(), ebMsg.getContentType());
				}
				// Both branches mark the data source with the quoted SOAPAction value "ebXML".
				bas.setSoapAction("\"ebXML\"");

				// Copies the encoding and the externalized encrypted, signed and SSL flags onto
				// the data source for the transport layer.
				if (msg instanceof EBXMLMessage) {
					bas.setEncoding(ebMsg.getEncoding());
					bas.setEncryptedData(ebMsg.isExternalizedEncrypted());
					bas.setSignedData(ebMsg.isExternalizedSigned());
					bas.setSSLData(ebMsg.isExternalizedSSL());
				}

			} else {
				// A plain SOAPMessage gets a fixed text/xml content type and is written through
				// the data source's own stream, with no signing, size check or security flags.
				bas = new ByteArrayDataSource("text/xml");
				out = bas.getOutputStream();
				msg.writeTo(out);
				bas.doneWithOutputStream(out);
				bas.setSoapAction("\"ebXML\"");
			}

			return bas;
		} catch (Throwable ee) {
			// Any failure, including an IOException from the temp file, is wrapped in one
			// TRPException with the cause attached.
			throw new TRPException("convertMsgToByteArrayDataSource failed.", ee);
		}
	}

	/**
	 * 복호화된 EBXMLMessage 를 ByteArrayDataSource 객체로 변환한다.
	 * Encryption info 처리를 안 한다.
	 * (복호화된 후일 것이기 때문이다)
	 * 
	 */
	public static ByteArrayDataSource convertDecryptedToByteArrayDataSource(EBXMLMessage msg) throws TRPSOAPException, TRPException {
		ByteArrayDataSource bas = null;

		// A message that was not externally encrypted goes through the general converter,
		// including its signing step.
		if (!msg.isExternalizedEncrypted()) {
			return convertMsgToByteArrayDataSource(msg);
		}

		//decrypted 상태일 것이므로
		try {
			// Pending changes are saved before the decoded MIME message is read.
			if (msg.saveRequired()) {
				msg.saveChanges();
			}

			MimeMessage decodeMsg = msg.getDecodedMimeMsg();

			// A missing decoded message yields null rather than an exception, so callers must
			// check the result.
			if (decodeMsg == null) {
				return null;
			}

			// Every header name of the decoded message goes into the ignore list, so
			// MimeMessage.writeTo writes only the content; the content type and encoding are
			// carried on the data source instead.
			Enumeration headers = decodeMsg.getAllHeaders();
			Vector headerNames = new Vector();
			while (headers.hasMoreElements()) {
				headerNames.addElement(((Header) headers.nextElement()).getName());
			}
			String[] ignoreHeaders = new String[headerNames.size()];

			headerNames.toArray(ignoreHeaders);
			// The decoded size is estimated as three quarters of the approximate size; for example
			// 4,000,000 gives 3,000,000.
			int approxSize = msg.getApproxSize() * 3 / 4;//estimated size of the decoded data

			bas = new ByteArrayDataSource(decodeMsg.getContentType());

			// A negative MAX_INPUT_DATA_IN_MEM keeps every message in memory; otherwise only an
			// estimate below the limit does.
			boolean bStoreAsBytesData =
				(TRPConstants.MAX_INPUT_DATA_IN_MEM < 0 || approxSize < TRPConstants.MAX_INPUT_DATA_IN_MEM);
			OutputStream out = bas.getOutputStream(bStoreAsBytesData);

			decodeMsg.writeTo(out, ignoreHeaders);

			bas.doneWithOutputStream(out);
			bas.setEncoding(decodeMsg.getEncoding());
			bas.setSoapAction("\"ebXML\"");
			// The written data is the decrypted content, so the encrypted flag is cleared, while
			// the signed flag is set if the message carries a signature in either form.
			bas.setEncryptedData(false);
			bas.setSignedData(msg.hasSignature() || msg.isExternalizedSigned());
			bas.setSSLData(msg.isExternalizedSSL());

		} catch (Throwable ee) {
			throw new TRPException("convertDecryptedToByteArrayDataSource failed.", ee);
		}

		return bas;
	}

	/**
	 * origMsg 에 대한 Acknowledgment 메시지를 생성한다.
	 */
	public static EBXMLMessage createAcknowledgmentMessage(EBXMLMessage origMsg) throws TRPSOAPException, TRPException {
		// Fails at once with a clear message instead of a later NullPointerException deep in the
		// header walk.
		if (origMsg == null) {
			throw new NullPointerException("createAcknowledgmentMessage: origMsg was null.");
		}

		String origMsgId = origMsg.getMessageId();
		MessageHeader origMsgHeader = origMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getMessageHeader();
		To origTo = origMsgHeader.getTo();
		From origFrom = origMsgHeader.getFrom();
		// Only the first PartyId of To and From is used, and each must have a type attribute,
		// since getValue is called on it.
		String origToPartyId = origTo.getFirstPartyId().getNodeValue();
		String origFromPartyId = origFrom.getFirstPartyId().getNodeValue();
		String origToPartyIdType = origTo.getFirstPartyId().getType().getValue();
		String origFromPartyIdType = origFrom.getFirstPartyId().getType().getValue();

		// Sender and receiver swap: the original To values fill the from parameters and the
		// original From values the to parameters, with the original message id as the reference.
		return createAcknowledgmentMessage(
			origMsg,
			origMsgId,
			origMsg.getCPAId(),
			origMsg.getConversationId(),
			origToPartyId,
			origFromPartyId,
			origToPartyIdType,
			origFromPartyIdType,
			origTo.getRole(),
			origFrom.getRole());

	}

	/**
	 * Acknowledgment 메시지를 생성한다.
	 */
	public static EBXMLMessage createAcknowledgmentMessage(
		EBXMLMessage origMsg,
		String refMsgId,
		String cpaId,
		String convId,
		String fromPartyId,
		String toPartyId,
		String fromPartyIdType,
		String toPartyIdType,
		String fromRole,
		String toRole)
		throws TRPSOAPException, TRPException {

		if (_log.isTrace()) {
			_log.trace(
				"trp.ebxml.log.0001",
				"createAcknowledgmentMessage:\n\t refMsgId="
					+ refMsgId
					+ ";\n\t cpaId="
					+ cpaId
					+ ";\n\t convId="
					+ convId
					+ ";\n\t fromPartyId="
					+ fromPartyId
					+ ";\n\t toPartyId="
					+ toPartyId
					+ ";\n\t fromPartyIdType="
					+ fromPartyIdType
					+ ";\n\t toPartyIdType="
					+ toPartyIdType
					+ ";\n\t fromRole="
					+ fromRole
					+ ";\n\t toRole="
					+ toRole);
		}

		try {
			// A missing party id type defaults to urn:duns.com, for each side on its own.
			if (fromPartyIdType == null) {
				fromPartyIdType = "urn:duns.com";
			}
			if (toPartyIdType == null) {
				toPartyIdType = "urn:duns.com";
			}

			EBXMLMessage msg = new EBXMLMessage(4);

			MessageData msgData = new MessageData();
			// The acknowledgment gets a fresh GUID as its own id and points back through
			// RefToMessageId, which addAcknowledgmentToMessage then copies into each
			// Acknowledgment element.
			msgData.setMessageId(GUIDGenerator.getGUID());
			msgData.setRefToMessageId(refMsgId);
			msgData.setTimestamp(new Timestamp(new Date()));

			MessageHeader msgHdr = new MessageHeader();
			From from = new From();
			from.addPartyId(new PartyId(fromPartyId, fromPartyIdType));
			from.setRole(fromRole);
			To to = new To();
			to.addPartyId(new PartyId(toPartyId, toPartyIdType));
			to.setRole(toRole);
			msgHdr.setFrom(from);
			msgHdr.setTo(to);
			msgHdr.setCPAId(cpaId);
			msgHdr.setConversationId(convId);
			// Action, service and description are fixed ebXML message service values, not taken
			// from any CPA.
			msgHdr.setAction("Acknowledgment");
			msgHdr.setService(new Service("urn:oasis:names:tc:ebxml-msg:service"));
			msgHdr.addDescription(Description.getDescriptionDefault("Acknowledgment"));
			msgHdr.setMessageData(msgData);

			EBXMLEnvelopeHeader hdr = new EBXMLEnvelopeHeader();
			hdr.setMessageHeader(msgHdr);

			EBXMLEnvelope envelope = new EBXMLEnvelope();
			envelope.setEBXMLEnvelopeHeader(hdr);
			envelope.setContentID("ebXML-Acknowledgment");

			msg.setEBXMLEnvelope(envelope);

			// Must follow setEBXMLEnvelope, because addAcknowledgmentToMessage reads the header
			// and message data from the new message's envelope.
			addAcknowledgmentToMessage(origMsg, msg);

			msg.verifyAll();
			return msg;

		} catch (TRPSOAPException ee) {
			// TRPSOAPException and TRPException pass through unchanged; only other throwables are
			// wrapped.
			throw ee;
		} catch (TRPException ee) {
			throw ee;
		} catch (Throwable ee) {
			throw new TRPException("createAcknowledgmentMessage failed.", ee);
		}
	}

	/**
	 * origMsg 의 AckRequested 에 따라 responseMsg 에 Acknowledgment 를 추가한다.
	 */
	public static void addAcknowledgmentToMessage(EBXMLMessage origMsg, EBXMLMessage responseMsg) throws TRPSOAPException, TRPException {
		try {
			boolean bToPartyMSH = false;
			boolean bNextMSH = false;
			// With no original message a to-party acknowledgment is always added; otherwise each
			// kind is added only if the original asked for it, so both, one or none may be added.
			if (origMsg == null) {
				bToPartyMSH = true;
			} else {
				if (origMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getAckReqToPartyMsh() != null) {
					bToPartyMSH = true;
				}
				if (origMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getAckReqNextMsh() != null) {
					bNextMSH = true;
				}
			}

			MessageHeader msgHeader = responseMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().getMessageHeader();
			MessageData msgData = msgHeader.getMessageData();

			if (bToPartyMSH) {
				// The Acknowledgment references the response's RefToMessageId and reuses its From
				// and timestamp, so the response must already have envelope, header and message
				// data set.
				Acknowledgment ack = new Acknowledgment(responseMsg.getRefToMessageId());
				ack.setFrom(msgHeader.getFrom());
				ack.setTimestamp(msgData.getTimestamp());

				responseMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().setAcknowledgmentToPartyMsh(ack);
			}
			if (bNextMSH) {
				Acknowledgment ack = new Acknowledgment(responseMsg.getRefToMessageId());
				ack.setFrom(msgHeader.getFrom());
				ack.setTimestamp(msgData.getTimestamp());
				// The next-MSH form differs from the to-party form only by its actor URI and the
				// id flag.
				ack.setActor("urn:oasis:names:tc:ebxml-msg:actor:nextMSH");
				ack.setId(true);

				responseMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader().setAcknowledgmentNextMsh(ack);
			}

			responseMsg.verifyAll();

		} catch (TRPSOAPException ee) {
			// TRPSOAPException passes through unchanged; anything else, a TRPException included,
			// is wrapped in a new TRPException.
			throw ee;
		} catch (Throwable ee) {
			throw new TRPException("addAcknowledgmentToMessage failed.", ee);
		}
	}

	/**
	 * payload contentId가 없거나 기본 pattern 인 경우는 직접 부여한다.
	 */
	public static EBXMLMessage createEBXMLMessage(
		String refMsgId,
		String cpaId, 
		String convId, 
		Service service,				
		String action,
		From fromElement,
		To toElement,
		Vector payloads,
		boolean bDuplicateElimination,
		boolean bSyncReply,
		MessageOrder mOrder,
		AckRequested ackReq)
		throws TRPSOAPException, TRPException {

		// Delegates with a generated message id, no time to live, no extra payload properties, and
		// both the once-only-once and MSH-only sync reply flags off.
		return createEBXMLMessage(null, refMsgId, cpaId, convId, service, action, fromElement, toElement,
			payloads, bDuplicateElimination, bSyncReply, mOrder, ackReq, null, null, false, false);
	}

	/**
	 * payload contentId가 없거나 기본 pattern 인 경우는 직접 부여한다.
	 */
	public static EBXMLMessage createEBXMLMessage(
		String msgId,
		String refMsgId,
		String cpaId,
		String convId,
		Service service,
		String action,
		From fromElement,
		To toElement,
		Vector payloads,
		boolean bDuplicateElimination,
		boolean bSyncReply,
		MessageOrder mOrder,
		AckRequested ackReq,
		Vector wmsPayloadProperties,
		Date timeToLive,
		boolean bOnceOnlyOnce,
		boolean bMshOnlySyncReply)
		throws TRPSOAPException, TRPException {

		if (_log.isTrace()) {
			_log.trace(
				"trp.ebxml.log.0001",
				"createMessage:\n\t bOnceOnlyOnce="
					+ bOnceOnlyOnce
					+ ":\n\t bMshOnlySyncReply="
					+ bMshOnlySyncReply
					+ ":\n\t msgId="
					+ msgId
					+ ":\n\t refMsgId="
					+ refMsgId
					+ ";\n\t cpaId="
					+ cpaId
					+ ";\n\t convId="
					+ convId
					+ ";\n\t action="
					+ action
					+ ";\n\t timeToLive="
					+ timeToLive
					+ ";\n\t bSyncReply="
					+ bSyncReply
					+ ";\n\t bDuplicateElimination="
					+ bDuplicateElimination
					+ ";\n\t #payloads="
					+ (payloads != null ? payloads.size() : 0)
					+ ";\n\t wmsPayloadProperties="
					+ wmsPayloadProperties
					+ ";\n"
					+ service
					+ fromElement
					+ toElement
					+ mOrder
					+ ackReq);
		}

		try {
			EBXMLMessage msg = new EBXMLMessage(0);

			msg.setOnceOnlyOnce(bOnceOnlyOnce);
			msg.setMshOnlySyncReply(bMshOnlySyncReply);

			MessageData msgData = new MessageData();
			// A null msgId gets a new GUID; a caller-supplied id is kept as given.
			if (msgId == null) {
				msgId = GUIDGenerator.getGUID();
			}
			msgData.setMessageId(msgId);
			if (refMsgId != null) {
				msgData.setRefToMessageId(refMsgId);
			}
			msgData.setTimestamp(new Timestamp(new Date()));
			// Time to live is optional and added only when a date is passed.
			if (timeToLive != null) {
				msgData.setTimeToLive(new TimeToLive(timeToLive));
			}

			MessageHeader msgHdr = new MessageHeader();
			msgHdr.setFrom(fromElement);
			msgHdr.setTo(toElement);
			msgHdr.setCPAId(cpaId);
			msgHdr.setConversationId(convId);
			msgHdr.setAction(action);
			msgHdr.setService(service);
			msgHdr.addDescription(Description.getDescriptionDefault("ebXML"));
			msgHdr.setMessageData(msgData);
			if (bDuplicateElimination) {
				msgHdr.setDuplicateElimination(new DuplicateElimination());
			}

			EBXMLEnvelopeHeader hdr = new EBXMLEnvelopeHeader();
			hdr.setMessageHeader(msgHdr);
			if (mOrder != null) {
				hdr.setMessageOrder(mOrder);
			}
			if (ackReq != null) {
				// Placement is chosen by actor: exactly the next-MSH actor URI goes to the
				// next-MSH slot, and any other actor, including none, goes to the to-party slot.
				if ("urn:oasis:names:tc:ebxml-msg:actor:nextMSH".equals(ackReq.getActorValue())) {
					hdr.setAckReqNextMsh(ackReq);
				} else {
					hdr.setAckReqToPartyMsh(ackReq);
				}
			}
			if (bSyncReply) {
				hdr.setSyncReply(new SyncReply());
			}

			EBXMLEnvelope envelope = new EBXMLEnvelope();
			envelope.setEBXMLEnvelopeHeader(hdr);
			envelope.setContentID("ebXML-Message");

			// A payload whose content id is missing or starts with ebXML-Payload- is renamed by
			// its position, and count advances for every payload. Example: ids null, order and
			// ebXML-Payload-7 become ebXML-Payload-0, order and ebXML-Payload-2.
			if (payloads != null && payloads.size() > 0) {
				Enumeration payloadEnum = payloads.elements();
				int count = 0;
				while (payloadEnum.hasMoreElements()) {
					PayloadContainer pCont = (PayloadContainer) payloadEnum.nextElement();
					String ploadContentId = pCont.getContentID();
					if (ploadContentId == null || ploadContentId.startsWith(DEFAULT_PAYLOAD_CONTENT_ID)) {
						pCont.setContentID(DEFAULT_PAYLOAD_CONTENT_ID + count);
					}
					msg.addPayloadContainer(pCont);
					count++;
				}

				EBXMLEnvelopeBody body = new EBXMLEnvelopeBody();
				// The manifest is built from the message's payload list after all payloads are
				// added, so its references match the final content ids.
				body.setManifest(Manifest.getManifestFromPayloads(msg.getPayloads(), wmsPayloadProperties));
				envelope.setEBXMLEnvelopeBody(body);
			}

			msg.setEBXMLEnvelope(envelope);

			msg.verifyAll();
			return msg;

		} catch (TRPSOAPException ee) {
			throw ee;
		} catch (TRPException ee) {
			throw ee;
		} catch (Throwable ee) {
			ee.printStackTrace();
			throw new TRPException("MshUtils.createMessage failed.", ee);
		}
	}

	/**
	 * origMsg 에 대한 response 메시지를 생성한다.
	 * resAction 은 <action> tag 에 들어가는 값이다.
	 * 
	 */
	public static EBXMLMessage createResponseMessage(EBXMLMessage origMsg, String resAction, Vector payloads) throws TRPSOAPException, TRPException {

		if (_log.isTrace()) {
			_log.trace("trp.ebxml.log.0001", "createResponseMessage:\n\t resAction=" + resAction + ";\n\t cpa id=" + origMsg.getCPAId() + ";\n\t uid=" + origMsg.getUniqueId());
		}

		try {
			//get cpa properties;
			Cpa theCpa = CpaFactory.getCpa(origMsg.getCPAId());
			if (theCpa == null) {
				_log.info("trp.ebxml.log.0077", origMsg.getCPAId(), origMsg.getUniqueId());
				throw new TRPException(TRPResources.formatString("trp.ebxml.ex.0014", origMsg.getCPAId()));
			}

			MsProperty toCpaProps = null;
			//source should decide whether sync reply makes sense or NOT.
			if (origMsg.isSyncReply() && !origMsg.isMshOnlySyncReply()) {
				// For a sync reply, the incoming message's receive-side properties are looked up
				// first by its received endpoint URI, and the send-side properties are derived
				// from them; MSH-only sync replies skip this.
				MsProperty origCpaProps = getMsProperty(theCpa, false, origMsg.getFirstToPartyId(), origMsg.getServiceValue(), origMsg.getAction(), origMsg.getToRole(), origMsg.getReceivedEndpointURI());
				if (origCpaProps != null) {
					toCpaProps = getSyncReplyMsProperty(theCpa, true, origMsg.getFirstToPartyId(), origMsg.getServiceValue(), resAction, origMsg.getToRole(), origCpaProps);
				}
			}
			// Falls back to a plain send-side lookup by service and reply action; with still no
			// match the reply is refused with a client fault.
			if (toCpaProps == null) {
				toCpaProps = getMsProperty(theCpa, true, origMsg.getFirstToPartyId(), origMsg.getServiceValue(), resAction, origMsg.getToRole(), null);
			}
			if (toCpaProps == null) {
				if (_log.isInfo()) {
					// CPA 에서 지원하지 않는 서비스라는 에러 로그를 남긴다.
					_log.info(
						"trp.ebxml.log.0078",
						origMsg.getCPAId(),
						origMsg.getServiceValue(),
						resAction,
						origMsg.getFirstToPartyId());
				}
				throw new TRPSOAPException(
					TRPConstants.FAULT_CODE_CLIENT,
					TRPResources.formatString(
						"trp.ebxml.ex.0018",
						origMsg.getCPAId(),
						origMsg.getServiceValue(),
						resAction,
						origMsg.getFirstToPartyId()));
			}

			EBXMLEnvelopeHeader origHdr = origMsg.getEBXMLEnvelope().getEBXMLEnvelopeHeader();

			MessageHeader origMsgHeader = origHdr.getMessageHeader();
			String origMsgId = origMsgHeader.getMessageData().getMessageId();
			To origToElement = origMsgHeader.getTo();
			From origFromElement = origMsgHeader.getFrom();

			EBXMLMessage msg = new EBXMLMessage(0);
			// Sync reply mode 4 marks the new message as an MSH-only sync reply.
			if (toCpaProps.getSyncReplyMode() == 4) {
				msg.setMshOnlySyncReply(true);
			}

			MessageData msgData = new MessageData();
			msgData.setMessageId(GUIDGenerator.getGUID());
			msgData.setRefToMessageId(origMsgId);
			msgData.setTimestamp(new Timestamp(new Date()));

			MessageHeader msgHdr = new MessageHeader();

			// Party ids swap sides: the original To party ids become the sender with the CPA's
			// local role, and the original From party ids the receiver with its remote role.
			msgHdr.setFrom(new From(origToElement.getPartyIds(), toCpaProps.getLocalRoleURI()));
			msgHdr.setTo(new To(origFromElement.getPartyIds(), toCpaProps.getRemoteRoleURI()));

			msgHdr.setAction(resAction);
			msgHdr.setCPAId(origMsgHeader.getCPAId());
			msgHdr.setConversationId(origMsgHeader.getConversationId());
			msgHdr.setService(origMsgHeader.getService());

			msgHdr.addDescription(Description.getDescriptionDefault("ebXML"));
			msgHdr.setMessageData(msgData);

			// Start values copy what the incoming message requested; the CPA settings below may
			// override them.
			boolean bAckRequested = origMsg.isExpectsAcknowledgment();
			boolean bAckRequestedSigned = origMsg.isExpectsSignedAcknowledgment();

			boolean bDuplicateElimination = origMsg.isDuplicateElimination();
			Date timeToLive = null;
			// Reliable messaging turns on once-only-once and asks for a time to live, which may
			// still come back null when the persist duration is missing or too short.
			if (toCpaProps.isReliableMessaging()) {
				msg.setOnceOnlyOnce(true);
				timeToLive = getTimeToLive(toCpaProps);

			}
			//MsProperty 에 overriding 된 값들이 있다면 적용시키도록 한다.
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

			if (toCpaProps.isAckSignatureRequestedAlways()) {
				bAckRequestedSigned = true;

			} else if (toCpaProps.isAckSignatureRequestedNever()) {

				bAckRequestedSigned = false;
			}

			if (bDuplicateElimination) {
				msgHdr.setDuplicateElimination(new DuplicateElimination());
			}
			if (timeToLive != null) {
				msgData.setTimeToLive(new TimeToLive(timeToLive));
			}

			AckRequested ackReq = null;
			// An AckRequested is added if a plain or a signed acknowledgment is wanted; actor and
			// id are set only when the CPA names an actor.
			if (bAckRequested || bAckRequestedSigned) {
				ackReq = new AckRequested();
				ackReq.setSigned(bAckRequestedSigned);
				if (toCpaProps.getActor() != null) {
					ackReq.setActor(toCpaProps.getActor());
					ackReq.setId(true);
				}
			}

			EBXMLEnvelopeHeader hdr = new EBXMLEnvelopeHeader();
			hdr.setMessageHeader(msgHdr);
			if (toCpaProps.isMessageOrderGuaranteed()) {
				MessageOrder mOrder = new MessageOrder();
				// Guaranteed ordering starts a new sequence at number 0 with status Reset.
				mOrder.setSequenceNumber(new SequenceNumber(0, "Reset"));
				hdr.setMessageOrder(mOrder);
			}
			if (ackReq != null) {
				if ("urn:oasis:names:tc:ebxml-msg:actor:nextMSH".equals(ackReq.getActorValue())) {
					hdr.setAckReqNextMsh(ackReq);
				} else {
					hdr.setAckReqToPartyMsh(ackReq);
				}
			}
			//sync reply 요청
			if (toCpaProps.getSyncReplyMode() != 0) {
				// Any non-zero sync reply mode, mode 4 included, requests a synchronous reply.
				hdr.setSyncReply(new SyncReply());
			}
			EBXMLEnvelope envelope = new EBXMLEnvelope();
			envelope.setEBXMLEnvelopeHeader(hdr);
			envelope.setContentID("ebXML-Message");

			// Same content id renumbering as createEBXMLMessage, but the manifest gets no extra
			// payload properties.
			if (payloads != null && payloads.size() > 0) {
				Enumeration payloadEnum = payloads.elements();
				int count = 0;
				while (payloadEnum.hasMoreElements()) {
					PayloadContainer pCont = (PayloadContainer) payloadEnum.nextElement();
					String ploadContentId = pCont.getContentID();
					if (ploadContentId == null || ploadContentId.startsWith(DEFAULT_PAYLOAD_CONTENT_ID)) {
						pCont.setContentID(DEFAULT_PAYLOAD_CONTENT_ID + count);
					}
					msg.addPayloadContainer(pCont);
					count++;
				}

				EBXMLEnvelopeBody body = new EBXMLEnvelopeBody();
				body.setManifest(Manifest.getManifestFromPayloads(msg.getPayloads(), null));
				envelope.setEBXMLEnvelopeBody(body);
			}

			msg.setEBXMLEnvelope(envelope);

			msg.verifyAll();
			return msg;

		} catch (TRPSOAPException ee) {
			throw ee;
		} catch (TRPException ee) {
			throw ee;
		} catch (Throwable ee) {
			throw new TRPException("createResponseMessage failed.", ee);
		}
	}

	//time to live 구함
	public static Date getTimeToLive(MsProperty toCpaProps) {
		Date timeToLive = null;
		// A time to live is computed only for reliable messaging with a non-empty persist
		// duration; otherwise null is returned.
		if (toCpaProps.isReliableMessaging()
		&& toCpaProps.getPersistDuration() != null
		&& toCpaProps.getPersistDuration().length() > 0) {
			DurationXDT duration = ConvertXDT.getDuration(toCpaProps.getPersistDuration());
			GregorianCalendar gc = new GregorianCalendar();
			// Each positive component is added to the current time on its own, and zero or
			// negative components are skipped. Example: days 1 and hours 2 give now plus 26 hours.
			if (duration.years > 0) {
				gc.add(GregorianCalendar.YEAR, duration.years);
			}
			if (duration.months > 0) {
				gc.add(GregorianCalendar.MONTH, duration.months);
			}
			if (duration.days > 0) {
				gc.add(GregorianCalendar.DATE, duration.days);
			}
			if (duration.hours > 0) {
				gc.add(GregorianCalendar.HOUR, duration.hours);
			}
			if (duration.minutes > 0) {
				gc.add(GregorianCalendar.MINUTE, duration.minutes);
			}
			if (duration.seconds > 0) {
				gc.add(GregorianCalendar.SECOND, duration.seconds);
			}
			timeToLive = gc.getTime();
			//5분.
			Date test = new Date(System.currentTimeMillis() + 300000L);
			//if ttl is too short.
			if (timeToLive.before(test)) {
				// A result earlier than 300,000 ms from now is dropped, so a 3-minute persist
				// duration yields no time to live at all rather than a short one.
				timeToLive = null;
			}
		}
		return timeToLive;
	}

	/**
	 * creates an empty payload with a specified contentId.
	 */
	public static PayloadContainer createEmptyPayload(String payloadID) {
		PayloadContainer pCont = new PayloadContainer();
		//create a byte array
		byte[] data = null;
		try {
			// The fixed text is plain ASCII, so the ISO-8859-1 bytes and the platform-charset
			// fallback match and fit the utf-8 charset set below.
			data = EMPTY_PAYLOAD_CONTENT.getBytes("iso-8859-1");
		} catch (UnsupportedEncodingException ee) {
			data = EMPTY_PAYLOAD_CONTENT.getBytes();
		}
		ByteArrayDataSource payload = new ByteArrayDataSource(data, "text/xml");
		pCont.setPayload(payload);

		try {

			// An IOException here is ignored; the data source already carries text/xml as its
			// type.
			pCont.setContentType("text/xml");
		} catch (IOException ee) {
		}
		pCont.setCharset("utf-8");

		// The caller's id is used as given; no default pattern is applied here.
		pCont.setContentID(payloadID);

		return pCont;
	}

	/**
	 * host와 같은 input URL 중 특수 문자들을 처리해준다.(decode)
	 */
	public static String decodeURL(String theURL) {
		if (theURL == null)
			return null;

		int theSize = theURL.length();
		StringBuffer decoded = new StringBuffer(theSize);
		char ch;

		for (int ii = 0; ii < theSize; ii++) {
			ch = theURL.charAt(ii);

			// Each % and the two hex digits after it become one character with that code, so two
			// characters must follow every %. Example: %41 gives 4*16+1 = 65, the letter A.
			if (ch == '%') {
				char digit;

				ii++;
				digit = theURL.charAt(ii);
				int kk = Character.digit(digit, 16);
				kk *= 16;

				ii++;
				digit = theURL.charAt(ii);
				kk += Character.digit(digit, 16);

				decoded.append((char) kk);

			} else if (ch == '+') {
				// A plus sign decodes to a space, as in form encoding.
				decoded.append(' ');
			} else {
				decoded.append(ch);
			}
		}
		return decoded.toString();
	}

	/**
	 * host와 같은 input URL 중 특수 문자들을 처리해준다.(encode)
	 */
	public static String encodeURL(String theURL) {
		if (theURL == null)
			return null;

		int theSize = theURL.length();
		StringBuffer encoded = new StringBuffer(theSize);
		char ch;

		for (int ii = 0; ii < theSize; ii++) {
			ch = theURL.charAt(ii);
			// Only five characters are escaped (space, tab, CR, LF and percent), and every other
			// character is copied. Example: "a b%" becomes "a%20b%25", which decodeURL turns back
			// into "a b%".
			switch (ch) {
				case ' ' :
					//space
					encoded.append("%20");
					break;
				case '\t' :
					//tab
					encoded.append("%09");
					break;
				case '\r' :
					//cr
					encoded.append("%0d");
					break;
				case '\n' :
					//lf
					encoded.append("%0a");
					break;
				case '%' :
					//%
					encoded.append("%25");
					break;
				default :
					encoded.append(ch);
			}
		}
		return encoded.toString();
	}
}
