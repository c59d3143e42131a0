/*
 * Stores batch files that arrive as SOAP attachments or as the second payload of an ebXML message,
 * and encodes the XML header fields into fixed-width header bytes. Each entry point first parses
 * the header area into a DMBANCADATA. The process methods save under a root read from the property
 * cache or a properties file. The unifyProcess methods save under the path configured for the
 * institution, application and file code, log start and end, and hand the header and path to a
 * configured callback. Business code 702201 marks an image transfer saved as a .tif file. Fields
 * carry per-request values between steps, so concurrent calls on one instance would overwrite each
 * other.
 */
package eb.interop;

import anylink.batch.AnyLinkBatchRunnable;
import anylink.batch.BatchResultCallback;
import anylink.batch.BatchUtil;
import anylink.common.exception.AnyLinkException;
import anylink.common.object.AnyLinkHeader;
import anylink.common.object.BatchApplication;
import anylink.common.object.BatchCache;
import anylink.common.object.BatchFile;
import anylink.common.object.CommonCache;
import anylink.common.object.Group;
import anylink.common.util.SoapUtil;
import anylink.engine.servlet.util.AnyLinkHeaderSoapUtil;

import com.renmeno.ebxml.trp.packaging.EBXMLMessage;
import com.renmeno.ebxml.trp.packaging.PayloadContainer;

import eb.interop.util.DMBANCADATA;
import eb.interop.util.FileUtil;
import eb.interop.util.ProcessBancaHeader;
import eb.interop.util.TargetXmlData;
import eb.interop.util.XMLUtils;
import eb.interop.util.serialize.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SOAPBatch {
  /**
   * Property key whose value is the root directory for the image and .inf files written by
   * process(SOAPMessage).
   */
  private final String  SOAP_IMAGE_BATCH_PATH = "SOAP.IMAGE.BATCH.PATH";
  private final String fs = System.getProperty("file.separator");
  /**
   * Sending party id from the header. loadProp puts it in place of $FROM in the configured root,
   * so it must be set before getLoadPath falls back to the properties file.
   */
  private String fromPartyId;
  /**
   * This group, through DOC_GUBUN, is filled by setImageFileName and read only to build the .inf
   * text held in sb.
   */
  private String HDB_CUR_NOW;
  private String HDB_CUR_TOT;
  private String HDB_CUR_FILE;
  private String HDB_TOT_FILE;
  private String HDB_DOC_CASE;
  private String IMG_SIZE;
  private String B_CONT_NO;
  private String APPL_NO;
  private String DOC_GUBUN;
  private String HDB_BIZ_CODE;
  /**
   * Generated image file names. They must be set by setImageFileName before saveImageFile or
   * getFileName checks and writes them.
   */
  private String tif_file_name;
  private String inf_file_name;
  /**
   * Text of the .inf file as key=value lines under a [COMMON] section, built by setImageFileName
   * and written by saveImageFile.
   */
  private StringBuffer sb;
  private String                inst_code;
  private String                appl_code;
  /**
   * Business code of the current request. It selects the BatchFile configuration and is passed to
   * both the batch log and the callback.
   */
  private String                fileCode;
  /**
   * Class name taken from the batch application's split_svc setting. Null or empty means no
   * callback is made.
   */
  private String                callbackFqcn;
  /**
   * Decides which status UpdateBatchFileLog writes.
   */
  private boolean               isSuccess = false;
  private String                file_name;
  private String                batchDirPath;
  /**
   * Full target path built by setBasicCode. getFileName replaces its file name with the generated
   * image name.
   */
  private String                dataFilePath;
  /**
   * Start date and time captured at insert and passed again on the final log update.
   */
  private String                strStartTime;
  private String                strStartDate;
  private String                strEndTime;
  private String                strEndDate;

  /**
   * Reads the header from the SOAP body. For code 702201 the names and .inf text are prepared
   * first, because saveImageFile depends on them. Otherwise the first attachment is stored at the
   * path keyed by bank id plus code. Either way the reply carries the request's HeaderArea.
   */
  public SOAPMessage process(SOAPMessage message) throws IOException, SOAPException {
    printf("**************** process start ****************");
    DMBANCADATA dm = this.getBancaHeader(message);
    HDB_BIZ_CODE = dm.getHDB_BIZ_CODE();
    fromPartyId = dm.getHDB_BAK_ID();
    if("702201".equals(HDB_BIZ_CODE)){
      this.setImageFileName(dm);
      this.saveImageFile(message);
    }else{
      this.saveFirstPayload(message, dm);
    }
    return this.returnMSG(message,"000");
  }
  
  /**
   * Payload 0 holds the XML header and payload 1 the batch data. fromPartyId is set before saving
   * because the properties fallback in getLoadPath substitutes it into the path.
   */
  public void process(EBXMLMessage reqmsg) throws IOException, SAXException {
    printf(">> EbXMLBatchReceive              ");
    reqmsg.getPayloads();
    PayloadContainer pcont = reqmsg.getPayloadContainer(0);
    TargetXmlData xmlData = this.getTargetXmlData(pcont.getPayloadBytes());
    ProcessBancaHeader pb = new ProcessBancaHeader(
    xmlData.xmlDoc.getDocumentElement());
  	DMBANCADATA dm = pb.getDm();
  	fromPartyId = dm.getHDB_BAK_ID();
    this.saveSecondPayload(reqmsg, dm);
  }

  /**
   * Order matters: setBasicCode fills inst_code, appl_code, fileCode and dataFilePath, which the
   * log insert and the save steps then read. Any failure, including one thrown by the callback,
   * updates the log with an empty path and is rethrown as AnyLinkException code 300.
   */
  public SOAPMessage unifyProcess(SOAPMessage message) throws AnyLinkException {
    printf("**************** unifyProcess start ****************");
    SOAPMessage resMessage = null;
    String dataFilePath = null;
    byte[] headerBytes = null;
    AnyLinkBatchRunnable abr = new AnyLinkBatchRunnable();
    try {
      DMBANCADATA dm = this.getBancaHeader(message);

      this.setBasicCode(message, dm);
      this.InsertBatchFileLog(abr);

      // Image transfers get a 242-byte header (190 common bytes plus 52 image bytes). Other codes
      // get the 190-byte common header alone.
      if("702201".equals(fileCode)){
        dataFilePath = this.getFileName(message, dm);
        headerBytes = this.getImageHeaderBytes(dm);
      }else{
        dataFilePath = this.saveFirstPayloadR(message, dm);
        headerBytes = this.getCommonHeader(dm);
      }
      printf("headerBytes = " + new String(headerBytes));

      BatchResultCallback callback = null;
      // A missing or blank class name skips the callback, but the file is still saved and logged.
      if (callbackFqcn != null && callbackFqcn.length() > 0) {
        callback = BatchUtil.loadBatchResultCallback(callbackFqcn);
      }
      if (callback != null) {
        BatchUtil.callSuccessCallback(callback, headerBytes, dataFilePath, new String[] {fileCode}, true);
      }

      // Reached only after the save and the callback returned. UpdateBatchFileLog turns this into
      // status 9 and the success fail code.
      this.isSuccess = true;
      resMessage = returnMSG(message,"000");
      
      this.UpdateBatchFileLog(abr,dataFilePath);
      return resMessage;
    } catch (Throwable e) {
      this.UpdateBatchFileLog(abr,"");
      e.printStackTrace();
      throw new AnyLinkException(300, e);
    }
  }
  
  /**
   * Same flow as the SOAP variant, but every transfer is handled as ordinary data. Payload 1 is
   * written to the configured path, the 190-byte common header goes to the callback, and no
   * response message is built.
   */
  public void unifyProcess(EBXMLMessage reqmsg) throws AnyLinkException {
    printf("**************** unifyProcess start ****************");
    
    printf("callbackFqcn = " + callbackFqcn);
    
    String dataFilePath = null;
    byte[] headerBytes = null;
    AnyLinkBatchRunnable abr = new AnyLinkBatchRunnable();
    try {
      reqmsg.getPayloads();
      PayloadContainer pcont = reqmsg.getPayloadContainer(0);
      TargetXmlData xmlData = this.getTargetXmlData(pcont.getPayloadBytes());
      ProcessBancaHeader pb = new ProcessBancaHeader(
      xmlData.xmlDoc.getDocumentElement());
      DMBANCADATA dm = pb.getDm();

      this.setBasicCode(reqmsg, dm);
      this.InsertBatchFileLog(abr);
      
      dataFilePath = this.saveSecondPayloadR(reqmsg, dm);
      headerBytes = this.getCommonHeader(dm);
      printf("headerBytes = " + new String(headerBytes));

      BatchResultCallback callback = null;
      if (callbackFqcn != null && callbackFqcn.length() > 0) {
        callback = BatchUtil.loadBatchResultCallback(callbackFqcn);
      }
      if (callback != null) {
        BatchUtil.callSuccessCallback(callback, headerBytes, dataFilePath, new String[] {fileCode}, true);
      }

      this.isSuccess = true;
      this.UpdateBatchFileLog(abr,dataFilePath);
    } catch (Throwable e) {
      this.UpdateBatchFileLog(abr,"");
      throw new AnyLinkException(300, e);
    }
  }
  
  /**
   * Captures the start time as HHmmssSSS (9:30:15.123 gives 093015123) and the date as yyyyMMdd.
   * It then inserts a log entry with state 1 and count 1, keeping both values for the later
   * update.
   */
  private void InsertBatchFileLog(AnyLinkBatchRunnable abr) throws AnyLinkException{
    strStartTime = new SimpleDateFormat("HHmmssSSS").format(new java.util.Date(System.currentTimeMillis()));
		strStartDate = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date(System.currentTimeMillis()));
		abr.InsertBatchFileLog(inst_code, appl_code, strStartDate, strStartTime, fileCode, "1", 1);
  }
  
  
  /**
   * Writes the end date and time with status 9 and the success code when isSuccess is true,
   * otherwise X and the failure code. The start date and time captured at insert are passed as
   * well. The catch blocks pass an empty path.
   */
  private void UpdateBatchFileLog(AnyLinkBatchRunnable abr,String dataFilePath) throws AnyLinkException{
    strEndTime = new SimpleDateFormat("HHmmssSSS").format(new java.util.Date(System.currentTimeMillis()));
		strEndDate = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date(System.currentTimeMillis()));
		abr.UpdateBatchFileLog(inst_code, appl_code, strEndDate,strEndTime, isSuccess?
				"9" : "X",
				isSuccess? AnyLinkBatchRunnable.BATCH_FAIL_CODE_SUCCESS : AnyLinkBatchRunnable.BATCH_FAIL_CODE_FAIL,
				 dataFilePath,  strStartDate,  strStartTime);
  }
  
  /**
   * Institution and application codes come from the AnyLink MIME headers. The callback class comes
   * from the batch application, the directory from the group, and the file name from the batch
   * file entry. A NullPointerException in the batch application lookup becomes AnyLinkException
   * 300. One thrown by the later group or batch file lookups is not caught here.
   */
  private void setBasicCode(SOAPMessage message, DMBANCADATA dm) throws AnyLinkException  {
    MimeHeaders headers = message.getMimeHeaders();
    AnyLinkHeader alHeader = AnyLinkHeaderSoapUtil.getAnyLinkHeader(headers);
    inst_code= alHeader.getInst_code();
    appl_code= alHeader.getAppl_code();
    fileCode = dm.getHDB_BIZ_CODE();
    printf("inst_code = " + inst_code);
    printf("appl_code = " + appl_code);
    printf("fileCode = " + fileCode);
    
    try {
      BatchApplication batchApp = BatchCache.getBatchApplication(appl_code);
      if(batchApp.getSplit_svc() != null)
      callbackFqcn = batchApp.getSplit_svc().trim();
    } catch (NullPointerException e) {
      printf("Inst_code, appl_code, fileCode and data can not find data doing not agree. Find inst_code, "
          + "appl_code, fileCode in AnyLink studio view");
      throw new AnyLinkException(300, e);
    }
    printf("callbackFqcn = " + callbackFqcn);
    
    Group group = CommonCache.getGroup(inst_code, appl_code);
    batchDirPath = group.getBat_file_path();
    
    BatchFile batchFile = BatchCache.getBatchFile(inst_code, appl_code, fileCode);
    file_name= batchFile.getFile_name();
    // Directory /bat with file name in_$DATE(yyyyMMdd).dat becomes /bat/in_ plus the current date
    // in that pattern plus .dat, once reservedProcess has run.
    dataFilePath = batchDirPath + File.separator + file_name; 
    dataFilePath = this.reservedProcess(dataFilePath);
    
  }
  
  /**
   * Keeps only the directory of the configured path and places the generated .tif name inside it,
   * so the configured file name is dropped for images. checkInsideDir rejects a header-built name
   * that resolves outside that directory. Only the first attachment is written. With none, the
   * path is still returned but no file is created.
   */
  private String getFileName(SOAPMessage message, DMBANCADATA dm) throws AnyLinkException{
    File tempFile = new File(dataFilePath);
    dataFilePath = tempFile.getParent();
    try{
      mkdirs(dataFilePath + File.separator);
      setImageFileName(dm);
      checkInsideDir(dataFilePath, this.tif_file_name);
      dataFilePath = dataFilePath + File.separator + this.tif_file_name;
      Iterator attachments = message.getAttachments();
      if (attachments.hasNext()) {
        AttachmentPart att = (AttachmentPart) attachments.next();
        printf("AttachmentPart.size(image size) = " + att.getSize());
        saveAttachment(att, dataFilePath);
      }
    }catch(IOException e){
      throw new AnyLinkException(300, e);
    } catch (SOAPException e) {
      throw new AnyLinkException(300, e);
    }
    return dataFilePath;
  }

  /**
   * Joins the two headers into one 242-byte array, with the image fields starting at offset 190.
   */
  private byte[] getImageHeaderBytes(DMBANCADATA dm){
    int commonHeaderLen = 190;
    int imageHeaderLen = 52;
    byte[] batchHeaderBytes = new byte[commonHeaderLen + imageHeaderLen];
    byte[] commonHeader = getCommonHeader(dm);
    byte[] imageHeader = getImageHeader(dm);
    System.arraycopy(commonHeader, 0, batchHeaderBytes, 0, commonHeaderLen);
    System.arraycopy(imageHeader, 0, batchHeaderBytes, commonHeaderLen, imageHeaderLen);
    return batchHeaderBytes;
  }

  /**
   * The cache key is the trimmed bank id followed by the trimmed business code, so 12 and 100001
   * give key 12100001. The value found is used as the file path itself. Payload 1 is written
   * whole, and an IOException is printed and rethrown.
   */
  private void saveSecondPayload(EBXMLMessage reqmsg, DMBANCADATA dm) throws IOException {
    
    String file_path = getLoadPath(dm.getHDB_BAK_ID().trim()
        +dm.getHDB_BIZ_CODE().trim());
    File f = new File(file_path.substring(0, file_path.lastIndexOf(File.separator)));
    mkdirs(file_path);
    PayloadContainer pcont = reqmsg.getPayloadContainer(1);
    try {
      byte[] batchData  = pcont.getPayloadBytes();
      saveBatchFile(  batchData, file_path);
      printf("payload byte size = " + batchData.length);
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
  }
  
  /**
   * Writes payload 1 to the dataFilePath prepared by setBasicCode, so that method must run first.
   */
  private String saveSecondPayloadR(EBXMLMessage reqmsg, DMBANCADATA dm) throws AnyLinkException {
    try {
      PayloadContainer pcont = reqmsg.getPayloadContainer(1);
      byte[] batchData  = pcont.getPayloadBytes();
      saveBatchFile(  batchData, dataFilePath);
      printf("payload byte size = " + batchData.length);
    } catch (IOException e) {
      throw new AnyLinkException(300, e);
    }
    return dataFilePath;
  }
  
  /**
   * Creates the parent directory, then overwrites any existing file at the path with the whole
   * array.
   */
  private void saveBatchFile(byte[] batchData, String file_path) throws FileNotFoundException, IOException{
    mkdirs(file_path);
    File batchFile = new File (file_path);
    
    FileOutputStream fos = new FileOutputStream(batchFile);
    fos.write(batchData);
    fos.flush();
    fos.close();
  }
  
  /**
   * The configured value is the file path itself. Only the first attachment is saved: extras are
   * ignored, and with none nothing is written.
   */
  private void saveFirstPayload(SOAPMessage message,DMBANCADATA dm) throws IOException, SOAPException {
    String file_path = getLoadPath(dm.getHDB_BAK_ID().trim()
        +dm.getHDB_BIZ_CODE().trim());
    mkdirs(file_path);
    Iterator attachments = message.getAttachments();
    if (attachments.hasNext()) {
      AttachmentPart att = (AttachmentPart) attachments.next();
      saveAttachment(att, file_path);
    }
  }

  /**
   * Relies on dataFilePath from setBasicCode. It returns that path even when there was no
   * attachment to save.
   */
  private String saveFirstPayloadR(SOAPMessage message, DMBANCADATA dm) throws IOException, SOAPException {
    mkdirs(dataFilePath);
    Iterator attachments = message.getAttachments();
    if (attachments.hasNext()) {
      AttachmentPart att = (AttachmentPart) attachments.next();
      saveAttachment(att, dataFilePath);
    }
    
    return dataFilePath;
  }
  
  /**
   * Both generated names are checked against the root before anything is written, because they are
   * built from header fields. The first attachment becomes the .tif. The .inf is written from sb
   * in the platform default charset, even when there is no attachment.
   */
  private void saveImageFile(SOAPMessage message) throws IOException, SOAPException{
    
    String file_root = getLoadPath(SOAP_IMAGE_BATCH_PATH);
    File root_dir = new File(file_root);
    // The trailing separator makes mkdirs create file_root itself rather than only its parent.
    mkdirs(file_root + fs);
    String fs = System.getProperty("file.separator");
    checkInsideDir(file_root, tif_file_name);
    checkInsideDir(file_root, inf_file_name);
    Iterator attachments = message.getAttachments();
    if (attachments.hasNext()) {
      AttachmentPart att = (AttachmentPart) attachments.next();
      printf("AttachmentPart.size(image size) = " + att.getSize());
      saveAttachment(att, file_root+fs+tif_file_name);
    }
    FileOutputStream fos = new FileOutputStream(file_root+fs+inf_file_name);
    try {
      fos.write(sb.toString().getBytes());
      fos.flush();
    } finally {
      fos.close();
    }
  }
  
  /**
   * Copies the image fields, derives both file names and builds the .inf text. It must run before
   * saveImageFile or before getFileName uses the names.
   */
  private void setImageFileName(DMBANCADATA dm) throws IOException,SOAPException {
    String line = System.getProperty("line.separator");
    String yyyyMMdd = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
    String HDB_BAK_ID = dm.getHDB_BAK_ID().trim();
    // A two-character bank id is left-padded to three, so 12 becomes 012. Other lengths are kept
    // as they are.
    if(HDB_BAK_ID.length()==2){
      HDB_BAK_ID = "0"+HDB_BAK_ID;
    }
    HDB_CUR_NOW = dm.getHDB_CUR_NOW();
    HDB_CUR_TOT = dm.getHDB_CUR_TOT();
    HDB_CUR_FILE = dm.getHDB_CUR_FILE();
    HDB_TOT_FILE = dm.getHDB_TOT_FILE();
    HDB_DOC_CASE = dm.getHDB_DOC_CASE();
    IMG_SIZE = dm.getIMG_SIZE();
    // Parsing strips leading zeros, so 0001024 becomes 1024. The value is not trimmed first, so
    // spaces or non-digits throw NumberFormatException.
    IMG_SIZE = new Integer(IMG_SIZE).toString();
    B_CONT_NO = dm.getB_CONT_NO();
    APPL_NO = dm.getAPPL_NO();
    DOC_GUBUN = dm.getDOC_GUBUN();

    // Bank 012, APPL_NO A100, file 01 of 03 gives 012_ plus today as yyyyMMdd plus _IMGA100_0103,
    // then .tif or .inf. APPL_NO and the file counters go in untrimmed.
    String temp_file_name = HDB_BAK_ID+"_"+yyyyMMdd+"_IMG"+APPL_NO+"_"+HDB_CUR_FILE+HDB_TOT_FILE;
    tif_file_name = temp_file_name+".tif";
    inf_file_name = temp_file_name+".inf";
    
    sb = new StringBuffer();
    sb.append("[COMMON]"+line);
    sb.append("IMG_SIZE="+IMG_SIZE+line);
    sb.append("B_CONT_NO="+B_CONT_NO+line);
    sb.append("APPL_NO="+APPL_NO+line);
    sb.append("DOC_GUBUN="+DOC_GUBUN+line);
    sb.append("HDB_CUR_NOW="+HDB_CUR_NOW+line);
    sb.append("HDB_CUR_TOT="+HDB_CUR_TOT+line);
    sb.append("HDB_CUR_FILE="+HDB_CUR_FILE+line);
    sb.append("HDB_TOT_FILE="+HDB_TOT_FILE+line);
    sb.append("HDB_DOC_CASE="+HDB_DOC_CASE+line);
    // The last line gets no trailing line separator.
    sb.append("HDB_BAK_ID="+HDB_BAK_ID);
  }
  
  /**
   * Expects the request element to be the very first child node of the SOAP body, since that node
   * is cast straight to Element.
   */
  private DMBANCADATA getBancaHeader(SOAPMessage message) throws SOAPException {
    Element resElem = null;
    DMBANCADATA dm = null;
    try {
      SOAPBody soapBody = message.getSOAPBody();
      resElem = (Element) soapBody.getFirstChild();
    } catch (SOAPException e) {
     throw e;
    }
    ProcessBancaHeader bancaData = new ProcessBancaHeader(resElem);
    dm = bancaData.getDm();
    return dm;    
  }
    
  /**
   * Serializes every HeaderArea element under the first body element into one buffer, in document
   * order, and parses the buffer as a new SOAP message. SAX and IO errors are wrapped in
   * SOAPException.
   */
  private SOAPMessage returnMSG(SOAPMessage reqMsg,String result) throws SOAPException {
    SOAPMessage resMsg = null;
    try {
      SOAPEnvelope env = reqMsg.getSOAPPart().getEnvelope();
      SOAPBody sb = env.getBody();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      
      Iterator itRequests = sb.getChildElements();
      if (itRequests.hasNext()) {
        SOAPBodyElement elRequest = (SOAPBodyElement) itRequests.next();
        NodeList banchaList = elRequest.getChildNodes();
        for(int i=0;i<banchaList.getLength();i++){
          if(banchaList.item(i).getNodeType()==Element.ELEMENT_NODE){
            String area = banchaList.item(i).getNodeName();
            if("HeaderArea".equals(area)){
              XMLUtils.ElementToStream((Element)banchaList.item(i), baos);    
            }
          }
          
        }
      }
      
      resMsg = SoapUtil.makeSOAPMessageFromRawXml(baos.toByteArray());
      return resMsg;
      
    } catch (SAXException e) {
      throw new SOAPException(e);
    } catch (IOException e) {
      throw new SOAPException(e);
    } catch (SOAPException e) {
      throw new SOAPException(e);
    }
  }
 
  private TargetXmlData getTargetXmlData(byte[] xmlBytes) throws SAXException, IOException {
    TargetXmlData xmlData = new TargetXmlData();
    xmlData.xmlBytes = xmlBytes;
    xmlData.xmlDoc = XmlUtil.makeDocument(xmlBytes);
    return xmlData;
  }
  
  /**
   * Looks the key up in the property cache, defaulting to an empty string, and expands any $DATE
   * token. An empty result falls back to loadProp. IOException is thrown when both sources give
   * nothing.
   */
  private String getLoadPath(String key) throws FileNotFoundException, IOException{
    System.out.println(">> SOAPBatch#getLoadPath key : "+key);
    printf("key : "+key);
    String file_root = CommonCache.getProperty(key, "");
    printf("before file_root : "+file_root);
    file_root = reservedProcess(file_root);
    printf("after file_root : "+file_root);
    
    if(file_root==null|"".equals(file_root)){
      file_root = loadProp();
      if(file_root==null|"".equals(file_root)){
        throw new IOException("Can not find file_root property or is empty."
            +" Observe property file or table.");
      }
    }
    
    return file_root;
  }
  
  /**
   * Reads SOAP.BATCH from XMLbatchsave.properties in lib/application under the jeus.home system
   * property. Each $FROM is then replaced with fromPartyId.
   */
  private String loadProp() throws FileNotFoundException, IOException{
    String filename = 
    System.getProperty("jeus.home") +fs+"lib"+fs+"application"+fs+
    "XMLbatchsave.properties";
    Properties props = new Properties();
    InputStream is = new FileInputStream(filename);
    props.load(is);
    is.close();
    String file_root = props.getProperty("SOAP.BATCH");
    if(file_root==null|"".equals(file_root)){
      throw new IOException("Can not find file_root property or is empty. Observe property file.");
    }
    file_root.toUpperCase();
    // A party id containing .. is refused so that it cannot climb directories once substituted
    // into the path.
    if(fromPartyId != null && fromPartyId.indexOf("..") > -1){
      throw new IOException("Invalid party id in file route : " + fromPartyId);
    }
    file_root = StringUtils.replace(file_root, "$FROM", fromPartyId);
    return file_root;
  }

  /**
   * Writes batchData as file_name inside file_root, overwriting any existing file. mkdirs gets
   * file_root with no trailing separator, so it ensures the parent of file_root.
   */
  private void saveBatchFile(String file_root, String file_name, byte[] batchData) throws FileNotFoundException, IOException {
    printf("payload byte size = " + batchData.length);
    mkdirs(file_root);
    File dir = new File(file_root);
    File batchFile = new File (file_root+fs+file_name);
    FileOutputStream fos = new FileOutputStream(batchFile);
    fos.write(batchData);
    fos.flush();
    fos.close();
  }
  
  // Replaces a "$DATE(pattern)" token with the current date formatted by that pattern.
  private String reservedProcess(String befor_file_name) {
    String reserved_date = "$DATE";
    printf("befor_file_name = "+befor_file_name);
    Calendar cal = Calendar.getInstance();
    if(befor_file_name.indexOf(reserved_date)>-1){
      int offset = befor_file_name.indexOf(reserved_date);
      // The first ) anywhere in the string ends the token. For /bat/$DATE(yyyyMMdd)/a.dat the
      // token is $DATE(yyyyMMdd) and the pattern is the text between the brackets. Every copy of
      // that exact token is replaced.
      int toffset = befor_file_name.indexOf(')');
      String reserv_date = befor_file_name.substring(offset,toffset+1);
      String date_pattern = befor_file_name.substring(offset+reserved_date.length()+1, toffset);
      String replace_value = new SimpleDateFormat(date_pattern).format(cal.getTime());
      befor_file_name = StringUtils.replace(befor_file_name,reserv_date,replace_value);
      printf("after_file_name = " + befor_file_name);
    }
    return befor_file_name;
  }

  /**
   * Lays 25 trimmed header fields side by side in a 190-byte record. Each value goes into its own
   * fixed-size buffer, and the buffers are placed at running offsets: TRX_ID at 0-8, SYS_ID at
   * 9-11, DOC_LEN at 12-21, ending with INS_EXT at 160-189.
   */
  private byte[] getCommonHeader(DMBANCADATA dm) {
    byte[] commonHeader = new byte[190];
    byte[] HDB_TRX_ID_BYTE  = new byte[9];
    byte[] HDB_SYS_ID_BYTE  = new byte[3];
    byte[] HDB_DOC_LEN_BYTE  = new byte[10];
    byte[] HDB_DAT_GBN_BYTE  = new byte[1];
    byte[] HDB_INS_ID_BYTE  = new byte[3];
    byte[] HDB_BAK_CLS_BYTE  = new byte[2];
    byte[] HDB_BAK_ID_BYTE  = new byte[3];
    byte[] HDB_DOC_CODE_BYTE  = new byte[4];
    byte[] HDB_BIZ_CODE_BYTE  = new byte[6];
    byte[] HDB_TRA_FLAG_BYTE  = new byte[1];
    byte[] HDB_DOC_STATUS_BYTE  = new byte[3];
    byte[] HDB_RET_CODE_BYTE  = new byte[3];
    byte[] HDB_SND_DATE_BYTE  = new byte[8];
    byte[] HDB_SND_TIME_BYTE  = new byte[6];
    byte[] HDB_BAK_DOCSEQ_BYTE  = new byte[8];
    byte[] HDB_INS_DOCSEQ_BYTE  = new byte[8];
    byte[] HDB_TXN_DATE_BYTE  = new byte[8];
    byte[] HDB_TOT_FILE_BYTE  = new byte[2];
    byte[] HDB_CUR_FILE_BYTE  = new byte[2];
    byte[] HDB_DOC_NAME_BYTE  = new byte[30];
    byte[] HDB_CUR_TOT_BYTE  = new byte[2];
    byte[] HDB_CUR_NOW_BYTE  = new byte[2];
    byte[] HDB_DOC_CASE_BYTE  = new byte[6];
    byte[] HDB_BAK_EXT_BYTE  = new byte[30];
    byte[] HDB_INS_EXT_BYTE  = new byte[30];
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
    copyBytes(HDB_TRX_ID, HDB_TRX_ID_BYTE);
    copyBytes(HDB_SYS_ID, HDB_SYS_ID_BYTE);
    copyBytes(HDB_DOC_LEN, HDB_DOC_LEN_BYTE);
    copyBytes(HDB_DAT_GBN, HDB_DAT_GBN_BYTE);
    copyBytes(HDB_INS_ID, HDB_INS_ID_BYTE);
    copyBytes(HDB_BAK_CLS, HDB_BAK_CLS_BYTE);
    copyBytes(HDB_BAK_ID, HDB_BAK_ID_BYTE);
    copyBytes(HDB_DOC_CODE, HDB_DOC_CODE_BYTE);
    copyBytes(HDB_BIZ_CODE, HDB_BIZ_CODE_BYTE);
    copyBytes(HDB_TRA_FLAG, HDB_TRA_FLAG_BYTE);
    copyBytes(HDB_DOC_STATUS, HDB_DOC_STATUS_BYTE);
    copyBytes(HDB_RET_CODE, HDB_RET_CODE_BYTE);
    copyBytes(HDB_SND_DATE, HDB_SND_DATE_BYTE);
    copyBytes(HDB_SND_TIME, HDB_SND_TIME_BYTE);
    copyBytes(HDB_BAK_DOCSEQ, HDB_BAK_DOCSEQ_BYTE);
    copyBytes(HDB_INS_DOCSEQ, HDB_INS_DOCSEQ_BYTE);
    copyBytes(HDB_TXN_DATE, HDB_TXN_DATE_BYTE);
    copyBytes(HDB_TOT_FILE, HDB_TOT_FILE_BYTE);
    copyBytes(HDB_CUR_FILE, HDB_CUR_FILE_BYTE);
    copyBytes(HDB_DOC_NAME, HDB_DOC_NAME_BYTE);
    copyBytes(HDB_CUR_TOT, HDB_CUR_TOT_BYTE);
    copyBytes(HDB_CUR_NOW, HDB_CUR_NOW_BYTE);
    copyBytes(HDB_DOC_CASE, HDB_DOC_CASE_BYTE);
    copyBytes(HDB_BAK_EXT, HDB_BAK_EXT_BYTE);
    copyBytes(HDB_INS_EXT, HDB_INS_EXT_BYTE);
    // Each offset is the previous offset plus the previous width. Changing one width means
    // shifting every later offset and the 190 total, which getImageHeaderBytes also relies on.
    System.arraycopy(HDB_TRX_ID_BYTE, 0, commonHeader, 0, HDB_TRX_ID_BYTE.length);
    System.arraycopy(HDB_SYS_ID_BYTE, 0, commonHeader, 9, HDB_SYS_ID_BYTE.length);
    System.arraycopy(HDB_DOC_LEN_BYTE, 0, commonHeader, 12, HDB_DOC_LEN_BYTE.length);
    System.arraycopy(HDB_DAT_GBN_BYTE, 0, commonHeader, 22, HDB_DAT_GBN_BYTE.length);
    System.arraycopy(HDB_INS_ID_BYTE, 0, commonHeader, 23, HDB_INS_ID_BYTE.length);
    System.arraycopy(HDB_BAK_CLS_BYTE, 0, commonHeader, 26, HDB_BAK_CLS_BYTE.length);
    System.arraycopy(HDB_BAK_ID_BYTE, 0, commonHeader, 28, HDB_BAK_ID_BYTE.length);
    System.arraycopy(HDB_DOC_CODE_BYTE, 0, commonHeader, 31, HDB_DOC_CODE_BYTE.length);
    System.arraycopy(HDB_BIZ_CODE_BYTE, 0, commonHeader, 35, HDB_BIZ_CODE_BYTE.length);
    System.arraycopy(HDB_TRA_FLAG_BYTE, 0, commonHeader, 41, HDB_TRA_FLAG_BYTE.length);
    System.arraycopy(HDB_DOC_STATUS_BYTE, 0, commonHeader, 42, HDB_DOC_STATUS_BYTE.length);
    System.arraycopy(HDB_RET_CODE_BYTE, 0, commonHeader, 45, HDB_RET_CODE_BYTE.length);
    System.arraycopy(HDB_SND_DATE_BYTE, 0, commonHeader, 48, HDB_SND_DATE_BYTE.length);
    System.arraycopy(HDB_SND_TIME_BYTE, 0, commonHeader, 56, HDB_SND_TIME_BYTE.length);
    System.arraycopy(HDB_BAK_DOCSEQ_BYTE, 0, commonHeader, 62, HDB_BAK_DOCSEQ_BYTE.length);
    System.arraycopy(HDB_INS_DOCSEQ_BYTE, 0, commonHeader, 70, HDB_INS_DOCSEQ_BYTE.length);
    System.arraycopy(HDB_TXN_DATE_BYTE, 0, commonHeader, 78, HDB_TXN_DATE_BYTE.length);
    System.arraycopy(HDB_TOT_FILE_BYTE, 0, commonHeader, 86, HDB_TOT_FILE_BYTE.length);
    System.arraycopy(HDB_CUR_FILE_BYTE, 0, commonHeader, 88, HDB_CUR_FILE_BYTE.length);
    System.arraycopy(HDB_DOC_NAME_BYTE, 0, commonHeader, 90, HDB_DOC_NAME_BYTE.length);
    System.arraycopy(HDB_CUR_TOT_BYTE, 0, commonHeader, 120, HDB_CUR_TOT_BYTE.length);
    System.arraycopy(HDB_CUR_NOW_BYTE, 0, commonHeader, 122, HDB_CUR_NOW_BYTE.length);
    System.arraycopy(HDB_DOC_CASE_BYTE, 0, commonHeader, 124, HDB_DOC_CASE_BYTE.length);
    System.arraycopy(HDB_BAK_EXT_BYTE, 0, commonHeader, 130, HDB_BAK_EXT_BYTE.length);
    System.arraycopy(HDB_INS_EXT_BYTE, 0, commonHeader, 160, HDB_INS_EXT_BYTE.length);
    return commonHeader;
  }
  
  /**
   * Builds 52 bytes: IMG_SIZE (10) at 0, B_CONT_NO (20) at 10, APPL_NO (20) at 30, DOC_GUBUN (2)
   * at 50. Unlike setImageFileName, values are trimmed and IMG_SIZE keeps its leading zeros.
   */
  private byte[] getImageHeader(DMBANCADATA dm) {
    byte[] imageHeader = new byte[52];
    byte[] IMG_SIZE_BYTE  = new byte[10];
    byte[] B_CONT_NO_BYTE  = new byte[20];
    byte[] APPL_NO_BYTE  = new byte[20];
    byte[] DOC_GUBUN_BYTE = new byte[2];
    String IMG_SIZE = dm.getIMG_SIZE().trim();
    String B_CONT_NO = dm.getB_CONT_NO().trim();
    String APPL_NO = dm.getAPPL_NO().trim();
    String DOC_GUBUN = dm.getDOC_GUBUN().trim();
    copyBytes(IMG_SIZE, IMG_SIZE_BYTE);
    copyBytes(B_CONT_NO, B_CONT_NO_BYTE);
    copyBytes(APPL_NO, APPL_NO_BYTE);
    copyBytes(DOC_GUBUN, DOC_GUBUN_BYTE);
    System.arraycopy(IMG_SIZE_BYTE, 0, imageHeader, 0, IMG_SIZE_BYTE.length);
    System.arraycopy(B_CONT_NO_BYTE, 0, imageHeader, 10, B_CONT_NO_BYTE.length);
    System.arraycopy(APPL_NO_BYTE, 0, imageHeader, 30, APPL_NO_BYTE.length);
    System.arraycopy(DOC_GUBUN_BYTE, 0, imageHeader, 50, DOC_GUBUN_BYTE.length);
    return imageHeader;
  }
  
  /**
   * Creates the directory named by everything before the last separator. A file path thus gets its
   * parent made, and a path ending in a separator gets itself made. A path with no separator
   * throws IOException. Returns false when the directory already existed or could not be made.
   */
  private boolean mkdirs(String parent) throws IOException{
    boolean flag = false;
    int beginIndex = parent.lastIndexOf(File.separator);
    if(beginIndex==-1){
      throw new IOException("Error : Can not find File.separator("+File.separator+") in file route - "+parent);
    }
    File batchDir = new File(parent.substring(0, beginIndex));
    if(!batchDir.exists()){
      flag=  batchDir.mkdirs();
      if(flag){
        printf(">>> mkdirs batchDir : "+batchDir+" made");
      }else{
        printf(">>> mkdirs batchDir : "+batchDir+" make failed");
      }
    }
    return flag;
  }
  
  /**
   * Resolves both paths canonically, so .. segments and links are followed before comparing. A
   * name such as ../x is rejected.
   */
  private void checkInsideDir(String baseDir, String name) throws IOException {
    File base = new File(baseDir).getCanonicalFile();
    File target = new File(base, name).getCanonicalFile();
    String basePath = base.getPath();
    // The trailing separator stops a sibling such as /data/img2 from passing as inside base
    // /data/img.
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    if (!target.getPath().startsWith(basePath)) {
      throw new IOException("File name " + name + " is outside of directory " + baseDir);
    }
  }
  
  /**
   * Encodes in the platform default charset and copies from the left. Longer values are cut to the
   * field width, and shorter ones leave zero bytes behind, so 12 in a 3-byte field gives
   * '1','2',0. A cut can split a multibyte character.
   */
  static void copyBytes(String value, byte[] dest) {
    byte[] src = value.getBytes();
    System.arraycopy(src, 0, dest, 0, Math.min(src.length, dest.length));
  }
  
  /** Writes the attachment's content to the file; both streams are closed whatever happens. */
  private void saveAttachment(AttachmentPart att, String path) throws IOException, SOAPException {
    InputStream is = att.getDataHandler().getInputStream();
    try {
      FileOutputStream os = new FileOutputStream(path);
      try {
        // Streams the whole attachment without buffering it in memory, overwriting any existing
        // file at path.
        FileUtil.copyLarge(is, os);
      } finally {
        os.close();
      }
    } finally {
      is.close();
    }
  }

  /**
   * Prints the text to standard output with the runtime class as a prefix. No format arguments are
   * applied.
   */
  private void printf(String str){
    System.out.println("["+this.getClass()+"]"+str);
  }
}
