/*
 * Sends ebXML messages by HTTP or HTTPS POST, saves copies of sent and received messages to disk,
 * and keeps shared traffic statistics. A static initializer reads the server properties that
 * decide whether messages are saved and where, then builds the shared factory used to parse
 * replies. Outgoing data goes through the httpPostMessage overloads, which all end in one private
 * method: it saves and counts the outgoing copy, picks the per-party timeout and truststore alias
 * from the CPA overrides, writes the body, and turns any reply into a SOAPMessage. The call
 * variants do this synchronously and log faults or ebXML error lists found in the reply; the send
 * variants wrap the data in a SenderThread and queue it on ThreadQueue. Saved files go in the sent
 * or received folder, optionally in a subfolder per conversation id, and are named from the
 * message type and id after passing through scanFileName.
 */
package com.renmeno.ebxml.trp.messaging;

import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.msh.config.CpaOverrideType;
import com.renmeno.ebxml.msh.config.ListenersType;
import com.renmeno.ebxml.msh.config.MshConfigDocument;
import com.renmeno.ebxml.msh.config.OverridedPartyType;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.msh.MshUtils;
import com.renmeno.ebxml.trp.msh.SenderThread;
import com.renmeno.ebxml.trp.msh.SenderThreadCB;
import com.renmeno.ebxml.trp.msh.ThreadQueue;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.security.SSLHandler;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPFactory;
import com.renmeno.ebxml.trp.utils.TRPMessage;
import com.renmeno.ebxml.trp.utils.TRPResources;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.URLConnector;
import com.renmeno.ebxml.utils.MshConfigUtil;
import com.renmeno.ebxml.utils.PropertyUtils;

import eb.interop.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.internet.ContentType;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.messaging.OnewayListener;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * <p>
 * Title: MessagingUtils.java
 * </p>
 * <p>
 * Description: This class holds several static methods for sending, posting and saving
 * ebXML messages.
 * </p>
 * 
 */
public class MessagingUtils {
	private static Logger _log = Logger.getTrpLogger(MessagingUtils.class);

	/**
	 * Suffix that File.createTempFile appends to every saved message file, after its random
	 * digits.
	 */
	public static final String FILE_SUFFIX = ".txt";
	/**
	 * Subfolder used when saving by conversation id and the message has no conversation id.
	 */
	public static final String DEFAULT_CONVERSATION_ERRORS = "failures";
	/**
	 * Shared factory that parses HTTP replies into SOAPMessage objects; it stays null if the
	 * static initializer fails.
	 */
	private static EBXMLMessageFactory _factory;
	private static SSLHandler _ssl;
	/**
	 * Counters for all sends and receives in this class loader, reported by getStatsHTML and
	 * logStats and reset by clearStats.
	 */
	private static Stats _stats = new Stats();
	/**
	 * Post sequence number, used only to tag the trace lines of one post.
	 */
	private static int _postCount;
	private static boolean _bSaveSentMsg;
	private static boolean _bSaveRecMsg;
	private static boolean _bSaveByConversationId;
	private static File _sentLocation;
	private static File _recLocation;

	/**
	 * Month-day-year format used for file names when a message has no id; every use synchronizes
	 * on it because instances are shared across threads. It is created only when saving is
	 * enabled.
	 */
	private static SimpleDateFormat _format;
	private static boolean dFlag = true;

	static {
		// Runs first, so the save flags are set even if the factory creation below fails.
		setupFileStuff();
		try {
			_factory = new EBXMLMessageFactory();
			TRPFactory factory = TRPFactory.newInstance();
			_ssl = factory.getSSLHandler();
		} catch (Throwable ee) {
			// The failure is logged and swallowed, so class loading still succeeds with _factory
			// and _ssl left null.
			_log.fatal("trp.ebxml.log.0089", ee);
			/*
			 * TODO it should fault when the MessagingUtils is tried to be used.
			 */
		}
	}

	/**
	 * Reads the server properties that control saving of sent and received messages.
	 */
	public static void setupFileStuff() {
		// All saving depends on msg.issave, which defaults to false; when it is off, both save
		// flags are cleared.
		boolean bEnableFiles = PropertyUtils.isServerProperty("msg.issave", false);

		if (bEnableFiles) {
			String sentFolder = PropertyUtils.getServerProperty("msg.sent");
			String receiveFolder = PropertyUtils.getServerProperty("msg.received");

			// Applies to both the sent and the received folders.
			_bSaveByConversationId = PropertyUtils.isServerProperty("msg.conversationId", false);
			try {
				// Each folder is optional: a missing property leaves that direction's flag at its
				// previous value, which is false on the first run.
				if (sentFolder != null) {
					_sentLocation = new File(sentFolder);
					// The mkdirs result is not checked; an existing directory is fine.
					_sentLocation.mkdirs();
					_bSaveSentMsg = true;
					if (_log.isDebug())
						_log.debug("trp.ebxml.log.0029", _sentLocation.getCanonicalPath());
				}
				if (receiveFolder != null) {
					_recLocation = new File(receiveFolder);
					_recLocation.mkdirs();
					_bSaveRecMsg = true;
					if (_log.isDebug())
						_log.debug("trp.ebxml.log.0030", _recLocation.getCanonicalPath());
				}
				// Dates are formatted as month-day-year, e.g. 03-15-2024, and used as the message
				// id part of file names.
				_format = new SimpleDateFormat("MM-dd-yyyy");

			} catch (Exception ee) {
				// Concatenating with an empty string prints absent folder properties as "null"
				// instead of failing.
				_log.error("trp.ebxml.log.0031", "" + sentFolder, "" + receiveFolder, ee);
			}
		} else {
			_bSaveSentMsg = false;
			_bSaveRecMsg = false;
		}
	}

	public static boolean isSaveSentMsg() {
		return _bSaveSentMsg;
	}

	public static boolean isSaveRecMsg() {
		return _bSaveRecMsg;
	}

	public static boolean isSaveByConversationId() {
		return _bSaveByConversationId;
	}

	public static File getSaveSentLocation() {
		return _sentLocation;
	}

	public static File getSaveRecLocation() {
		return _recLocation;
	}

	/**
	 * Completes the header info for the EBXML messages then it posts this message to an
	 * outside destination. This is used by the HTTP Protocol Binding to send SOAP
	 * documents to addresses.
	 */
	public static SOAPMessage httpPostMessage(String receiverURI, EBXMLMessage msg)
			throws TRPSOAPException, TRPException, SOAPException {
		// For an externally encrypted message, pending changes are committed first so the
		// decrypted copy saved next matches what is posted; that save does not update the
		// statistics.
		if (msg.isExternalizedEncrypted()) {
			if (msg.saveRequired()) {
				msg.saveChanges();
			}
			saveSentDecryptedMessage(msg, false);
		}

		// The request-flow listener sees the message before it is serialized; it may change the
		// message, so saveRequired is checked again afterwards.
		submitMessageToConsumer(msg);
		if (msg.saveRequired()) {
			msg.saveChanges();
		}

		// These serialized bytes are exactly what is posted and what saveSentMessage writes to
		// disk.
		ByteArrayDataSource bas = MshUtils.convertMsgToByteArrayDataSource(msg);

		try {
			// The outgoing data source is destroyed whether the post succeeds or throws; the
			// returned reply is built from its own data source.
			return httpPostMessage(receiverURI, bas, msg);
		} finally {
			// Do not destroy the return message
			if (bas != null) {
				bas.destroy();
			}
		}
	}

	/**
	 * Posts the already converted message, taking the header values from the message.
	 */
	private static SOAPMessage httpPostMessage(
			String receiverURI,
			ByteArrayDataSource bas,
			EBXMLMessage msg)
			throws TRPSOAPException, TRPException {
		XMLUtils.printMSG("Send", msg, bas);

		// Takes the SSL properties, ids, type and sync-reply flag from the message itself.
		return httpPostMessage(
				receiverURI,
				bas,
				msg.getExternalizedSSLProps(),
				msg.getMessageId(),
				msg.getConversationId(),
				msg.getType(),
				msg.isSyncReply(),
				msg);
	}

	/**
	 * Parses the raw message data and posts it to the receiver.
	 */
	public static SOAPMessage httpPostMessage(
			String receiverURI,
			ByteArrayDataSource bas,
			Properties sslProps,
			String messageId,
			String conversationId,
			String type,
			boolean bSyncReply)
			throws TRPSOAPException, TRPException {
		EBXMLMessage msg = null;

		EBXMLMessageFactory _msgFactory;
		// A fresh factory is built per call, not the shared _factory.
		_msgFactory = new EBXMLMessageFactory();
		try {
			// The raw bytes are parsed back into a message because the core method needs one for
			// the CPA override lookup and the HTTPS error text; parse failures are wrapped in
			// TRPException.
			msg = (EBXMLMessage) _msgFactory.createMessage(bas);
		} catch (SOAPException e) {
			throw new TRPException(e);
		} catch (java.io.IOException e) {
			throw new TRPException(e);
		}
		XMLUtils.printMSG("Send", msg, bas);

		return httpPostMessage(
				receiverURI,
				bas,
				sslProps,
				messageId,
				conversationId,
				type,
				bSyncReply,
				msg);
	}

	/**
	 * Completes the header info for the EBXML messages then it posts this message to an
	 * outside destination. This is used by the HTTP Protocol Binding to send SOAP
	 * documents to addresses.
	 */
	private static SOAPMessage httpPostMessage(
			String receiverURI,
			ByteArrayDataSource bas,
			Properties sslProps,
			String messageId,
			String conversationId,
			String type,
			boolean bSyncReply,
			EBXMLMessage msg)
			throws TRPSOAPException, TRPException {
		SOAPMessage message = null;
		OutputStream out = null;
		InputStream in = null;
		HttpURLConnection conn = null;
		URL url;
		// Combined message and conversation id, used only in log lines.
		String uid = EBXMLMessage.getUniqueId(messageId, conversationId);
		int code;
		// Post-increment, so the first post in the process is tagged 0.
		int count = _postCount++;
		if (_log.isTrace()) {
			_log.trace("trp.ebxml.log.0001", count + "-POST data. uid=" + uid);

		}

		if (_log.isDebug()) {
			_log.debug("trp.ebxml.log.0074", receiverURI, "" + bas.getSize(), uid);
		}

		try {
			// The sent copy is saved and counted before connecting, so a post that later fails
			// still counts as sent and leaves a file.
			saveSentMessage(bas, messageId, conversationId, type, true, bSyncReply);

			boolean bSSL = false;
			String sslProvider = null;
			// Per-party timeout and truststore alias from the CPA overrides
	        int timeout = -1;
	        String truststore_alias = null;
			
	        // Scans every party of every CPA override for one whose trimmed party id equals the
	        // message's first To party id; a later match overwrites an earlier one, so the last
	        // matching entry wins. A null anywhere along the chain (no overrides, no party id, no
	        // To party) throws NullPointerException, which the catch below ignores, leaving the
	        // defaults.
	        try {
	            MshConfigDocument mshConfig = PropertyUtils.getServerProperties().getMshConfig();
	            CpaOverrideType[] cpaOverrideType = mshConfig.getMshConfig().getCpaOverrides().getCpaOverrideArray();
	            for (int index = 0; index < cpaOverrideType.length; index++) {
	                OverridedPartyType[] overridedPartyType = cpaOverrideType[index].getPartyArray();
	                for (int i = 0; i < overridedPartyType.length; i++) {
	                    if (msg.getFirstToPartyId().equals(overridedPartyType[i].getPartyId().trim())) {
	                        String str_timeout = overridedPartyType[i].getTimeout();
	                        if (str_timeout != null) {
	                            // A non-numeric timeout throws NumberFormatException, which the
	                            // outer Throwable catch wraps as a TRPException.
	                            timeout = new Integer(str_timeout).intValue();
	                        }
	                        // Overwritten even when this entry has no alias.
	                        truststore_alias = overridedPartyType[i].getTruststoreAlias();
	                        _log.info("trp.ebxml.log.0000",
	                        		"timeout is = ["+ timeout + "]"
	                        );
	                        _log.info("trp.ebxml.log.0001",
	                                "truststore_alias is = ["+ truststore_alias + "]"
	                        );
	                    }
	                }
	            }
	        }
	        catch (NullPointerException e) {
	            // No CPA overrides configured
	        }
	        
			// The scheme test ignores case. HTTPS needs a truststore alias from the overrides;
			// without one, the exception lists the CPA id, the party id and the alias to check in
			// msh-config.xml.
			if (receiverURI.toUpperCase().startsWith("HTTPS")) {
				if(truststore_alias==null)
				{
					throw new TRPException("<<Check msh-config.xml's outbound configuration>>\n1.location(cpa-id) : "+msg.getCPAId()+"\n"
							               +"2.location(party-id) : "+ msg.getFirstToPartyId()+"\n"
									       +"3.location(truststore-alias) : "+ truststore_alias+"\n");
				}
				if(timeout==-1) {
				    conn = (HttpsURLConnection) URLConnector.openConnection(new URL(receiverURI), truststore_alias);
				}
				else {
				    conn = (HttpsURLConnection) URLConnector.openConnection(new URL(receiverURI), timeout, truststore_alias);				    
				}
			}

			// Reached for every non-HTTPS URI, and for HTTPS only if the HTTPS openConnection
			// returned null, in which case a warning is logged first.
			if (conn == null) {
				if (receiverURI.toUpperCase().startsWith("HTTPS")) {
					_log.warn("trp.ebxml.log.0094", receiverURI, uid);
				}
				url = new URL(receiverURI);
				
				if(timeout==-1) {
				    conn = (HttpURLConnection) URLConnector.openConnection(url);
				}
				else {
				    conn = (HttpURLConnection) URLConnector.openConnection(url, timeout);				    
				}
			}

			// Content-Type, the optional transfer encoding and SOAPAction come from the data
			// source; Content-Length is set from its size. All of them must be set before connect.
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", bas.getContentType());
			if (bas.getEncoding() != null)
				conn.setRequestProperty("Content-Transfer-Encoding", bas.getEncoding());

			if (bas.getSoapAction() != null)
				conn.setRequestProperty("SOAPAction", bas.getSoapAction());
			conn.setRequestProperty("Content-Length", "" + bas.getSize());

			conn.setDoOutput(true);

			conn.connect();

			out = conn.getOutputStream();

			bas.writeTo(out);
			out.flush();
			// Closed and set to null here, so the finally block does not close it again.
			out.close();
			out = null;
			if (_log.isTrace()) {
				_log.trace(
					"trp.ebxml.log.0001",
					count + "-POST DONE. write done");
			}
			try {
				// An IOException from here on (e.g. a dropped connection) is caught by the inner
				// catch and treated as no reply, returning null.
				code = conn.getResponseCode();
				if (_log.isDebug()) {
					_log.debug(
						"trp.ebxml.log.0001",
						"HTTP POST response code[" + code + "]");
				}
				// 2xx is logged at debug and any other code as a warning, but a body is still read
				// for codes of 300 and above.
				if (code < 300 && code >= 200) {
					if (_log.isDebug()) {
						_log.debug(
							"trp.ebxml.log.0032",
							"" + code,
							"" + conn.getResponseMessage(),
							messageId);
					}
				} else {
					_log.warn(
						"trp.ebxml.log.0032",
						"" + code,
						"" + conn.getResponseMessage(),
						messageId);
				}

				// No reply body for 204 or informational responses
				if (code == 204 || code < 200)
					return null;

				if (bSSL && code >= 300) {
					if ("TMAX".equals(sslProvider))
						return null;
				}
				// The content length is only logged here; a length of 0 or -1 does not stop the
				// body from being read.
				int contentLength = conn.getContentLength();
				if (contentLength <= 0) {
					if (bSSL && "TMAX".equals(sslProvider)) {
						_log.error(
							"trp.ebxml.log.0092",
							contentLength + " using Jaguar SSL (not supported)",
							messageId);
						return null;
					}
				}

				if (_log.isDebug()) {
					_log.debug("trp.ebxml.log.0092", "" + contentLength, messageId);
				}

				// Error responses carry their body in the error stream
				if (code >= 300) {
					in = conn.getErrorStream();
				}
				// getErrorStream returns null when an error response has no body; getInputStream
				// is then tried, and for 4xx or 5xx it usually throws an IOException, which ends
				// in a null return.
				if (in == null) {
					in = conn.getInputStream();
				}

				if (in == null) {
					return null;
				}

				String contentType = conn.getContentType();
				if (contentType != null)
					contentType = contentType.trim();

				// A missing or blank Content-Type means no synchronous reply, so null is returned.
				if (contentType == null || contentType.length() == 0) {
					// No content type: treated as an asynchronous reply
					return null;
				}

				// The reply body is read into its own data source before the stream is closed
				// below.
				ByteArrayDataSource retBas =
					new ByteArrayDataSource(
						in,
						contentType,
						TRPConstants.MAX_INPUT_DATA_IN_MEM);
				retBas.setEncoding(conn.getHeaderField("Content-Transfer-Encoding"));
				retBas.setSoapAction(conn.getHeaderField("SOAPAction"));
				retBas.setSSLData(bSSL);
				in.close();
				in = null;

				// A small blank body counts as no reply
				if (retBas.getSize() < 1024) {
					String body = retBas.getText().trim();
					if (body.length() == 0) {
						return null;
					}
				}

				// The fatal log comes before the parse below; with a null factory that parse fails
				// and the outer catch wraps the error.
				if (_factory == null) {
					_log.fatal("trp.ebxml.log.0089");

					/*
					 * TODO it should fault when the MessagingUtils is tried to be used.
					 */
				}
				try {
					SOAPMessage resMsg = _factory.createMessage(retBas);
					// The reply is counted and saved before its data source is destroyed in the
					// finally block.
					saveReceivedMessage(retBas, resMsg, true);
					message = resMsg;
				} finally {
					retBas.destroy();
				}
			} catch (IOException ee) {
				// No response from the sender.
				if (_log.isDebug()) {
					// Logged at info level, but only when debug is enabled.
					_log.info("trp.ebxml.log.0033", messageId, ee);
				}
				return null;
			}
		} catch (TRPException ee) {
			// TRPException passes through unchanged; any other Throwable, including runtime
			// errors, is wrapped with the trp.ebxml.ex.0007 message.
			throw ee;
		} catch (Throwable ee) {
			throw new TRPException(
				TRPResources.getResourceProperty("trp.ebxml.ex.0007"),
				ee);
		} finally {
			// Closes whatever an early return or exception left open and always disconnects; close
			// failures are only traced, so they never replace the method's result.
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException ee) {
				if (_log.isTrace()) {
					_log.trace(
						"trp.ebxml.log.0001",
						count + "-POST close sockets failed. uid=" + uid,
						ee);
				}
			}
			if (_log.isTrace()) {
				_log.trace("trp.ebxml.log.0001", count + "-POST DONE. uid=" + uid);
			}
		}
		return message;
	}

	/**
	 * No size limit to message size; just get the entire message in memory.
	 * 
	 * @param msg contains the byte contents of the message that is being sent
	 *  
	 */
	public static SOAPMessage call(byte[] msg, Properties props)
			throws TRPSOAPException, TRPException {
		// Builds a data source from the raw bytes and these property keys; the encryption, signing
		// and SSL flags only affect the statistics and the "enc-" file name prefix.
		String contentType = props.getProperty("msg.content.type");
		if (contentType == null) {
			throw new NullPointerException(
				"call(): No contentType was defined!");
		}
		if (msg == null) {
			throw new NullPointerException(
				"call(): No byte[] was defined!");
		}

		ByteArrayDataSource bas = new ByteArrayDataSource(msg, contentType);
		bas.setEncoding(props.getProperty("msg.content.encoding"));
		// The SOAPAction header is always the quoted string "ebXML" for raw byte posts.
		bas.setSoapAction("\"ebXML\"");

		bas.setEncryptedData(
			PropertyUtils.isProperty(props, "msg.is.encrypted", false));
		bas.setSignedData(PropertyUtils.isProperty(props, "msg.is.signed", false));

		if (PropertyUtils.isProperty(props, "msg.is.ssl", false)) {
			bas.setSSLData(true);
		}

		SOAPMessage sm = call(bas, props);
		// Destroyed once the reply has been returned from the inner call.
		bas.destroy();

		return sm;
	}

	/**
	 * Posts the message synchronously and returns the reply, if any.
	 * <p>
	 * The msg.content.type property is required but not verified to be valid.
	 * </p>
	 */
	public static SOAPMessage call(ByteArrayDataSource bas, Properties props)
			throws TRPSOAPException, TRPException {
		if (bas == null) {
			throw new NullPointerException(
				"call(): No message was defined!");
		}
		if (props == null) {
			throw new NullPointerException(
				"call(): No receiverURI was defined!");
		}

		// msg.uid is used only for logging; msg.type goes into the statistics and the saved file
		// names.
		String receiverURI = props.getProperty("msg.receiver.uri");
		String contentType = props.getProperty("msg.content.type");
		String messageId = props.getProperty("msg.id");
		String conversationId = props.getProperty("msg.conv.id");
		String uid = props.getProperty("msg.uid");
		String type = props.getProperty("msg.type");
		boolean bSyncReply = PropertyUtils.isProperty(props, "msg.sync.reply", false);

		if (receiverURI == null) {
			throw new NullPointerException(
				"call(): No receiverURI was defined!");
		}

		if (contentType == null) {
			throw new NullPointerException(
				"call(): No contentType was defined!");
		}

		// Check for NDC (Nested Diagnostic Context)
		String ndc = props.getProperty("msg.ndc");
		// The NDC is pushed only when one is given and it differs from the current one; otherwise
		// ndc is cleared, so the finally block pops only what this call pushed.
		if (ndc == null || ndc.equals(_log.getNDC())) {
			ndc = null;
		} else {
			_log.push(ndc);
		}

		try {
			Properties sslProps = null;
			// SSL properties are decoded from msg.ssl.props only when msg.is.ssl is true.
			if (PropertyUtils.isProperty(props, "msg.is.ssl", false)) {
				sslProps =
					PropertyUtils.getPropertiesFromEncodedString(
						props.getProperty("msg.ssl.props"));
			}

			if (_log.isDebug()) {
				_log.debug("trp.ebxml.log.0034", receiverURI, uid);

			}

			// This overload parses bas into a message before posting.
			SOAPMessage resMsg =
				httpPostMessage(
					receiverURI,
					bas,
					sslProps,
					messageId,
					conversationId,
					type,
					bSyncReply);
			// A null reply means no synchronous response: 204, 1xx, no Content-Type, a blank body,
			// or an I/O error while reading. A reply that is not a SOAP fault is cast to
			// EBXMLMessage so its ebXML header ErrorList can be checked. Faulted replies are
			// logged but still returned.
			if (resMsg != null) {
				if (resMsg.getSOAPBody().hasFault()) {
					_log.error(
						"trp.ebxml.log.0064",
						type,
						receiverURI,
						resMsg.toString());

				} else if (((EBXMLMessage) resMsg)
					.getEBXMLEnvelope()
					.getEBXMLEnvelopeHeader()
					.getErrorList()
					!= null) {
					if (_log.isTrace()) {
						_log.trace(
							"trp.ebxml.log.0065",
							type,
							receiverURI,
							resMsg.toString());

					}
					_log.error(
						"trp.ebxml.log.0065",
						type,
						receiverURI,
						((EBXMLMessage) resMsg)
							.getEBXMLEnvelope()
							.getEBXMLEnvelopeHeader()
							.getErrorList()
							.toString());

				} else {
					if (_log.isTrace()) {
						_log.trace("trp.ebxml.log.0036", resMsg.toString());

					}
				}
			} else {
				if (_log.isTrace()) {
					_log.trace("trp.ebxml.log.0067", type, receiverURI);

				}

			}
			return resMsg;
		} catch (TRPSOAPException ee) {
			if (_log.isTrace()) {
				_log.trace(
					"trp.ebxml.log.0068",
					type,
					receiverURI,
					"" + props,
					ee);

			}

			throw ee;
		} catch (TRPException ee) {
			if (_log.isTrace()) {
				_log.trace(
					"trp.ebxml.log.0068",
					type,
					receiverURI,
					"" + props,
					ee);

			}

			throw ee;
		} catch (Throwable ee) {
			if (_log.isTrace()) {
				_log.trace(
					"trp.ebxml.log.0068",
					type,
					receiverURI,
					"" + props,
					ee);

			}

			throw new TRPException(
				TRPResources.formatString(
					"trp.ebxml.ex.0008",
				"MessagingUtils.call"),
				ee);
		} finally {
			// Clear NDC (Nested Diagnostic Context)
			if (ndc != null) {
				_log.pop();
			}
		}
	}

	/**
	 * No size limit to message size; just get the entire message in memory.
	 * 
	 * @param msg contains the message under the EBXML format that is being sent
	 *  
	 */
	public static SOAPMessage call(String receiverURI, EBXMLMessage msg)
			throws TRPSOAPException, TRPException {
		if (receiverURI == null) {
			throw new NullPointerException(
				"call(): No receiverURI was defined!");
		}

		if (msg == null) {
			throw new NullPointerException(
				"call(): No EBXMLMessage was defined!");
		}

		if (_log.isDebug()) {
			_log.debug("trp.ebxml.log.0034", receiverURI, msg.getUniqueId());

		}

		if (_log.isTrace()) {
			_log.trace(
				"trp.ebxml.log.0035",
				receiverURI,
				"" + msg);

		}

		try {
			// The EBXMLMessage path runs the request-flow listener and saves the decrypted copy of
			// encrypted messages before posting.
			SOAPMessage resMsg = httpPostMessage(receiverURI, msg);
			if (resMsg != null) {
				if (resMsg.getSOAPBody().hasFault()) {
					_log.error(
						"trp.ebxml.log.0064",
						msg.getType(),
						receiverURI,
						resMsg.toString());

				} else if (((EBXMLMessage) resMsg)
					.getEBXMLEnvelope()
					.getEBXMLEnvelopeHeader()
					.getErrorList()
					!= null) {
					if (_log.isTrace()) {
						_log.trace(
							"trp.ebxml.log.0065",
							msg.getType(),
							receiverURI,
							resMsg.toString());

					}
					_log.error(
						"trp.ebxml.log.0065",
						msg.getType(),
						receiverURI,
						((EBXMLMessage) resMsg)
							.getEBXMLEnvelope()
							.getEBXMLEnvelopeHeader()
							.getErrorList()
							.toString());

				} else {
					if (_log.isTrace()) {
						_log.trace("trp.ebxml.log.0036", resMsg.toString());

					}
				}

			} else {
				if (_log.isTrace()) {
					_log.trace("trp.ebxml.log.0067", msg.getType(), receiverURI);

				}

			}
			return resMsg;
		} catch (TRPSOAPException ee) {
			if (_log.isTrace()) {
				_log.trace(
					"trp.ebxml.log.0068",
					msg.getType(),
					receiverURI,
					msg.toString(),
					ee);

			}

			throw ee;
		} catch (TRPException ee) {
			if (_log.isTrace()) {
				_log.trace(
					"trp.ebxml.log.0068",
					msg.getType(),
					receiverURI,
					msg.toString(),
					ee);

			}

			throw ee;
		} catch (Throwable ee) {
			if (_log.isTrace()) {
				_log.trace(
					"trp.ebxml.log.0068",
					msg.getType(),
					receiverURI,
					msg.toString(),
					ee);

			}

			throw new TRPException(
				TRPResources.formatString(
					"trp.ebxml.ex.0008",
				"MessagingUtils.call"),
				ee);
		}
	}

	/**
	 * No size limit to message size; just get the entire message in memory.
	 * 
	 * @param msg contains the byte contents of the message that is being sent.
	 *  
	 */
	public static void send(byte[] msg, SenderThreadCB cb, Properties props)
			throws TRPSOAPException, TRPException {
		// Same preparation as call(byte[], Properties); passing true as bDestroyBas hands the data
		// source to the sender thread instead of destroying it here.
		String contentType = props.getProperty("msg.content.type");
		if (contentType == null) {
			throw new NullPointerException(
				"call(): No contentType was defined!");
		}
		if (msg == null) {
			throw new NullPointerException(
				"call(): No byte[] was defined!");
		}

		ByteArrayDataSource bas = new ByteArrayDataSource(msg, contentType);
		bas.setEncoding(props.getProperty("msg.content.encoding"));
		bas.setSoapAction("\"ebXML\"");

		bas.setEncryptedData(
			PropertyUtils.isProperty(props, "msg.is.encrypted", false));
		bas.setSignedData(PropertyUtils.isProperty(props, "msg.is.signed", false));

		if (PropertyUtils.isProperty(props, "msg.is.ssl", false)) {
			bas.setSSLData(true);
		}

		send(bas, true, cb, props);
	}

	/**
	 * Sends the message asynchronously on a SenderThread; the given callback handles
	 * the reply.
	 * <p>
	 * The msg.content.type property is not verified to be valid.
	 * </p>
	 */
	public static void send(
		ByteArrayDataSource bas,
		boolean bDestroyBas,
		SenderThreadCB cb,
		Properties props)
			throws TRPSOAPException, TRPException {
		// Unlike call, this does not check for a receiver URI or content type; the properties are
		// read here only for the debug line.
		if (bas == null) {
			throw new NullPointerException("send(): No message was defined!");
		}

		if (props == null) {
			throw new NullPointerException(
				"send(): No properties were defined!");
		}

		if (_log.isDebug()) {
			String receiverURI = props.getProperty("msg.receiver.uri");
			String uid = props.getProperty("msg.uid");
			_log.debug("trp.ebxml.log.0037", receiverURI, uid);

		}

		// Returns as soon as the thread is queued; this method reports nothing about the outcome
		// of the post.
		SenderThread sThread = new SenderThread();
		sThread.init(cb, bas, bDestroyBas, props);
		ThreadQueue.enqueueAndRun(sThread);
	}

	/**
	 * No size limit to message size; just get the entire message in memory.
	 * 
	 * @param msg contains the message under the EBXML format that needs to be sent.
	 *  
	 */
	public static void send(
		String receiverURI,
		EBXMLMessage msg,
		SenderThreadCB cb)
			throws TRPException {
		// Unlike the other overloads, missing arguments are reported as TRPException rather than
		// NullPointerException.
		if (receiverURI == null) {
			throw new TRPException("send(): No receiverURI was defined!");
		}

		if (msg == null) {
			throw new TRPException("send(): No EBXMLMessage was defined!");
		}

		if (_log.isDebug()) {
			_log.debug("trp.ebxml.log.0037", receiverURI, msg.getUniqueId());

		}

		if (_log.isTrace()) {
			_log.trace(
				"trp.ebxml.log.0038",
				receiverURI,
				"" + msg);

		}

		SenderThread sThread = new SenderThread();
		sThread.init(cb, msg, receiverURI);
		ThreadQueue.enqueueAndRun(sThread);
	}

	/**
	 * Get the current statistics as an HTML page<br>
	 * This output is in text message format, not in HTTP format.
	 */
	public static String getStatsHTML() {
		return _stats.getHTML();
	}

	/**
	 * Write the statistics to the configured log.
	 */
	public static void logStats() {
		_stats.logStats();
	}

	/**
	 * Zero the current statistics counters.
	 */
	public static void clearStats() {
		_stats.clearStats();
	}

	/**
	 * Save the decrypted form of a sent message.
	 */
	public static void saveSentDecryptedMessage(EBXMLMessage msg, boolean bSyncReplyToOrig) {
		// Does nothing unless sent saving is enabled and the message has a decoded MIME form.
		if (!_bSaveSentMsg) {
			return;
		}

		if (msg == null || msg.getDecodedMimeMsg() == null) {
			return;
		}

		try {
			ByteArrayDataSource bas = MshUtils.convertDecryptedToByteArrayDataSource(msg);
			if (bas != null) {
				// Saved with bSaveStats false, so the encrypted send is not counted twice.
				saveSentMessage(bas, msg.getMessageId(), msg.getConversationId(), msg.getType(), false, bSyncReplyToOrig);
				bas.destroy();
			}
		} catch (Exception ee) {
			_log.error("trp.ebxml.log.0040", msg.getMessageId(), ee);
		}
	}

	/**
	 * Save a sent message.
	 */
	public static void saveSentMessage(
		ByteArrayDataSource bas,
		String messageId,
		String conversationId,
		String type,
		boolean bSaveStats,
									   boolean bSyncReplyToOrig) {
		// Counted before the save flag is checked, so the statistics stay correct even when saving
		// is off.
		if (bSaveStats) {
			_stats.send(type, bas.getSize(), bas.isEncryptedData(), bas.isSignedData(), bas.isSSLData(), bSyncReplyToOrig);
		}
		if (!_bSaveSentMsg) {
			return;
		}
		try {
			// A missing id is replaced by today's date; createTempFile adds random digits, so
			// files from the same day do not collide.
			if (messageId == null)
				synchronized (_format) {
					messageId = _format.format(new Date());
				}
			if (type == null)
				type = "byte";
			if (bas.isEncryptedData())
				type = "enc-" + type;

			File theFile =
				File.createTempFile(
					scanFileName(type + "-" + messageId + "-"),
					FILE_SUFFIX,
					getLocation(_sentLocation, conversationId));
			writeMessageFile(bas, theFile);
			if (_log.isDebug()) {
				_log.debug("trp.ebxml.log.0039", theFile.getCanonicalPath());
			}
		} catch (Exception ee) {
			_log.error("trp.ebxml.log.0040", messageId, ee);
		}
	}

	/** Writes the message's headers and body to theFile, which is closed whatever happens. */
	private static void writeMessageFile(ByteArrayDataSource bas, File theFile) throws IOException {
		FileOutputStream out = new FileOutputStream(theFile);
		try {
			bas.headerWriteTo(out);
			// Headers, then a CR separator unless the body already starts with a line feed, then
			// the body.
			if( !bas.isFirstByteLF() ) out.write( TRPConstants.CR.getBytes() );

			bas.writeTo(out);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * Save a received message.
	 */
	public static void saveReceivedMessage(ByteArrayDataSource bas, boolean bSyncReplyToOrig)
			throws SOAPException {
		// Passes a null message, so the file name has no type part and the statistics get a null
		// message.
		saveReceivedMessage(bas, null, bSyncReplyToOrig);
	}

	/**
	 * Save a received message and record it in the statistics.
	 */
	public static void saveReceivedMessage(
		ByteArrayDataSource bas,
		SOAPMessage msg,
		boolean bSyncReplyToOrig)
			throws SOAPException {
		// Counted before the save flag is checked, even when saving is off.
		_stats.received(msg, bas.getSize(), bas.isEncryptedData(), bas.isSignedData(), bas.isSSLData(), bSyncReplyToOrig);

		if (!_bSaveRecMsg) {
			return;
		}
		String messageId = null;
		String conversationId = null;
		String type = getType(msg);
		if (msg != null && msg instanceof TRPMessage) {
			messageId = ((TRPMessage) msg).getMessageId();
			// The conversation id is only read when saving by conversation; otherwise getLocation
			// uses the received folder itself.
			if (_bSaveByConversationId) {
				conversationId = ((TRPMessage) msg).getConversationId();
			}
		}

		try {
			if (messageId == null)
				synchronized (_format) {
					messageId = _format.format(new Date());
				}
			// Unlike the sent path, the dash follows the type here: type "Ping", id "x" gives
			// "Ping-x-"; a null type gives "x-".
			if (type == null)
				type = "";
			else
				type = type + '-';
			if (bas.isEncryptedData())
				type = "enc-" + type;

			File theFile =
				File.createTempFile(
					scanFileName(type + messageId + '-'),
					FILE_SUFFIX,
					getLocation(_recLocation, conversationId));
			writeMessageFile(bas, theFile);
			if (_log.isDebug()) {
				_log.debug("trp.ebxml.log.0041", theFile.getCanonicalPath());
			}

			// For encrypted data with a parsed message, the parsed form is also saved through the
			// SOAPMessage overload, giving a second file.
			if (bas.isEncryptedData() && msg != null && msg instanceof SOAPMessage) {
				saveReceivedMessage(msg);
			}

		} catch (Exception ee) {
			_log.error("trp.ebxml.log.0042", ee);

		}

	}

	/**
	 * Save a received message.
	 */
	public static void saveReceivedMessage(SOAPMessage msg) throws SOAPException {
		// Writes the parsed message through SOAPMessage.writeTo, not the raw bytes; getType
		// failures are thrown rather than logged.
		if (!_bSaveRecMsg) {
			return;
		}
		String messageId = null;
		String conversationId = null;
		String type = getType(msg);

		if (msg instanceof TRPMessage) {
			messageId = ((TRPMessage) msg).getMessageId();
			if (_bSaveByConversationId) {
				conversationId = ((TRPMessage) msg).getConversationId();
			}
		}
		try {
			if (messageId == null)
				synchronized (_format) {
					messageId = _format.format(new Date());
				}
			// A null type becomes empty, so the name starts with a dash, e.g. "-x-".
			if (type == null)
				type = "";
			if ((msg instanceof EBXMLMessage)
					&& ((EBXMLMessage) msg).isExternalizedEncrypted())
				type = "enc-" + type;

			File theFile =
				File.createTempFile(
					scanFileName(type + "-" + messageId + "-"),
					FILE_SUFFIX,
					getLocation(_recLocation, conversationId));
			FileOutputStream out = new FileOutputStream(theFile);
			try {
				msg.writeTo(out);
				out.flush();
			} finally {
				out.close();
			}
			if (_log.isDebug()) {
				_log.debug("trp.ebxml.log.0041", theFile.toString());
			}

		} catch (Exception ee) {
			_log.error("trp.ebxml.log.0040", messageId, ee);

		}

	}

	/**
	 * Get type of EBXML message.
	 */
	public static String getType(SOAPMessage msg) throws SOAPException {
		// TRP messages report their own type; any other message is "fault" if its body holds a
		// SOAP fault, otherwise an error is logged and null is returned.
		if (msg == null)
			return null;
		if (msg instanceof TRPMessage) {
			return ((TRPMessage) msg).getType();
		}
		if (msg.getSOAPBody().hasFault()) {
			return "fault";
		}
		_log.error(
			"trp.ebxml.log.0043",
			msg.getClass().getName());
		return null;
	}

	/**
	 * Check if we are supporting the tracking by conversation ID and get the location.
	 */
	private static File getLocation(File startLocation, String conversationId) {
		// Without saving by conversation id, every file goes in the start folder.
		if (!_bSaveByConversationId) {
			return startLocation;
		}
		// A null id uses the "failures" subfolder, while a blank id uses the start folder; e.g.
		// "order 1.2" becomes subfolder "order_1_2".
		if (conversationId == null) {
			conversationId = DEFAULT_CONVERSATION_ERRORS;
		}
		conversationId = conversationId.trim();
		if (conversationId.length() == 0) {
			return startLocation;
		}
		// If the subfolder cannot be made, the error is logged and the start folder is used.
		try {
			File location = new File(startLocation, scanFileName(conversationId));
			location.mkdirs();
			return location;
		} catch (Exception ee) {
			_log.error(
				"trp.ebxml.log.0031",
				"" + startLocation,
				scanFileName(conversationId),
				ee);

			return startLocation;
		}
	}

	/**
	 * Process the filename replacing characters that are unsafe in file names
	 * (: . / \ ' " &amp; and space) with '_'.
	 * 
	 * @param filename is the base name for the file
	 *  
	 */
	public static String scanFileName(String filename) {
		// Replaces each listed character one for one, so the length is kept: e.g. "a:b/c d.x"
		// gives "a_b_c_d_x". Characters not listed, such as '@', are kept; a null filename throws
		// NullPointerException.
		StringBuffer strBuf = new StringBuffer();
		char[] chars = filename.toCharArray();
		for (int ii = 0; ii < chars.length; ii++) {
			switch (chars[ii]) {
				case ':' :
				case '.' :
				case '/' :
				case '\\' :
				case '\'' :
				case '"' :
				case '&' :
				case ' ' :
					strBuf.append('_');
					break;
				default :
					strBuf.append(chars[ii]);
					break;
			}
		}
		return strBuf.toString();
	}

	/**
	 * A simple mapping of content type to a file suffix.
	 * 
	 * @return the file suffix related to the content type.
	 */
	public static String suffixMapping(String contentType) {
		// Subtype html or xml wins first (e.g. "application/xml" gives ".xml"); image, audio and
		// video use their subtype ("image/png" gives ".png"); text gives ".txt"; anything else, or
		// an unparseable type, gives null.
		String suffix = null;

		try {
			ContentType ct = new ContentType(contentType);

			if (ct.getSubType().equals("html"))
				suffix = ".html";
			else if (ct.getSubType().equals("xml"))
				suffix = ".xml";
			else if (
				ct.getPrimaryType().equals("image")
					|| ct.getPrimaryType().equals("audio")
					|| ct.getPrimaryType().equals("video"))
				suffix = "." + ct.getSubType();
			else if (ct.getPrimaryType().equals("audio"))
				suffix = "." + ct.getSubType();
			else if (ct.getPrimaryType().equals("text"))
				suffix = ".txt";

		} catch (Exception ee) {
		}

		return suffix;
	}

	/**
	 * Invoke the listener registered for the message in the request flow of the MSH
	 * configuration.
	 */
	public static SOAPMessage submitMessageToConsumer(EBXMLMessage msg)
			throws TRPSOAPException, TRPException {
		try {
			String listenerClassName = null;

			// The listener comes from the request flow of the MSH configuration; without a request
			// flow, no listener runs.
			MshConfigDocument mshConfig = PropertyUtils.getServerProperties().getMshConfig();
			ListenersType listeners = mshConfig.getMshConfig().getRequestFlow();			
			
			if (listeners == null) {
				_log.debug("trp.ebxml.log.1001", listenerClassName);
				return null;
			}

			_log.debug("trp.ebxml.log.1001", listenerClassName);

			// Matches on CPA id, service, action, from role, first From party id, to role and
			// first To party id.
			listenerClassName = MshConfigUtil.findListenerClassName(listeners, 
				false,
				msg.getCPAId(),
								msg.getServiceValue(),
				msg.getAction(),
				msg.getFromRole(),
				msg.getFirstFromPartyId(),
				msg.getToRole(),
				msg.getFirstToPartyId());
					
			if (listenerClassName != null) {
				// Pending changes are committed before the listener sees the message.
				if (msg.saveRequired()) {
					msg.saveChanges();
				}
				// find the listener
				Class listenerClass = null;

				// The listener must be visible to the context class loader.
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				// Loaded and initialized through the thread's context class loader; a new instance
				// is made on each call with its no-argument constructor.
				listenerClass = Class.forName(listenerClassName, true, loader);

				Object listener = listenerClass.newInstance();
				// A class that is not an OnewayListener throws ClassCastException, which none of
				// the catches below handles.
				OnewayListener owl = (OnewayListener) listener;
				owl.onMessage(msg);

			}

			// Always returns null; the listener's work has no result here.
			return null;
		} catch (MessagingRuntimeException e) {
			// Checked failures from lookup, loading and instantiation are wrapped in TRPException.
			throw new TRPException(e);
		} catch (SOAPException e) {
			throw new TRPException(e);
		} catch (ClassNotFoundException e) {
			throw new TRPException(e);
		} catch (InstantiationException e) {
			throw new TRPException(e);
		} catch (IllegalAccessException e) {
			throw new TRPException(e);
		}
	}
}
