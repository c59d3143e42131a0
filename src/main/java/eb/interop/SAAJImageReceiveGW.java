/*
 * Receives a SOAP request that carries header fields in its body and an image as an attachment,
 * packs them into one fixed-layout byte record, and answers with a SOAP message built from the
 * bytes returned for that record. onMessage hands each request to the synchronized process method.
 * process fills the instance buffers commonHeader, imageBody and ImageData in turn, joins them
 * into fullyData and passes the result to BatchCommonProc.communicate. These buffers are instance
 * fields shared by every request on this servlet, so process must stay synchronized. Any Throwable
 * along the way becomes a fault reply instead of escaping.
 */
package eb.interop;

import anylink.common.util.SoapUtil;

import eb.interop.util.BatchCommonProc;
import eb.interop.util.DMBANCADATA;
import eb.interop.util.ProcessBancaHeader;
import eb.interop.util.serialize.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.xml.messaging.JAXMServlet;
import javax.xml.messaging.ReqRespListener;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SAAJImageReceiveGW extends JAXMServlet implements ReqRespListener {
    /**
     * Holds the 190-byte header built by setCommonHeader for the request in progress; like the
     * three arrays below, each call to process overwrites it.
     */
    private byte[] commonHeader;
    private byte[] imageBody;
    /**
     * Raw bytes of the first attachment, or null when the request has none.
     */
    private byte[] ImageData;
    /**
     * The record passed on: header at offset 0, image body at 190, and image bytes from 242 to the
     * end.
     */
    private byte[] fullyData;
    /**
     * Shared by the static makeSOAPMessageFromRawXml; it is null if MessageFactory.newInstance
     * failed when the class was loaded.
     */
    private static MessageFactory mf = createSOAPMessageFactory();
    
    /**
     * Catching Throwable here means failures come back to the caller as the message built by
     * SAAJServlet.faultReply rather than leaving the servlet. Examples are a request with no
     * attachment or a body with no child elements, both of which end in a NullPointerException
     * inside process.
     */
    public SOAPMessage onMessage(SOAPMessage message) {
        System.out.println("=========================================");
        System.out.println("             SAAJImageReceiveGW              ");
        System.out.println("-----------------------------------------");

        SOAPMessage responseMessage = null;
        new SOAPBatch();
        try {
            responseMessage = this.process(message);
        } catch (Throwable e) {
            e.printStackTrace();
            responseMessage = SAAJServlet.faultReply(e);
        }
        return responseMessage;
    }
    /**
     * The header model is read first because both setCommonHeader and setImageBody take their
     * values from it, and setImageData must run before the array lengths are summed. Example: a
     * 1000-byte attachment gives a fullyData of 190 + 52 + 1000 = 1242 bytes, with the image
     * starting at 242.
     */
    private synchronized SOAPMessage process(SOAPMessage message) throws Throwable{
        DMBANCADATA dm = getBancaHeader(message);

        setCommonHeader(dm);
        setImageBody(dm);
        setImageData(message);
        fullyData = new byte[commonHeader.length + imageBody.length + ImageData.length];
        System.arraycopy(commonHeader,0,fullyData,0,commonHeader.length);
        // 190 is the length of commonHeader, so the image body follows it directly; 242 = 190 + 52
        // likewise places the image right after the 52-byte image body.
        System.arraycopy(imageBody,0,fullyData,190,imageBody.length);
        System.arraycopy(ImageData,0,fullyData,242,ImageData.length);

        BatchCommonProc bcp = new BatchCommonProc();
        // The bytes returned here are what returnMSG turns into the SOAP reply.
        byte[] resCommHeader = bcp.communicate(fullyData);
        
        return this.returnMSG(resCommHeader);
        
    }
    /**
     * Parses the returned bytes with ProcessBancaHeader and wraps its XML string in a SOAP message
     * through SoapUtil; String.getBytes() encodes that string with the platform default charset.
     */
    private SOAPMessage returnMSG(byte[] resCommHeader) throws Throwable{
        new DMBANCADATA();

        ProcessBancaHeader pbh = new ProcessBancaHeader(resCommHeader);
        SOAPMessage resMsg = SoapUtil.makeSOAPMessageFromRawXml(pbh.getXmlString().getBytes());
        return resMsg;
    }    
    /**
     * Only the first child element of the SOAP body is read, and any later elements are ignored.
     * Returns null when the body has no child elements, which makes the following setCommonHeader
     * call throw.
     */
    private DMBANCADATA getBancaHeader (SOAPMessage message) throws SOAPException {    
      SOAPPart msgSOAP = message.getSOAPPart();
      SOAPEnvelope msgEnv = msgSOAP.getEnvelope();
      SOAPBody msgBody = msgEnv.getBody();
      Iterator itRequests = msgBody.getChildElements();
      DMBANCADATA dm = null;
      if (itRequests.hasNext()) {
        SOAPBodyElement elRequest = (SOAPBodyElement) itRequests.next();
        ProcessBancaHeader bancaData = new ProcessBancaHeader(elRequest);         
       dm = bancaData.getDm();
      }
      return dm;
    }
    
    /**
     * Lays out four fields back to back in a 52-byte buffer, each at the sum of the widths before
     * it: IMG_SIZE at 0 (10 bytes), B_CONT_NO at 10 (20), APPL_NO at 30 (20) and DOC_GUBUN at 50
     * (2). Each value is trimmed and handed to SOAPBatch.copyBytes with a zero-filled buffer of
     * exactly its field width.
     */
    private void setImageBody(DMBANCADATA dm){
        imageBody = new byte[52];
        byte[] IMG_SIZE_BYTE = new byte[10];
        byte[] B_CONT_NO_BYTE = new byte[20];
        byte[] APPL_NO_BYTE = new byte[20];
        byte[] DOC_GUBUN_BYTE = new byte[2];
        String IMG_SIZE = dm.getIMG_SIZE().trim();
        String B_CONT_NO = dm.getB_CONT_NO().trim();
        String APPL_NO = dm.getAPPL_NO().trim();
        String DOC_GUBUN = dm.getDOC_GUBUN().trim();
        SOAPBatch.copyBytes(IMG_SIZE,IMG_SIZE_BYTE);
        SOAPBatch.copyBytes(B_CONT_NO,B_CONT_NO_BYTE);
        SOAPBatch.copyBytes(APPL_NO,APPL_NO_BYTE);
        SOAPBatch.copyBytes(DOC_GUBUN,DOC_GUBUN_BYTE);
        System.arraycopy(IMG_SIZE_BYTE,0,imageBody,0,IMG_SIZE_BYTE.length);
        System.arraycopy(B_CONT_NO_BYTE,0,imageBody,10,B_CONT_NO_BYTE.length);
        System.arraycopy(APPL_NO_BYTE,0,imageBody,30,APPL_NO_BYTE.length);
        System.arraycopy(DOC_GUBUN_BYTE,0,imageBody,50,DOC_GUBUN_BYTE.length);
    }    
    /**
     * Builds the 190-byte header from 25 trimmed fields, each written at a fixed offset equal to
     * the sum of the widths before it, so changing one width shifts every later offset. Example:
     * TRX_ID takes 9 bytes at 0, SYS_ID 3 bytes at 9, DOC_LEN 10 bytes at 12, and the last field,
     * INS_EXT, takes 30 bytes at 160, ending exactly at 190.
     */
    private void setCommonHeader(DMBANCADATA dm) {
        commonHeader = new byte[190];
        byte[] HDB_TRX_ID_BYTE = new byte[9];
        byte[] HDB_SYS_ID_BYTE = new byte[3];
        byte[] HDB_DOC_LEN_BYTE = new byte[10];
        byte[] HDB_DAT_GBN_BYTE = new byte[1];
        byte[] HDB_INS_ID_BYTE = new byte[3];
        byte[] HDB_BAK_CLS_BYTE = new byte[2];
        byte[] HDB_BAK_ID_BYTE = new byte[3];
        byte[] HDB_DOC_CODE_BYTE = new byte[4];
        byte[] HDB_BIZ_CODE_BYTE = new byte[6];
        byte[] HDB_TRA_FLAG_BYTE = new byte[1];
        byte[] HDB_DOC_STATUS_BYTE = new byte[3];
        byte[] HDB_RET_CODE_BYTE = new byte[3];
        byte[] HDB_SND_DATE_BYTE = new byte[8];
        byte[] HDB_SND_TIME_BYTE = new byte[6];
        byte[] HDB_BAK_DOCSEQ_BYTE = new byte[8];
        byte[] HDB_INS_DOCSEQ_BYTE = new byte[8];
        byte[] HDB_TXN_DATE_BYTE = new byte[8];
        byte[] HDB_TOT_FILE_BYTE = new byte[2];
        byte[] HDB_CUR_FILE_BYTE = new byte[2];
        byte[] HDB_DOC_NAME_BYTE = new byte[30];
        byte[] HDB_CUR_TOT_BYTE = new byte[2];
        byte[] HDB_CUR_NOW_BYTE = new byte[2];
        byte[] HDB_DOC_CASE_BYTE = new byte[6];
        byte[] HDB_BAK_EXT_BYTE = new byte[30];
        byte[] HDB_INS_EXT_BYTE = new byte[30];        
        // trim() is called on each getter result, so a null field value throws here.
        String HDB_TRX_ID = dm.getHDB_TRX_ID().trim();
        String HDB_SYS_ID = dm.getHDB_SYS_ID().trim();
        String HDB_DOC_LEN = dm.getHDB_DOC_LEN().trim();
        String HDB_DAT_GBN = dm.getHDB_DAT_GBN().trim();
        String HDB_INS_ID = dm.getHDB_INS_ID().trim();
        String HDB_BAK_CLS = dm.getHDB_BAK_CLS().trim();
        String HDB_BAK_ID = dm.getHDB_BAK_ID().trim();
        String HDB_DOC_CODE = dm.getHDB_DOC_CODE().trim();
        String HDB_BIZ_CODE = dm.getHDB_BIZ_CODE().trim();
        String HDB_TRA_FLAG = dm.getHDB_TRA_FLAG().trim();
        String HDB_DOC_STATUS = dm.getHDB_DOC_STATUS().trim();
        String HDB_RET_CODE = dm.getHDB_RET_CODE().trim();
        String HDB_SND_DATE = dm.getHDB_SND_DATE().trim();
        String HDB_SND_TIME = dm.getHDB_SND_TIME().trim();
        String HDB_BAK_DOCSEQ = dm.getHDB_BAK_DOCSEQ().trim();
        String HDB_INS_DOCSEQ = dm.getHDB_INS_DOCSEQ().trim();
        String HDB_TXN_DATE = dm.getHDB_TXN_DATE().trim();
        String HDB_TOT_FILE = dm.getHDB_TOT_FILE().trim();
        String HDB_CUR_FILE = dm.getHDB_CUR_FILE().trim();
        String HDB_DOC_NAME = dm.getHDB_DOC_NAME().trim();
        String HDB_CUR_TOT = dm.getHDB_CUR_TOT().trim();
        String HDB_CUR_NOW = dm.getHDB_CUR_NOW().trim();
        String HDB_DOC_CASE = dm.getHDB_DOC_CASE().trim();
        String HDB_BAK_EXT = dm.getHDB_BAK_EXT().trim();
        String HDB_INS_EXT = dm.getHDB_INS_EXT().trim();        
        SOAPBatch.copyBytes(HDB_TRX_ID,HDB_TRX_ID_BYTE);
        SOAPBatch.copyBytes(HDB_SYS_ID,HDB_SYS_ID_BYTE);
        SOAPBatch.copyBytes(HDB_DOC_LEN,HDB_DOC_LEN_BYTE);
        SOAPBatch.copyBytes(HDB_DAT_GBN,HDB_DAT_GBN_BYTE);
        SOAPBatch.copyBytes(HDB_INS_ID,HDB_INS_ID_BYTE);
        SOAPBatch.copyBytes(HDB_BAK_CLS,HDB_BAK_CLS_BYTE);
        SOAPBatch.copyBytes(HDB_BAK_ID,HDB_BAK_ID_BYTE);
        SOAPBatch.copyBytes(HDB_DOC_CODE,HDB_DOC_CODE_BYTE);
        SOAPBatch.copyBytes(HDB_BIZ_CODE,HDB_BIZ_CODE_BYTE);
        SOAPBatch.copyBytes(HDB_TRA_FLAG,HDB_TRA_FLAG_BYTE);
        SOAPBatch.copyBytes(HDB_DOC_STATUS,HDB_DOC_STATUS_BYTE);
        SOAPBatch.copyBytes(HDB_RET_CODE,HDB_RET_CODE_BYTE);
        SOAPBatch.copyBytes(HDB_SND_DATE,HDB_SND_DATE_BYTE);
        SOAPBatch.copyBytes(HDB_SND_TIME,HDB_SND_TIME_BYTE);
        SOAPBatch.copyBytes(HDB_BAK_DOCSEQ,HDB_BAK_DOCSEQ_BYTE);
        SOAPBatch.copyBytes(HDB_INS_DOCSEQ,HDB_INS_DOCSEQ_BYTE);
        SOAPBatch.copyBytes(HDB_TXN_DATE,HDB_TXN_DATE_BYTE);
        SOAPBatch.copyBytes(HDB_TOT_FILE,HDB_TOT_FILE_BYTE);
        SOAPBatch.copyBytes(HDB_CUR_FILE,HDB_CUR_FILE_BYTE);
        SOAPBatch.copyBytes(HDB_DOC_NAME,HDB_DOC_NAME_BYTE);
        SOAPBatch.copyBytes(HDB_CUR_TOT,HDB_CUR_TOT_BYTE);
        SOAPBatch.copyBytes(HDB_CUR_NOW,HDB_CUR_NOW_BYTE);
        SOAPBatch.copyBytes(HDB_DOC_CASE,HDB_DOC_CASE_BYTE);
        SOAPBatch.copyBytes(HDB_BAK_EXT,HDB_BAK_EXT_BYTE);
        SOAPBatch.copyBytes(HDB_INS_EXT,HDB_INS_EXT_BYTE);
        // The offsets below must stay in step with the widths declared above; for instance
        // DOC_NAME starts at 90 because CUR_FILE ends there (88 + 2).
        System.arraycopy(HDB_TRX_ID_BYTE,0,commonHeader,0,HDB_TRX_ID_BYTE.length);
        System.arraycopy(HDB_SYS_ID_BYTE,0,commonHeader,9,HDB_SYS_ID_BYTE.length);
        System.arraycopy(HDB_DOC_LEN_BYTE,0,commonHeader,12,HDB_DOC_LEN_BYTE.length);
        System.arraycopy(HDB_DAT_GBN_BYTE,0,commonHeader,22,HDB_DAT_GBN_BYTE.length);
        System.arraycopy(HDB_INS_ID_BYTE,0,commonHeader,23,HDB_INS_ID_BYTE.length);
        System.arraycopy(HDB_BAK_CLS_BYTE,0,commonHeader,26,HDB_BAK_CLS_BYTE.length);
        System.arraycopy(HDB_BAK_ID_BYTE,0,commonHeader,28,HDB_BAK_ID_BYTE.length);
        System.arraycopy(HDB_DOC_CODE_BYTE,0,commonHeader,31,HDB_DOC_CODE_BYTE.length);
        System.arraycopy(HDB_BIZ_CODE_BYTE,0,commonHeader,35,HDB_BIZ_CODE_BYTE.length);
        System.arraycopy(HDB_TRA_FLAG_BYTE,0,commonHeader,41,HDB_TRA_FLAG_BYTE.length);
        System.arraycopy(HDB_DOC_STATUS_BYTE,0,commonHeader,42,HDB_DOC_STATUS_BYTE.length);
        System.arraycopy(HDB_RET_CODE_BYTE,0,commonHeader,45,HDB_RET_CODE_BYTE.length);
        System.arraycopy(HDB_SND_DATE_BYTE,0,commonHeader,48,HDB_SND_DATE_BYTE.length);
        System.arraycopy(HDB_SND_TIME_BYTE,0,commonHeader,56,HDB_SND_TIME_BYTE.length);
        System.arraycopy(HDB_BAK_DOCSEQ_BYTE,0,commonHeader,62,HDB_BAK_DOCSEQ_BYTE.length);
        System.arraycopy(HDB_INS_DOCSEQ_BYTE,0,commonHeader,70,HDB_INS_DOCSEQ_BYTE.length);
        System.arraycopy(HDB_TXN_DATE_BYTE,0,commonHeader,78,HDB_TXN_DATE_BYTE.length);
        System.arraycopy(HDB_TOT_FILE_BYTE,0,commonHeader,86,HDB_TOT_FILE_BYTE.length);
        System.arraycopy(HDB_CUR_FILE_BYTE,0,commonHeader,88,HDB_CUR_FILE_BYTE.length);
        System.arraycopy(HDB_DOC_NAME_BYTE,0,commonHeader,90,HDB_DOC_NAME_BYTE.length);
        System.arraycopy(HDB_CUR_TOT_BYTE,0,commonHeader,120,HDB_CUR_TOT_BYTE.length);
        System.arraycopy(HDB_CUR_NOW_BYTE,0,commonHeader,122,HDB_CUR_NOW_BYTE.length);
        System.arraycopy(HDB_DOC_CASE_BYTE,0,commonHeader,124,HDB_DOC_CASE_BYTE.length);
        System.arraycopy(HDB_BAK_EXT_BYTE,0,commonHeader,130,HDB_BAK_EXT_BYTE.length);
        System.arraycopy(HDB_INS_EXT_BYTE,0,commonHeader,160,HDB_INS_EXT_BYTE.length);        
    }
    /**
     * Reads only the first attachment, one byte at a time until read() returns -1, and does not
     * look at any others. The field is reset to null first, so a request without attachments does
     * not reuse the previous request's image.
     */
    private void setImageData(SOAPMessage message) throws Throwable {
        ImageData = null;
        Iterator attachments = message.getAttachments();
        if(attachments.hasNext()){
            AttachmentPart att = (AttachmentPart)attachments.next();
            DataHandler dh = att.getDataHandler();
            InputStream is = dh.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int c;
            while((c=is.read())!=-1) baos.write(c);
            ImageData = baos.toByteArray();
        }        
    }
	/**
	 * Wraps the byte array in a stream and delegates to the InputStream version below.
	 */
	public static SOAPMessage makeSOAPMessageFromRawXml(byte[] bytes) throws SAXException, IOException, SOAPException {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        return makeSOAPMessageFromRawXml(bais);
    }
    /**
     * is의 XML 내용을 SOAP Envelope/Body로 감싸서 SOAPMessage로 변환해준다.
     */
    public static SOAPMessage makeSOAPMessageFromRawXml(InputStream is) throws SAXException, IOException, SOAPException {
        final String NS_URI_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
        Document doc = null;
        doc = XmlUtil.makeDocument(is);
        // Both new elements use the SOAP 1.1 envelope namespace with the soap prefix.
        Element env = doc.createElementNS(NS_URI_SOAP, "soap:Envelope");
        Element body = doc.createElementNS(NS_URI_SOAP, "soap:Body");
        // The document's first child node is detached, Envelope takes its place at the top, and
        // the detached node is re-added inside Body. If that first child is a comment or
        // processing instruction rather than the root element, that node is the one moved.
        Node n = doc.getFirstChild();
        doc.removeChild(n);
        doc.appendChild(env);
        env.appendChild(body);
        body.appendChild(n);
        SOAPMessage msg = null;
        // Uses the shared static factory; if factory creation failed at class load, mf is null and
        // this call throws a NullPointerException.
        msg = mf.createMessage();
        // The whole DOM, now Envelope, then Body, then the moved node, becomes the SOAP part
        // content.
        msg.getSOAPPart().setContent(new DOMSource(doc));
        return msg;
    }
        /**
         * Called once from the static field initializer; a failure is printed and null is returned
         * instead of failing class initialization.
         */
        private static MessageFactory createSOAPMessageFactory()
    {
        MessageFactory mf = null;
        try {
            mf = MessageFactory.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mf;
    }    
}
