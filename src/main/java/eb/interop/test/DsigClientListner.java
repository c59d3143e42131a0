/*
 * Test listener that strips attachments from a received message and writes it to a file. onMessage
 * reads fixed-path XML files, takes the first payload's content id, removes all attachments, saves
 * changes and writes the message to a file, then prints a marker block. Any exception is printed
 * and swallowed. setEbXMLMessage and getSOAPEnvelope build a new ebXML message from SOAP text,
 * with the given XML text as one octet-stream attachment under a caller-supplied content id.
 */
package eb.interop.test;

import anylink.common.util.ByteDataSource;

import com.ibm.xml.dsig.util.Base64;
import com.sun.xml.messaging.saaj.soap.MessageFactoryImpl;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.activation.DataHandler;
import javax.xml.messaging.OnewayListener;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;

public class DsigClientListner implements OnewayListener {
    String _Authorization  = "";
    private String _ID = "YOUR_ID";
    private String _PW = "YOUR_PASSWORD";
    public void  onMessage(SOAPMessage msg){
	EBXMLMessage reqmsg = (EBXMLMessage)msg;
	try {

	    // A missing file throws here, which ends onMessage before the message is touched.
	    getSoapString("I:/banca_header2.xml");
	    //soap@MIME-header복사 및 초기화하기

	    MimeHeaders headers = reqmsg.getMimeHeaders();
	    MimeHeaders newHeaders = new MimeHeaders();
	    newHeaders = headers;

	    //attachment@content_id 복사하기
	    String payloadContent_id = reqmsg.getPayloadContainer(0).getContentID();  
	    //ebxml_doc.xml을 읽어오기
	    String soapString = getSoapString("I:/ebxml_doc.xml");
	    // Attachments are removed before writing, so the written copy carries no attachment parts.
	    msg.removeAllAttachments();

	    new StreamSource(new StringReader(soapString));
	    msg.getSOAPPart();
	    // saveChanges must come before writeTo so the MIME headers match the message after the
	    // attachments are removed.
	    msg.saveChanges();
	    // Any existing file is replaced; the stream is closed in finally even when writeTo fails.
	    FileOutputStream fout = new FileOutputStream(new File("I:/copy.xml"));
	    try {
		msg.writeTo(fout);
	    } finally {
		fout.close();
	    }
	    System.out.println("++++++++++++++++++++++++++++++++++++");
	    System.out.println("++++++++++++++++++++++++++++++++++++");
	    System.out.println("++++++++++++++++++++++++++++++++++++");
	    System.out.println("++++++++++++++++++++++++++++++++++++");
	    System.out.println("msg.getClass()=" + msg);
	    System.out.println("++++++++++++++++++++++++++++++++++++");

	} catch (Exception e) {
	    e.printStackTrace();
	}

    }
    /**
     * Wraps the SOAPMessage from getSOAPEnvelope in an EBXMLMessage; any failure there propagates
     * to the caller.
     */
    private EBXMLMessage setEbXMLMessage(String soapString, String xmlString, String payloadContent_id) 
	    throws Exception {
	SOAPMessage soap = getSOAPEnvelope(soapString, xmlString, payloadContent_id);
	EBXMLMessage reqmsg = new EBXMLMessage(soap);
	return reqmsg; 
    }
    /**
     * Sends text/xml, an "ebXML2" SOAPAction and a Basic "Auth" header. The SOAP text is parsed
     * with the platform default charset. An IOException becomes a SOAPException.
     */
    private SOAPMessage getSOAPEnvelope(String soapString, String xmlString, String payloadContent_id)
	    throws SOAPException {
	MimeHeaders headers = new MimeHeaders();
	headers.addHeader("Content-Type", "text/xml");
	headers.addHeader("SOAPAction", "ebXML2");
	headers.addHeader("charset", "utf-8");

	MessageFactory mf = MessageFactoryImpl.newInstance();

	_Authorization  = new String("Basic "+ new String(Base64.encode((_ID + ":" + _PW).getBytes())));
	headers.setHeader("Auth", _Authorization); // Login Base64 encoding

	SOAPMessage msg = null;
	try {
	    msg = mf.createMessage(headers, new ByteArrayInputStream(soapString.getBytes()));
	    DataHandler dataHandler = new DataHandler(new ByteDataSource("attachment",
		    "application/octet-stream", xmlString.getBytes()));
	    AttachmentPart attachment = msg.createAttachmentPart(dataHandler);
	    // The content id comes from the caller, so a reference to the original payload id still
	    // points at this attachment.
	    attachment.setContentId(payloadContent_id);
	    msg.addAttachmentPart(attachment);
	    MimeHeaders newHeaders = msg.getMimeHeaders();
	    newHeaders = headers;
	} catch (IOException e) {
	    throw new SOAPException(e);
	}
	return msg;
    }
    /* 파일 내용을 String으로 리턴한다. */
    private String getSoapString(String fileName) 
	    throws Exception {
	// Reads the whole file as text in the platform default charset; the stream is closed in
	// finally whether or not reading succeeds.
	FileInputStream fin = new FileInputStream(new File(fileName));
	try {
	    return IOUtils.toString(fin);
	} finally {
	    fin.close();
	}
    }
}
