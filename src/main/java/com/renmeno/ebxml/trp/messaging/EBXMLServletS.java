package com.renmeno.ebxml.trp.messaging;

import com.renmeno.ebxml.logging.LogUtils;
import com.renmeno.ebxml.logging.Logger;
import com.renmeno.ebxml.trp.TRPConstants;
import com.renmeno.ebxml.trp.msh.MshUtils;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.rm.RmHandlerImpl;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.SOAPFaultUtil;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;
import com.renmeno.ebxml.trp.utils.Utils;
import com.renmeno.ebxml.utils.PropertyUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * 
 * EBXMLServletS class handles servlet class for ebXML message.
 * <p>
 * - GET: alive test, or message statistics when enabled.
 * <p>
 * - POST: parses the incoming document as an ebXML message, hands it to
 * ReceiveMessaging for processing and returns the response message (or a
 * SOAP fault) to the caller.
 * <p>
 */
public class EBXMLServletS extends HttpServlet {

	/**
	 * Logger
	 */
	private static Logger _log = null;

	/**
	 * Servlet config parameter name for the redirect location. Set <param
	 * name="REDIRECT" value="..."> in web.xml or in the servlet context.
	 */
	private static final String INIT_REDIRECT = "REDIRECT";

	/**
	 * Servlet config parameter name that enables the message stats
	 * ("all", "web" or "log").
	 * 
	 * Set <param name="STATS" value="log"> in web.xml or in the servlet
	 * context.
	 */
	private static final String ENABLE_STATS = "STATS";

	/**
	 * Servlet initialization parameter for (optional) remote logging. If $
	 * {REMOTE_LOGGING} is "true", set up the server to receive remote log
	 * messages.
	 */
	private static final String INIT_REMOTE_LOGGING = "REMOTE_LOGGING";

	/**
	 * Count the number of messages that we receive
	 */

	private int _count;

	/**
	 * Manufacture ebXML messages.
	 */
	private EBXMLMessageFactory _msgFactory;

	/**
	 * Processes the received messages
	 */
	private ReceiveMessaging _receiver;

	/**
	 * Redirect location read from the REDIRECT parameter
	 */
	private String _redirect;

	/**
	 * Both flags are set only in init() from the STATS parameter. While both are false, doGet
	 * ignores any stats request and answers as an alive test.
	 */
	private boolean _enableLogStats;
	private boolean _enableWebStats;

	/**
	 * Dumps the raw incoming request to stdout when set
	 */
	private boolean logFlag = false;

	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * 
	 * @param req
	 *            HttpServletRequest
	 * @param res
	 *            HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		String statsRequest = req.getParameter("stats");
		// First format is run if stats are enabled
		if ((statsRequest != null) && (_enableLogStats || _enableWebStats)) {
			if (_log.isTrace()) {
				_log.trace("trp.ebxml.log.0006", req.getMethod(), req.getRequestURL() + "?stats=" + statsRequest,
						req.isSecure() + "", req.getRemoteAddr());
			}

			// A refresh value that is missing or not a number makes parseInt throw; the exception
			// is swallowed and refresh stays 0, which means no Refresh header is sent.
			int refresh = 0;
			try {
				refresh = Integer.parseInt(req.getParameter("refresh"));
			} catch (Exception ee) {
			} // User could have mistyped
			if (refresh != 0) {
				res.setIntHeader("Refresh", refresh);
			}

			if (statsRequest.equals("return")) { // Return HTML
				res.setStatus(HttpServletResponse.SC_OK);
				// With web stats disabled, stats=return still answers 200, but with an empty body.
				if (_enableWebStats) {
					// Get stats output string
					String result = MessagingUtils.getStatsHTML();
					// Set up an HTML response for the caller
					res.setHeader("Content-Type", "text/html; charset=UTF-8");
					byte[] body = (result + "\r\n").getBytes("UTF-8");
					res.setContentLength(body.length);
					ServletOutputStream sos = res.getOutputStream();
					sos.write(body);
					sos.flush();
					sos.close();
				}
				// //////////////////////////////////////////////
			} else if (statsRequest.equals("clear")) { // Clear stats and return
				MessagingUtils.clearStats();
				// The redirect target is a fixed path. It does not depend on the request URL or on
				// _redirect.
				res.sendRedirect("/ebXML/msh?stats=return"); // return stats
				// after clear.
			} else if (_enableLogStats) { // Proces is stats=log
				MessagingUtils.logStats(); // print stats to logs.
				if (refresh != 0) { // Write to log, what we were doing
					String result = "Continue log dump to disk every " + refresh + " seconds.";
					res.setHeader("Content-Type", "text/plain"); // Say text
					res.setContentLength(result.length());
					ServletOutputStream sos = res.getOutputStream();
					sos.println(result);
					sos.flush();
					sos.close();
				} else {
					// Send a 204 back.
					res.setStatus(HttpServletResponse.SC_NO_CONTENT);
				}
			} else {
				// Send a 204 back.
				res.setStatus(HttpServletResponse.SC_NO_CONTENT);
			}

			res.flushBuffer();
		} else { // normal alive test processing
			if (_log.isDebug()) {
				_log.debug("trp.ebxml.log.0006", req.getMethod(), req.getRequestURL(), req.isSecure() + "",
						req.getAuthType());
			}

			res.setStatus(HttpServletResponse.SC_OK);
			res.flushBuffer();
		}
	}

	// //////////////////////////////////////////////////////////////////////////////

	/**
	 * 
	 * @param req
	 *            HttpServletRequest
	 * @param res
	 *            HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		System.out.println("########### EBXMLServlet#doPost : Receive ebXML Start #########");
		String remoteIP = req.getRemoteAddr();
		// _msgFactory is assigned near the end of init(), so a null here means startup did not
		// complete. The request is refused with 503.
		if (_msgFactory == null) { // Not instantiated?
			res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE); // 503
			return;
		}

		int count;
		synchronized (this) {
			count = _count++; // increment messages received count.
		}

		// Every path that returns normally from here must reach the matching _log.pop() at the end
		// of doPost.
		_log.push(" rec#" + count);
		if (_log.isTrace()) {
			_log.trace("trp.ebxml.log.0001", "++++Starting connection count=" + count);
		}

		String theURL = req.getRequestURL().toString();
		if (_log.isDebug()) {
			_log.debug("trp.ebxml.log.0006", req.getMethod(), theURL, req.isSecure() + "", remoteIP);
		}

		// A SOAPAction mismatch is only logged and the message is still processed. The check
		// accepts "ebXML" with or without quotes, in any case.
		String soapAction = req.getHeader("SOAPAction");
		// "ebXML" is case insensitive
		if ((soapAction == null)
				|| (!("\"ebXML\"".equalsIgnoreCase(soapAction)) && !(("\""
						+ soapAction + '"').equalsIgnoreCase("\"ebXML\"")))) {
			_log.warn("trp.ebxml.log.0016", soapAction, "\"ebXML\"", remoteIP);
		}

		/***********************************************************************
		 * Instantiate the data source
		 ***********************************************************************/
		SOAPMessage msg = null;

		InputStream is = null;
		ByteArrayDataSource reqBas = null;
		try {
			is = req.getInputStream();

			// ///////////////////////////////////
			// Get debug out putstream
			// ///////////////////////////////////
			if (logFlag) {
				// This debug path buffers the entire body in memory and rebuilds the stream from
				// it, so it must run before the data source consumes the stream.
				System.out.println("########### EBXMLServlet#doPost : debug start #########");
				is = req.getInputStream();
				String isStr = new String(Utils.getStreamValue(is));
				System.out.println(isStr);
				is = new ByteArrayInputStream(isStr.getBytes());
				System.out.println("########### EBXMLServlet#doPost : debug end #########");
			}

			// Instantiate from input stream
			ByteArrayDataSource bas = new ByteArrayDataSource(is, req.getContentType(),
					TRPConstants.MAX_INPUT_DATA_IN_MEM);
			reqBas = bas;
			bas.setSSLData(req.isSecure());
			bas.setEncoding(req.getHeader("Content-Transfer-Encoding"));
			bas.setSoapAction(req.getHeader("SOAPAction"));
			// The data source now holds the body. Setting is to null keeps the finally block from
			// closing the stream a second time.
			is.close();
			is = null; // Release this now that ByteArrayDataSource has it

			if (_log.isDebug()) {
				_log.debug("trp.ebxml.log.0093", req.getContentLength() + "", bas.getSize() + "");
			}

			/*******************************************************************
			 * Get message from factory
			 ***********************************************************************/
			try {
				msg = _msgFactory.createMessage(bas); // prepare msg from bas,
				// contentTye and secure
				// flag.
				MessagingUtils.saveReceivedMessage(bas, msg, false);
			} catch (SOAPException se) {
				// A ServletException escapes doPost, because none of the catch clauses below
				// handles it.
				_log.pop();
				throw new ServletException(se);
			}

			// Transfer the headers from the incoming request into the
			// SOAP message
			MimeHeaders requestMimeHeaders = msg.getMimeHeaders();
			// Each value of a multi-valued header is added separately, so all values reach the
			// SOAP message.
			Enumeration e = req.getHeaderNames(); // Iterate through the string
			// headers
			while (e.hasMoreElements()) {
				String headerName = (String) e.nextElement();
				Enumeration f = req.getHeaders(headerName);
				while (f.hasMoreElements()) // Some headers may have multiple
				// string values
				{
					String headerValue = (String) f.nextElement();
					requestMimeHeaders.addHeader(headerName, headerValue);
				} // while f=HeaderNames
			} // while e=HeaderNames

			/*******************************************************************
			 * PROCESS THE MESSAGE: call onMessage. This returns the response
			 * message, or null when there is none
			 ***********************************************************************/
			System.out.println("EBXMLServlet.doPost msg00");
			if (msg != null) {
				// When onMessage throws, msg still refers to this request message. The catch
				// blocks below therefore destroy it, since line 295 is never reached.
				SOAPMessage origMsg = msg;
				msg = onMessage(msg, bas, theURL); // Returned response
				// message could be the
				// same.
				// ///////////////////////////
				// Message process complete
				// Clear Data
				// ///////////////////////////
				if (origMsg != msg) {
					((EBXMLMessage) origMsg).destroy(); // Destroy the old message
				}
			} // if msg !=null

			// Pending changes must be saved before the message is serialized for the response.
			if (msg != null && msg.saveRequired()) {
				System.out.println("EBXMLServlet.doPost msg01");
				try {
					msg.saveChanges();
				} catch (SOAPException se) {
					_log.pop();
					throw new ServletException(se);
				}
			}

			// The response is 200 when onMessage returned a message and 204 when it returned null.
			if (msg != null) {
				res.setStatus(HttpServletResponse.SC_OK);
			} else {
				res.setStatus(HttpServletResponse.SC_NO_CONTENT);
			}
			bas.destroy();
			reqBas = null;
		} // try
		catch (InternalEbxmlException ie) {
			if (msg != null) {
				((EBXMLMessage) msg).destroy();
				msg = null;
			}
			res.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
			// MUST NEVER send any SOAP errors.
		} // catch InternalEbxmlException ie
		catch (TRPSOAPException se) {
			// The fault replaces msg and is sent below through the normal response path with
			// status 500. Its actor is the request URL.
			try {
				SOAPMessage faultMsg = SOAPFaultUtil.createSOAPFaultMessage(se);
				faultMsg.getSOAPBody().getFault().setFaultActor(theURL);
				res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); // 500

				/*
				 * Need to clean up msg, or we're going to leak something..
				 */
				if (msg != null) {
					((EBXMLMessage) msg).destroy();
					msg = null;
				}
				msg = faultMsg;
			} // try
			catch (Throwable t) {
				if (msg != null) {
					((EBXMLMessage) msg).destroy();
					msg = null;
				}

				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); // 500
				_log.error("trp.ebxml.log.0015", t);
			} // catch throwable

		} // catch soapexception
		finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
			if (reqBas != null) {
				reqBas.destroy();
			}
		}

		/***********************************************************************
		 * Send the response if appropriate (i.e. HTTP 200)
		 ***********************************************************************/
		if (msg == null) { // No return message
			System.out.println("EBXMLServlet.doPost msg02");
			try {
				res.setContentLength(0);
				res.flushBuffer();
			} catch (Throwable t) {
				if (_log.isDebug()) {
					_log.debug("trp.ebxml.log.0001", "response.flushBuffer: failed to send response message.");
				}
				_log.error("trp.ebxml.log.0027", t);
			} // try-catch
		} else { // A response msg exists

			OutputStream os = null;
			System.out.println("EBXMLServlet.doPost msg02-1");
			try {
				// Move soapMessage to byteArrayOutputStream. ////////////////////
				ByteArrayDataSource bas = MshUtils.convertMsgToByteArrayDataSource(msg);
				/***************************************************************
				 * Add the HTTP header values for the data source
				 ***************************************************************/
				res.setHeader("Content-Type", bas.getContentType());
				if (bas.getEncoding() != null) {
					res.setHeader("Content-Transfer-Encoding", bas.getEncoding());
				}

				if (bas.getSoapAction() != null) {
					res.setHeader("SOAPAction", bas.getSoapAction());
				}

				res.setContentLength(bas.getSize());

				// This commits the headers, including Content-Length, before the body is written.
				// Changing the headers after this point has no effect.
				res.flushBuffer();

				// The sent message is recorded before its body is copied to the client.
				if (msg instanceof EBXMLMessage) {
					EBXMLMessage ebMsg = (EBXMLMessage) msg;
					MessagingUtils.saveSentMessage(bas, ebMsg.getMessageId(), ebMsg.getConversationId(), ebMsg.getType(),
							true, true);

					if (ebMsg.isExternalizedEncrypted()) { // Decrypt and save
						// ebxml service
						// doc.
						MessagingUtils.saveSentDecryptedMessage(ebMsg, true);
					}

					if (_log.isTrace()) {
						_log.trace("trp.ebxml.log.0001", "Returned ebXML message(size=" + bas.getSize()
								+ "). uid=" + ebMsg.getUniqueId());
					}
				} else if (msg.getSOAPBody().hasFault()) { // Sent a SOAP fault
					SOAPMessage faultMsg = msg;
					// A SOAP fault is not an EBXMLMessage, so it is recorded with an empty message
					// id and the type "fault".
					MessagingUtils.saveSentMessage(bas, "", null, "fault", true, true);
					if (_log.isTrace()) {
						_log.trace("trp.ebxml.log.0001", "Returned SOAPFault message(size=" + bas.getSize()
								+ "). refer uid=");
					}
				}

				// /////////////////////////////////////////////
				// Copy the response message to the OutputStream
				// /////////////////////////////////////////////
				os = res.getOutputStream();
				bas.writeTo(os);
				os.flush();

				bas.destroy();
				/***************************************************************
				 * Finish making the HTTP response body
				 ***************************************************************/
				if (msg instanceof EBXMLMessage) {
					((EBXMLMessage) msg).destroy(); // Destroy the old message
				}
			} catch (Throwable t) {
				_log.error("trp.ebxml.log.0027", t);

			} finally {
				try {
					if (os != null) {
						os.close();
					}
				} catch (Exception e) {
					_log.error("trp.ebxml.log.0027", e);
				}
			}

		} // if msg == null...else...

		/***********************************************************************
		 * Finish the responses
		 ***********************************************************************/
		System.out.println("########### EBXMLServlet#doPost : Receive ebXML End #########");

		if (_log.isTrace()) {
			_log.trace("trp.ebxml.log.0001", "++++Done with connection count=" + count);
		}
		_log.pop();
	} // doPost

	/*************************************************************************
	 * Instantiate the TRP object to process the request. Return the answer
	 * response.
	 *************************************************************************/
	public SOAPMessage onMessage(SOAPMessage msg, ByteArrayDataSource bas, String theURL) throws TRPSOAPException,
			InternalEbxmlException {
		try {
			// Exception mapping: a TRPException becomes an InternalEbxmlException (406, no SOAP
			// fault), a TRPSOAPException passes through, and anything else becomes a server
			// TRPSOAPException so the caller returns a SOAP fault.
			return _receiver.processMessage(msg, bas, null);
		} // try
		catch (TRPException te) { // Signals a failure.
			_log.error("trp.ebxml.log.0007", te.getMessage());
			if (_log.isInfo()) {
				_log.info("trp.ebxml.log.0000", null, te);
			}
			throw new InternalEbxmlException(te);
		} // catch TRPException
		catch (TRPSOAPException se) {
			if (_log.isInfo()) {
				_log.info("trp.ebxml.log.0008", se.toString());
			}
			if (_log.isInfo()) {
				_log.info("trp.ebxml.log.0000", null, se);
			}
			throw se; // Rethrow the SOAP exception
		} // catch SOAPException
		catch (Throwable t) {
			_log.error("trp.ebxml.log.0009", t);
			throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:", "", t);
		}

	} // end onMessage

	/**
	 * 
	 * setup servlet.
	 * <p>
	 * read the init parameters and initialize the rm handler, receiver and
	 * message factory.
	 * @throws ServletException
	 */
	public void init() throws ServletException {
		String debug;

		try {
			// Order matters here. Server properties load before the logger is obtained, the RM
			// handler is initialized before the receiver is created, and _msgFactory is set last
			// because doPost treats it as the ready flag.
			ServletConfig config = getServletConfig();
			ServletContext ctx = config.getServletContext();
			PropertyUtils.initServerProperties(ctx);
			// The Class object is resolved once and cached in servletClass. A
			// ClassNotFoundException is rethrown as NoClassDefFoundError.
			_log = Logger.getTrpLogger(servletClass == null ? (servletClass = classForName("com.renmeno.ebxml.trp.messaging.EBXMLServletS"))
					: servletClass);

			_redirect = getInitParameter(config, ctx, INIT_REDIRECT);

			// Initialize the remote logger
			debug = getInitParameter(config, ctx, INIT_REMOTE_LOGGING);
			// Remote logging is enabled only by the exact, case-sensitive value "true".
			if ((debug != null) && debug.equals("true")) {
				LogUtils.setupRemoteLogging();
				if (_log.isInfo()) {
					_log.info("trp.ebxml.log.0004");
				}
			}

			// Enable stats (see also method doGet(...))

			String enableStats = getInitParameter(config, ctx, ENABLE_STATS);
			// Values are matched case-sensitively. Any value other than "all", "web" or "log"
			// leaves both stats flags off.
			if (enableStats != null) {
				if (_log.isDebug()) {
					_log.debug("trp.ebxml.log.0001", "STATS: set to " + enableStats);
				}

				if (enableStats.equals("all")) {
					_enableLogStats = true;
					_enableWebStats = true;
				} else if (enableStats.equals("web")) {
					_enableWebStats = true;

				} // Set up to do web version
				else if (enableStats.equals("log")) {
					_enableLogStats = true;

				} // Set up for the log version
			}

			RmHandlerImpl.initRmHandler();
			/*******************************************************************
			 * Start the receiever
			 *******************************************************************/
			_receiver = new ReceiveMessaging();

			/*******************************************************************
			 * Start message factory
			 *******************************************************************/
			_msgFactory = new EBXMLMessageFactory();

			// Stats start empty each time the servlet initializes.
			MessagingUtils.clearStats();

			if (_log.isInfo()) {
				_log.info("trp.ebxml.log.0005");
			}
		} // try
		catch (Throwable e) {
			// Any startup failure is rethrown as a ServletException, so the container does not put
			// the servlet into service.
			if (_log != null) {
				_log.fatal("trp.ebxml.log.0044", e);
			}
			throw new ServletException(e);
		}

	} // init

	/*
	 * Retrieve servlet parameters with checking priority between ServeltConfig
	 * and ServeltContext.
	 */
	private String getInitParameter(ServletConfig config, ServletContext ctx, String key) {
		// A servlet init parameter overrides a context parameter with the same name.
		String value = config.getInitParameter(key);
		if (value == null) {
			value = ctx.getInitParameter(key);
		}
		return value;
	}

	/**
	 * 
	 * shutdown servlet instance.
	 * <p>
	 * finally call super.destroy.
	 */
	public void destroy() {
		/*******************************************************
		 * Shut down the Receiver
		 *******************************************************/
		if (_receiver != null) {
			// Only the receiver is released. _msgFactory stays set.
			_receiver.destroy();
			_receiver = null;
		}

		super.destroy();
	} // destroy

	static Class servletClass;

	/**
	 * logging class init
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException notFound) {
			throw new NoClassDefFoundError(notFound.getMessage());
		}
	}

}
