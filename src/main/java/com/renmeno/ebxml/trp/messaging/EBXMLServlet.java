/*
 * Receives ebXML SOAP messages over HTTP POST and writes back any reply or SOAP fault as the HTTP
 * response. Each POST is buffered, parsed by the message factory, given the request headers and
 * the configured init parameters as MIME headers, and passed to the receiver. GET serves, clears
 * or logs statistics when they are enabled, and otherwise redirects or reports the service
 * unavailable. init must run first, because it sets the shared logger, the stats switches, the
 * init-parameter map, the receiver and the factory that both handlers depend on. A synchronized
 * counter numbers each POST for the logging context that is pushed before and popped after it.
 */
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
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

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
 * HTTP Servlet transport for SOAP messages, mapping SOAP to HTTP.
 */
public class EBXMLServlet extends HttpServlet {
    
    /**
     * Static and assigned in init, so it is shared by every instance; doGet and doPost use it
     * without a null check and rely on init having run.
     */
    private static Logger _log  =  null;
    /**
     * Servlet init parameter names
     */
    private final String INIT_REDIRECT = "REDIRECT";
    private final String ENABLE_STATS  = "STATS";
    private final String INIT_REMOTE_LOGGING = "REMOTE_LOGGING";

    /**
     * Incremented only inside synchronized (this) in doPost. As an int it wraps to negative after
     * Integer.MAX_VALUE requests.
     */
    private int            _count;
    private EBXMLMessageFactory        _msgFactory;
    private ReceiveMessaging      _receiver;
    private String         _redirect;
    private boolean        _enableLogStats;
    private boolean        _enableWebStats;
    /**
     * When true, doPost reads the whole request body into memory and prints it before parsing;
     * nothing shown here sets it.
     */
    private boolean        logFlag = false;

    // All servlet init parameters, set as MIME headers on every incoming message
    private Properties           adapter_ids;

    /**
     * Handles a HTTP GET request.  
     *
     * @param request  the HTTP request
     * @exception IOException      "if an IO error occurs"
     * @exception ServletException "if a servlet error occurs"
     */
    public void doGet(
        HttpServletRequest    request,
        HttpServletResponse   response)
      throws IOException, ServletException {

        // Statistics are handled only when the stats parameter is present and at least one stats
        // switch is on. Every other GET falls through to the redirect or 503 branch.
        String stats = request.getParameter("stats");
        if (stats != null && (_enableLogStats || _enableWebStats)) {
            if (_log.isTrace())
                _log.trace("trp.ebxml.log.0006", request.getMethod(),
		    request.getRequestURL() + "?stats=" + stats, request.isSecure() + "", request.getRemoteAddr());
            int refresh = 0;
            // A missing or non-numeric refresh parameter leaves refresh at 0, so no Refresh header
            // is sent; refresh=30 sends "Refresh: 30".
            try {
                refresh = Integer.parseInt(request.getParameter("refresh"));
            } catch (Exception ee) {
            }
            if (refresh != 0)
                response.setIntHeader("Refresh", refresh);

            if (stats.equals("return")) {
                // Returns a html page.
                response.setStatus(HttpServletResponse.SC_OK); // OK
                // With only log stats enabled, stats=return answers 200 with an empty body.
                if (_enableWebStats) {
                    String result = MessagingUtils.getStatsHTML();
                    response.setHeader("Content-Type", "text/html");
                    response.setContentLength(result.length());
                    ServletOutputStream sos = response.getOutputStream();
                    sos.print(result);
                    sos.flush();
                    sos.close();
                }
            }
            else if (stats.equals("clear")) { // clear the stats
                // Clearing works when either switch is on, then redirects the browser to the fixed
                // HTML stats path.
                MessagingUtils.clearStats();
                response.sendRedirect("/ebXML/msh?stats=return");
            }
            else { // stats=logstats
                // Any stats value other than return or clear is treated as a log dump. It answers
                // 204 unless a refresh interval was given.
                if (_enableLogStats) {
                    MessagingUtils.logStats();
                    if (refresh != 0) {
                        String result = "Continue log dump to disk every " + refresh + " seconds.";
                        response.setHeader("Content-Type", "text/plain");
                        response.setContentLength(result.length());
                        ServletOutputStream sos = response.getOutputStream();
				
                        sos.print(result);
                        sos.flush();
                        sos.close();
                    } else {
                        response.setStatus(HttpServletResponse.SC_NO_CONTENT);			   
                    }
                } else {						      
                    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                }
            }
            // Shouldn't be using buffer beyond this point.
            response.flushBuffer();
        } else {
            if (_log.isDebug())
                _log.debug("trp.ebxml.log.0006",  
                       request.getMethod(), request.getRequestURL(), request.isSecure() + "", request.getAuthType());
            // An absent or empty REDIRECT init parameter yields 503.
            if (_redirect != null && _redirect.length() != 0) {
                response.sendRedirect(_redirect);
            } else {
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE); // Service unavailable
            }
        }
    }
    
    /**
     * Handles a HTTP POST request.  Response is sent
     * back as a HTTP reply.
     *
     * @param  request the HTTP request
     * @param  response THE HTTP reply
     * @exception ServletException "if a servlet error occurs"
     * @exception IOException       "if an IO error occurs"
     */
    public void doPost(
        HttpServletRequest    request,
        HttpServletResponse   response)
      throws ServletException, IOException { 

    System.out.println("########### EBXMLServlet#doPost : Receive ebXML Start #########");

    String remoteIP = request.getRemoteAddr();
    // The factory is the last object init creates, so null here means init never completed.
    if (_msgFactory == null) {
      response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      return;
    }

    int count;
    // Synchronizing gives concurrent requests distinct numbers. The number is pushed onto the
    // logger context and popped in the outer finally.
    synchronized (this) {
        count = _count++;
    }
    _log.push(" rec#" + count);
    try {

    if (_log.isTrace())
        _log.trace("trp.ebxml.log.0001",  "++++Starting connection count=" + count);

    String theURL =  request.getRequestURL().toString();

    if (_log.isDebug())
        _log.debug("trp.ebxml.log.0006",  request.getMethod(), theURL, request.isSecure() + "", remoteIP);

    String soapAction = request.getHeader("SOAPAction");
    // This only logs a warning, and processing continues. The header may be "ebXML" with its
    // quotes or bare ebXML (quoted before comparing), in any case; a missing header also warns.
    if (soapAction == null || !"\"ebXML\"".equalsIgnoreCase(soapAction) &&
        !"\"ebXML\"".equalsIgnoreCase('"' + soapAction + '"'))
        _log.warn("trp.ebxml.log.0016", soapAction, "\"ebXML\"", remoteIP);

    SOAPMessage           msg = null;
    InputStream is  = null;
    ByteArrayDataSource reqBas = null;
    
    try {
      try {
        is = request.getInputStream();
        // if in debug mode
        if (logFlag) {
          System.out.println("########### EBXMLServlet#doPost : debug start #########");
          // In the debug path the whole body is read and converted to a String with the platform
          // default charset, and is is replaced by an in-memory copy of those bytes.
          InputStream isTmp = request.getInputStream();
          String isStr = new String(Utils.getStreamValue(isTmp));
          System.out.println(isStr);
          is = new ByteArrayInputStream(isStr.getBytes());
          System.out.println("########### EBXMLServlet#doPost : debug end #########");

        } // end of if debug mode

        // The data source buffers the body, with TRPConstants.MAX_INPUT_DATA_IN_MEM bounding the
        // in-memory part. It records the SSL flag, Content-Transfer-Encoding and SOAPAction for
        // later use.
        ByteArrayDataSource bas = new ByteArrayDataSource(is, request.getContentType(),
                                                        TRPConstants.MAX_INPUT_DATA_IN_MEM);
        bas.setSSLData(request.isSecure());
        bas.setEncoding(request.getHeader("Content-Transfer-Encoding"));
        bas.setSoapAction(request.getHeader("SOAPAction"));
        reqBas = bas;

        // Closed and nulled now so the finally block does not close the stream a second time.
        is.close();
        is = null;
	    
        if (_log.isDebug())
            _log.debug("trp.ebxml.log.0093",  request.getContentLength() + "", bas.getSize() + "");
        
        try {
            // A parse failure becomes a ServletException that escapes to the container. The
            // finally block still destroys reqBas.
            msg =  _msgFactory.createMessage(bas);
            MessagingUtils.saveReceivedMessage(bas, msg, false);
        } catch (SOAPException e) {
            throw new ServletException(e);
        }

        // Every HTTP header is copied into the message's MIME headers; a header with several
        // values is added once per value.
        MimeHeaders requestMimeHeaders = msg.getMimeHeaders();
        Enumeration e  = request.getHeaderNames();
        while (e.hasMoreElements()) {
            String headerName = (String) e.nextElement();
            Enumeration f = request.getHeaders(headerName);
            while (f.hasMoreElements()) {
                String headerValue = (String) f.nextElement();
                requestMimeHeaders.addHeader(headerName, headerValue);
            }
        }

        if (msg != null) {
            SOAPMessage origMsg = msg;
            // onMessage returns the reply, or null for a one-way exchange, so the original request
            // message is destroyed here. If onMessage throws, msg still holds the original, and
            // the catch blocks below destroy it.
            msg = onMessage(msg, bas, theURL);
            ((EBXMLMessage)origMsg).destroy();
        }
      
        if (msg != null && msg.saveRequired()) 
            try {
                msg.saveChanges();
            } catch (SOAPException e1) {
              throw new ServletException(e1);
            }

        // No response always implies oneway

        if (msg != null) {
            // 200 when there is a reply to send, 204 when there is none.
            response.setStatus(HttpServletResponse.SC_OK); // OK
        } else {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }

        // Delete the ByteArrayDataSource to trigger cleanup of file storage, if any
        reqBas = null;
        // reqBas was nulled just above so the finally block does not destroy this data source
        // twice.
        bas.destroy();

      }
      catch (InternalEbxmlException ee) {
        // Exception that needs to be sent to client is found.
        // Here, a http 406 response is sent.
        //
        if (msg != null) {
            ((EBXMLMessage) msg).destroy();  msg = null;
        }

        // InternalEbxmlException comes from onMessage wrapping a TRPException. It is reported as
        // 406, and msg is null, so no body is written.
        response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE); // Not Acceptable
      }
      catch (TRPSOAPException ee) {
        try {
            // The TRPSOAPException becomes a SOAP fault whose actor is the request URL. It
            // replaces msg, so the response-writing block below sends it with status 500.
            SOAPMessage faultMsg = SOAPFaultUtil.createSOAPFaultMessage(ee);
            faultMsg.getSOAPBody().getFault().setFaultActor(theURL);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); // Internal server error
            if (msg != null) {
                ((EBXMLMessage) msg).destroy();  msg = null;
            }
            msg = faultMsg;
        } catch (Throwable tt) {
	      // Never throw any more Exception back to client at this point.
	      if (msg != null) {
                ((EBXMLMessage)msg).destroy();  msg = null;
	      }

	      // If the fault itself cannot be built, a plain 500 is sent, msg is left null, and no
	      // exception reaches the client.
	      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	      _log.error("trp.ebxml.log.0015", tt);
        }
      }
    } finally {
      try {
        // reqBas is still set only when an exception was thrown after the data source was created
        // and before its normal destroy.
        if (reqBas != null) {
          reqBas.destroy();
        }
      } catch (Exception ee) {
      }
      try {
        if (is != null) {
		is.close();
        }
      } catch (Exception ee) {
      } 
    }


    // Write response to original request, if any.

    if (msg == null) { // No response message
      // With no reply, a zero-length body is declared and the response is committed.
      try {
        response.setContentLength(0);    
        response.flushBuffer();
      } 
      catch (Throwable ee) {
        if (_log.isDebug())
        	_log.debug("trp.ebxml.log.0001", "response.flushBuffer: failed to send response message.");
	    
		_log.error("trp.ebxml.log.0027", ee);
      }
    } 
    else { // Worth sending a response.
        OutputStream os = null;
        ByteArrayDataSource bas = null;
        try {
            // Convert the SOAPMessage to a ByteArrayDataSource so we have a content type and size
            bas = MshUtils.convertMsgToByteArrayDataSource(msg);

            // Set headers
            response.setHeader("Content-Type", bas.getContentType());
            // The encoding and SOAPAction headers are copied only when the converted reply carries
            // them.
            if (bas.getEncoding() != null) 
                response.setHeader("Content-Transfer-Encoding", bas.getEncoding());

            if (bas.getSoapAction() != null)
                response.setHeader("SOAPAction", bas.getSoapAction());

            // The length comes from the buffered reply, so it matches exactly what writeTo emits
            // below.
            response.setContentLength(bas.getSize());

            // Save the sent message before the body is written to the response stream.
            response.flushBuffer(); 

            // EBXMLMessage replies are saved with their message id, conversation id and type, plus
            // a decrypted copy when externalized encrypted. Other SOAP messages, such as faults
            // built above, are saved as "fault" only when the body holds a fault.
            if (msg instanceof EBXMLMessage) {

               EBXMLMessage ebMsg = (EBXMLMessage) msg;

               MessagingUtils.saveSentMessage(bas, ebMsg.getMessageId(),
		                                     ebMsg.getConversationId(), ebMsg.getType(), true, true);

               if (ebMsg.isExternalizedEncrypted())
                  MessagingUtils.saveSentDecryptedMessage(ebMsg, true);

               if (_log.isTrace())
                   _log.trace("trp.ebxml.log.0001", "Returned ebXML message(size=" + bas.getSize() + "). uid=" + ebMsg.getUniqueId());     
	      }
	      else if (msg.getSOAPBody().hasFault()) {
               SOAPMessage faultMsg = msg;

               MessagingUtils.saveSentMessage(bas, "", null, "fault", true, true);
			    
               if (_log.isTrace())
                   _log.trace("trp.ebxml.log.0001",  "Returned SOAPFault message(size=" + bas.getSize() + "). refer uid=" );
	      }
	    
	      // Write content to response
	      os = response.getOutputStream();

		  // The headers were committed by flushBuffer above, so only the body is written from here
		  // on.
		  bas.writeTo(os);
               os.flush();

            // Delete the ByteArrayDataSource to trigger cleanup of file storage, if any
            bas.destroy();
            // Nulled so the catch block below does not destroy the data source again.
            bas = null;

               if (msg instanceof EBXMLMessage) {
                   ((EBXMLMessage)msg).destroy();
               }
			    
        } catch (Throwable ee) {
            // On any failure both the reply buffer and the message are released, errors during
            // that release are suppressed, and then the original failure is logged.
            try {
                if (bas != null)
                    bas.destroy();
                if (msg instanceof EBXMLMessage)
                    ((EBXMLMessage)msg).destroy();
            } catch (Throwable tt) {
            }
	      _log.error("trp.ebxml.log.0027", ee);
        } finally {
	      try {
                os.close();
	      } catch (Exception ee) {
                _log.error("trp.ebxml.log.0027", ee);
	      }
        }
    }

    System.out.println("########### EBXMLServlet#doPost : Receive ebXML End #########");
    if (_log.isTrace())
        _log.trace("trp.ebxml.log.0001",  "++++Done with connection count=" + count);

    } finally {
        // Matches the push at the start on every path, including a ServletException thrown from
        // parsing.
        _log.pop();
    }
  }
		
  /**
   * Sets each collected init parameter as a MIME header and returns whatever the receiver
   * produces; doPost treats null as no reply. A TRPException becomes InternalEbxmlException, which
   * doPost answers with 406. A TRPSOAPException passes through unchanged, and any other Throwable
   * is wrapped as a server TRPSOAPException, so both become SOAP faults in doPost.
   */
  public SOAPMessage onMessage(SOAPMessage msg, ByteArrayDataSource bas, String theURL)
     throws TRPSOAPException, InternalEbxmlException
  {

    try {

    // Add the configured init parameters as MIME headers
    MimeHeaders mimeHeaders = msg.getMimeHeaders();
    if ( adapter_ids != null ) {
      Set entries = adapter_ids.entrySet();
      Iterator iter = entries.iterator();
      while(iter.hasNext()) {
        Map.Entry entry = (Map.Entry)iter.next();
        String key   = (String)entry.getKey();
        String value = (String)entry.getValue();
        // setHeader replaces existing values, so an init parameter named like an HTTP header
        // overrides the value copied from the request. REDIRECT, STATS and REMOTE_LOGGING are
        // themselves init parameters and are also added.
        mimeHeaders.setHeader(key, value);
      }
    }

    // The receiver does not have convenient access to the ServletContext, so no request is passed
    msg = _receiver.processMessage(msg, bas, null); 

      return msg;
    }
    catch (TRPException ee) {
        _log.error("trp.ebxml.log.0007", ee.getMessage());

        if (_log.isInfo())
	       _log.info("trp.ebxml.log.0000", null, ee);
	  
      throw new InternalEbxmlException(ee);
    } 
    catch (TRPSOAPException ee) {
        if (_log.isInfo())
            _log.info("trp.ebxml.log.0008", ee.toString());

        if (_log.isInfo())
	       _log.info("trp.ebxml.log.0000", null, ee);

    throw ee;
    }
    catch(Throwable ee) {
	    
	    _log.error("trp.ebxml.log.0009", ee);
	    
      // The fault code is FAULT_CODE_SERVER followed by ".Exception:", with the cause attached.
      throw new TRPSOAPException(TRPConstants.FAULT_CODE_SERVER + ".Exception:", "", ee);
    }
  }

    /**
     * Initialize global variables
     */
    public void init() throws ServletException{

	// Any failure in this block is logged as fatal and rethrown as ServletException, so the
	// servlet does not enter service.
	try {
       ServletConfig  config = getServletConfig();
	ServletContext ctx = config.getServletContext();


	_log = Logger.getTrpLogger(EBXMLServlet.class);
      // These server properties are also initialized by EBXMLServletContextListener at application
      // start, and again here.
      PropertyUtils.initServerProperties(ctx);

      _redirect = getInitParameter(config, ctx, INIT_REDIRECT);

     // Collect all init parameters to be added as MIME headers of incoming messages
     Enumeration keyEnum = config.getInitParameterNames();
     _log.debug("trp.ebxml.log.0001", "keyEnum=" + keyEnum);
     _log.debug("trp.ebxml.log.0001", "keyEnum.hasMoreElements=" + keyEnum.hasMoreElements());
     // Every servlet-level init parameter name is collected. Each value is looked up through
     // getInitParameter, so a servlet-level value wins over a context-level one of the same name.
     if ( keyEnum != null ) {
         adapter_ids = new Properties();
         while(keyEnum.hasMoreElements()) {
             String key   = (String)keyEnum.nextElement();
             String value = getInitParameter(config, ctx, key);
             _log.debug("trp.ebxml.log.0001", "web.xml init-param key/value="+key+"/"+value);
             adapter_ids.put( key, value );
         }
     }

       //
       // Added for turn on Remote Logging
       String debug = getInitParameter(config, ctx, INIT_REMOTE_LOGGING);
       // Only the exact string "true" enables remote logging.
       if (debug != null && debug.equals("true")) {
           LogUtils.setupRemoteLogging();
           if (_log.isInfo())
             _log.info("trp.ebxml.log.0004");
      }

      String enableStats = getInitParameter(config, ctx, ENABLE_STATS);

      if (enableStats != null) {
          if (_log.isDebug())
              _log.debug("trp.ebxml.log.0001", "STATS: set to " + enableStats);
          
            // "all" turns on both switches, "web" only the HTML page, and "log" only the log dump;
            // any other value leaves both off.
            if (enableStats.equals("all")) {
              _enableLogStats = true;
              _enableWebStats = true;
            }
            else if (enableStats.equals("web"))
              _enableWebStats = true;
            else if (enableStats.equals("log"))
              _enableLogStats = true;
      }

      // The reliable-messaging handler is also initialized by the context listener.
      RmHandlerImpl.initRmHandler();

      _receiver = new ReceiveMessaging();
      // Created after the receiver, so a non-null factory in doPost means the receiver exists as
      // well.
      _msgFactory = new EBXMLMessageFactory();
      
      // Statistics start from zero each time the servlet initializes.
      MessagingUtils.clearStats();

      if (_log.isInfo())
          _log.info("trp.ebxml.log.0005");
	}
	catch (Throwable ee) {
		_log.fatal("trp.ebxml.log.0044", ee);

		throw new ServletException(ee);

	}
    }


    /**
     * Get the specified initialization parameter, called by init().
     * Favors <Servlet>-level init parameters over <WebApp>-level ones.
     *
     * @param key Name of the init parameter you want to retrieve
     *
     * @return value of the init parameter specified by key
     */
    private String getInitParameter(ServletConfig config, ServletContext ctx, String key)
    {

	// The servlet-level value is returned when present; otherwise the context-level value, or null
	// when neither is set.
	String value = config.getInitParameter(key);

	if (value == null) {
	    value = ctx.getInitParameter(key);
	}

	return value;
    }

    /**
     * Clean up the receiver
     */
    public void destroy() {
      // Only the receiver is released and nulled here; the factory and the other fields keep their
      // values.
      if (_receiver != null){
          _receiver.destroy();
          _receiver = null;
      }
      super.destroy();
    }
}
