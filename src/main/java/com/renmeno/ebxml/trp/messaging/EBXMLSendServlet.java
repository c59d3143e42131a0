/*
 * Handles a form request that sends one ebXML message. It reads CPA, party, service and action
 * parameters and echoes them into an HTML page. It then loads each named payload file from the
 * working directory, optionally signs it, and sends the message through an ebXML provider
 * connection. When a synchronous reply comes back, its first attachment is parsed as XML and shown
 * indented in a textarea. Output is flushed early, so later failures appear as a trailing message
 * in a page that has already started.
 */
package com.renmeno.ebxml.trp.messaging;

import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.Utils;

import eb.interop.util.SignatureUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.messaging.ProviderConnectionFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

public class EBXMLSendServlet extends HttpServlet {

    /**
     * GET is served exactly like POST, so the parameters may also come from a query string.
     */
    public void doGet(
        HttpServletRequest request,
        HttpServletResponse response)
        throws ServletException, IOException {
		
		doPost(request, response);
	 }

	 public void doPost(
		HttpServletRequest request,
		HttpServletResponse response)
		throws ServletException, IOException {
		 
		boolean certFlag = false;
		
		System.out.println("###########  EBXMLSendServlet#doPost : Send ebXML Start  ###########");

		String cpaId = request.getParameter("cpaId");
		String fromPartyId = request.getParameter("fromPartyId");
		String toPartyId = request.getParameter("toPartyId");
		String serviceName = request.getParameter("serviceName");
		String actionName = request.getParameter("actionName");
		String[] payloadFiles = request.getParameterValues("payloadFile");
		String serverPayloadFile = request.getParameter("serverPayloadFile");
		String isSignStr = request.getParameter("isSigned");
		
		// isSigned stays 0 when the parameter is absent; a non-numeric value makes parseInt throw
		// before any output is written.
		int isSigned=0;
		if (isSignStr != null) isSigned = Integer.parseInt(isSignStr);
		
		// The content type is set before getWriter so that the writer uses this charset.
		response.setContentType("text/html;charset=euc-kr");

		PrintWriter resWriter = response.getWriter();
		resWriter.println("<html>");
		// Echoed values are escaped so they show as text instead of being read as markup.
		resWriter.println("cpaId = " + escapeHtml(cpaId) + "<br>");
		resWriter.println("fromPartyId = " + escapeHtml(fromPartyId) + "<br>");
		resWriter.println("toPartyId = " + escapeHtml(toPartyId) + "<br>");
		resWriter.println("serviceName = " + escapeHtml(serviceName) + "<br>");
		resWriter.println("actionName = " + escapeHtml(actionName) + "<br>");
		if(payloadFiles!=null){
			resWriter.println("payloadFiles.length = " + payloadFiles.length + "<br>");
			for(int i=0; i<payloadFiles.length; i++){
				resWriter.println("payloadFile = " + escapeHtml(payloadFiles[i]) + "<br>");
			}	
		}
		resWriter.println("serverPayloadFile = " + escapeHtml(serverPayloadFile) + "<br>");
		// Flushing sends the echoed parameters to the client before payload loading and sending
		// begin.
		resWriter.flush();

		Vector payloads = new Vector();
			
		try {
			if(payloadFiles!=null){
					
				for(int i=0; i<payloadFiles.length; i++){
					PayloadContainer pCont = new PayloadContainer();
					pCont.setContentID("payload-" + i);
											
					// An empty file field falls back to serverPayloadFile. If that is also empty
					// the loop stops and later fields are ignored; for example, fields a.xml,
					// empty, b.xml with no serverPayloadFile send only a.xml.
					if(payloadFiles[i] == null || "".equals(payloadFiles[i])){
						payloadFiles[i] = serverPayloadFile;
						if(payloadFiles[i] == null || "".equals(payloadFiles[i])){
							break;
						}
					}
					// A missing file throws IOException, which is not caught here, so the page is
					// left without its closing tag.
					byte[] dataBytes = Utils.getStreamValue(new FileInputStream(Utils.fileInWorkingDir(payloadFiles[i])));
					// A signing failure ends the request with an error page before anything is
					// sent.
					if(isSigned==1){
						try {
							dataBytes = SignatureUtil.sign(dataBytes,"/ETrade/DataArea/LCAdvice","/ETrade/DataArea");
						} catch (TRPException e) {
							e.printStackTrace();
							resWriter.println("<br> Error occurred : </br>");
							resWriter.println("</html>");
							return;
						}
					}
					pCont.setPayload( new ByteArrayDataSource(dataBytes, null) );
					pCont.setContentType("application/octet-stream");
					payloads.add(pCont);
				}
			}
			
			// The casts below require the configured factory to yield an
			// EBXMLProviderConnectionImpl and an EBXMLMessageFactory; anything else throws
			// ClassCastException.
			ProviderConnectionFactory pcf = ProviderConnectionFactory.newInstance();
			EBXMLProviderConnectionImpl pc =
				(EBXMLProviderConnectionImpl) pcf.createConnection();
			MessageFactory mf = pc.createMessageFactory("ebxml");

			SOAPMessage reqsoapmsg =
				((EBXMLMessageFactory) mf).createMessage(
					cpaId,
					fromPartyId,
					toPartyId,
					serviceName,
					actionName,
					null,
					payloads);

			EBXMLMessage reqmsg = (EBXMLMessage) reqsoapmsg;
			
			// No async context is passed. A non-null result is the synchronous reply; null means
			// no reply arrived on this call.
			SOAPMessage resmsg = pc.sendMessage(reqmsg);
			if(resmsg != null){		//Sync Reply
				// Only the first attachment of the reply is displayed.
				Iterator i = resmsg.getAttachments();
				if(i.hasNext()){
					resWriter.println("<br>Response payload<br><textarea rows='25' cols='80'>");
					try{
						AttachmentPart ap = (AttachmentPart)i.next();
						DataHandler dh = ap.getDataHandler();
						InputStream is = dh.getInputStream();
					
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						// Do not resolve external entities in the received payload
						dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document doc = db.parse(is);
					
						OutputFormat of = new OutputFormat();
						of.setEncoding("EUC-KR");
						of.setIndenting(true);
				
						XMLSerializer ser = new XMLSerializer(resWriter, of);
						ser.serialize( doc );	
					} catch (Exception e) {
						e.printStackTrace();
					}
					resWriter.println("</textarea>");
				}
			}
				
			resWriter.println("<br> Message sent </br>");

			resWriter.println("</html>");
			System.out.println("###########  EBXMLSendServlet#doPost : Send ebXML End  ###########");

		} catch (SOAPException e) {
			if (e.getCause() != null) {
				System.err.println(
					"SOAPException Cause = ");
				e.getCause().printStackTrace();
			} else {
				e.printStackTrace();
			}
	        
			resWriter.println("<br> Error occurred : </br>");

			resWriter.println("</html>");
		}
	}

	// Escapes request values before echoing them into the HTML page
	private static String escapeHtml(String value) {
		// A null value passes through, and string concatenation then shows it as "null".
		if (value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Five characters are replaced; for example, a<b & "c" becomes a&lt;b &amp;
			// &quot;c&quot;.
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
