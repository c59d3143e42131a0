/*
 * Encrypts the first attachment of an incoming ebXML message for a recipient certificate, signs
 * the SOAP envelope together with that encrypted payload, and writes both back into the same
 * message. onMessage runs the steps in a fixed order: it reads the attachment text and the SOAP
 * part text, encrypts the XML, then signs. The signature's cid reference digests the encrypted
 * bytes, and setPayload then attaches those bytes under the same content id. Any exception is
 * printed; if it comes before makeOddebXMLMessage, the message is left unchanged.
 */
package eb.interop.test;

import com.ibm.xml.dsig.util.Base64;
import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;
import com.renmeno.ebxml.trp.utils.ByteArrayDataSource;
import com.renmeno.ebxml.trp.utils.TRPException;
import com.renmeno.ebxml.trp.utils.TRPSOAPException;

import eb.interop.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.xml.messaging.OnewayListener;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.io.IOUtils;

import signgate.xml.util.XmlEncryption;
import signgate.xml.util.XmlSecu;
import signgate.xml.util.XmlSignature;

public class DsigClientHandler implements OnewayListener {
    // The recipient's certificate (PEM, or Base64 of the DER bytes) comes from a setting.
    private String cert_data = System.getProperty("signgate.recipient.cert", "");
    /**
     * Credentials that getSOAPEnvelope joins as "id:password" for the Basic value.
     */
    private String _ID = "YOUR_ID";
    private String _PW = "YOUR_PASSWORD";
    /**
     * Holds the last Basic credential string built by getSOAPEnvelope; each call overwrites it.
     */
    String _Authorization = "";

    public void onMessage(SOAPMessage msg){
	EBXMLMessage reqmsg = (EBXMLMessage)msg;

	// When the message has no attachment, or reading it fails, this is null and is passed on to
	// encryption as such.
	String xmlString = getXMLDocument(reqmsg);

	try {
	    String soapString = getSoapString(reqmsg);

	    //2.xml문서 암호화
	    xmlString = createEncXml(xmlString);
	    System.out.println("[DECSend] 5. XML 문서 암화화 완료");
	    //3.soap 문서 전자서명
	    soapString = createSignSoap(xmlString, soapString);
	    System.out.println("[DECSend] 6. SOAP 문서 전자서명 완료");
	    // Both changes happen only here, after encryption and signing have both succeeded.
	    makeOddebXMLMessage(reqmsg, soapString, xmlString);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    /**
     * Writes the signed envelope into reqmsg first, then adds the encrypted XML as a new payload
     * container.
     */
    private void makeOddebXMLMessage(EBXMLMessage reqmsg, String soapString, String xmlString)
	throws SOAPException, TRPSOAPException, IOException 
    {
	setEbXMLMessage(reqmsg, soapString);
	setPayload(reqmsg, xmlString);
    }
    //SOAP Header 과 SOAP with Attachments 데이터를 EBXMLMessage형식으로 변환한다.
    private void setEbXMLMessage(EBXMLMessage reqmsg, String soapString) 
	throws SOAPException, TRPSOAPException {
	// The signed envelope is what the message writes from now on.
	reqmsg.getEBXMLEnvelope().setSignedContent(soapString.getBytes(Charset.forName("UTF-8")));
    }
    /**
     * Parses SOAP text into a SOAPMessage with a text/xml content type and an "Auth" header; an
     * IOException from parsing is rethrown as a SOAPException.
     */
    private SOAPMessage getSOAPEnvelope(String soapString)
	throws SOAPException {
	MessageFactory mf = MessageFactory.newInstance();
	MimeHeaders headers = new MimeHeaders();
	headers.addHeader("Content-Type", "text/xml");

	// Example: id "u" and password "p" give "u:p", which Base64-encodes to "dTpw", so the header
	// is "Basic dTpw". Both getBytes calls use the platform default charset.
	_Authorization  = new String("Basic "+ new String(Base64.encode((_ID + ":" + _PW).getBytes())));
	headers.setHeader("Auth", _Authorization); // Login Base64 encoding

	SOAPMessage msg = null;

	try {
	    msg = mf.createMessage(headers, new ByteArrayInputStream(soapString.getBytes()));
	} catch (IOException e) {
	    throw new SOAPException(e);
	}
	return msg;
    }
    private void setPayload(EBXMLMessage reqmsg, String xmlString) throws IOException {
	PayloadContainer pCont = new PayloadContainer();
	// The encrypted XML, under the content id the signature's cid reference names.
	pCont.setPayload(new ByteArrayDataSource(xmlString.getBytes(), null));
	pCont.setContentType("text/xml");
	// Must equal the cid reference in createSignSoap, without the "cid:" prefix, or the signed
	// payload reference will not match this part.
	pCont.setContentID("ebxmlpayload00@g2b.co.kr");
	reqmsg.addPayloadContainer(pCont);
    }
    /**
     * Reads only the first attachment, as text in the platform default charset. Returns null when
     * there is none or when an exception is caught. The stream is closed quietly in every case.
     */
    private String getXMLDocument(EBXMLMessage msg){
	Iterator iter = msg.getAttachments();

	String out= null;

	if (iter.hasNext()) {
	    InputStream is = null;

	    AttachmentPart ap = (AttachmentPart) iter.next();

	    try {
		DataHandler dh = ap.getDataHandler();
		is = dh.getInputStream();
		out  = 	IOUtils.toString(is);
	    } catch(IOException e) {
		e.printStackTrace();
	    } catch(SOAPException e) {
		e.printStackTrace();
	    } finally {
		IOUtils.closeQuietly(is);
	    }
	}
	return out;
    } 

    // SOAPHeader 데이터를 String으로 리턴한다.
    private String getSoapString(EBXMLMessage msg)
	throws Exception {
	// The SOAP part as written, with its namespace declarations (the envelope's own text
	// serialiser declares no SOAP-ENV prefix).
	return new String(XMLUtils.getSOAP2ByteArray(msg), "UTF-8");
    }

    /**
     * Encrypts for the certificate in cert_data using RSA 1.5 key transport, with an Element-type
     * XPath "//" target. A null or empty result counts as failure. Every exception, including that
     * one, is rethrown as a plain Exception that carries the original message in brackets.
     */
    private String createEncXml(String xmlString) throws Exception  {

	try {
	    XmlSecu XmlSecu1 = new XmlSecu();
	    XmlEncryption XmlEnc = new XmlEncryption(XmlSecu1);
	    XmlEnc.xmlEncAlgo("http://www.w3.org/2001/04/xmlenc#rsa-1_5");
	    XmlEnc.xmlEncXPathType("Element");
	    XmlEnc.xmlEncXPath("//");
	    String StringRcvCert = cert_data;
	    String  encdata = XmlEnc.encData(xmlString, StringRcvCert);
	    if (encdata == null || encdata.equals("")) {
		throw new Exception("XML 문서 암호화 실패");
	    }
	    System.out.println("XML 암호화 성공");
	    return encdata;

	} catch (Exception ex) {
	    throw new Exception("XML문서 암호화시 오류가 발행하였습니다.["+ex.getMessage()+"]");	    
	}   
     }
 
    /**
     * Builds an enveloped signature over soapString with inclusive C14N and RSA-SHA1. Each
     * reference follows the same pattern: add the reference, add its transforms, then
     * setTransformElementFinal. A null result or any exception becomes a plain Exception that
     * carries the original message.
     */
    private String createSignSoap(String xmlString, String soapString) throws Exception  {
	try {
	    XmlSecu XmlSecu1 = new XmlSecu();
	    XmlSignature sign = new XmlSignature(XmlSecu1);
	    sign.setCanonicalAlgo("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
	    sign.setSignatureAlgo("http://www.w3.org/2000/09/xmldsig#rsa-sha1");

	    // The empty-URI reference covers the whole envelope. The XPath transform drops the
	    // ds:Signature element (prefix bound on the Signature) so the signature does not digest itself.
	    sign.addReference("\"\"");
	    sign.addTransformElement("http://www.w3.org/TR/1999/REC-xpath-19991116", "not(ancestor-or-self::ds:Signature)");
	    sign.addTransformElement("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", null);
	    sign.setTransformElementFinal();

	    // The second reference covers the payload by content id; its digest input is the byte
	    // array passed to addCidFileData below.
	    sign.addReference("cid:ebxmlpayload00@g2b.co.kr");
	    sign.addTransformElement("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", null);

	    // getBytes uses the platform default charset, as setPayload does, so the bytes digested
	    // here are the same bytes that get attached.
	    sign.addCidFileData(xmlString.getBytes());
	    sign.setTransformElementFinal();

	    String   soap_signdata = sign.soapSignData(soapString, 2, 0);

	    if (soap_signdata == null) {
		throw new Exception("전자서명 생성 실패");
	    }
	    System.out.println("전자서명 생성 성공");
	    return soap_signdata;

	} catch (Exception ex) 	    {
	    throw new Exception("Soap문서 전자서명시 오류가 발행하였습니다.["+ex.getMessage()+"]");	    
	}

    }
}
