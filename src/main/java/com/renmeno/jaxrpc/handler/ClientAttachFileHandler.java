/*
 * Client-side JAX-RPC handler that attaches files to each outgoing SOAP request. init must run
 * first to store the String array from the handler config entry "files". handleRequest then reads
 * each listed file fully into memory with readFileFully, wraps the bytes in the inner
 * ByteDataSource, and adds them as an attachment whose Content-ID is the file's base name.
 * Responses are printed to standard output, faults are only logged, and every callback returns
 * true so the handler chain continues.
 */
package com.renmeno.jaxrpc.handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

public class ClientAttachFileHandler implements Handler  {

    private HandlerInfo handlerInfo;
    private String[] files_location;

    public boolean handleRequest(MessageContext context) {
        System.out.println("**********************ClientAttachFileHandler.handleRequest 디버그 시작*********************");
	String fs = System.getProperty("file.separator");  // Platform file separator.

	SOAPMessageContext sctx = (SOAPMessageContext)context;

        SOAPMessage message = sctx.getMessage();

        try{

	    for(int i=0; i<files_location.length; i++){

		//파일 이름추출.
		int post = files_location[i].lastIndexOf(fs);
		// A path without this separator gives lastIndexOf -1, so substring(0) keeps the whole
		// path; "/tmp/a.txt" on a Unix host gives "a.txt".
		String file_name = files_location[i].substring(post+1);

		// 파일데이타 추출.
		byte[] bodyBytes = readFileFully(files_location[i]);

		//파일을 붙인다.
		DataHandler dhAttachment = new DataHandler(new ByteDataSource("attachment","application/binary",bodyBytes));
		// createAttachmentPart only builds the part; it reaches the message through
		// addAttachmentPart below.
		AttachmentPart ap = message.createAttachmentPart(dhAttachment);

		// AttachmentPart에  Content-ID 값을 지정.
		// 여기서 지정한 값은 HTTP의 Mime헤더 중  [Content-ID] 값으로 지정된다.
		// 이 값은 추후 server 로 전송된 file명이 된다.
		ap.setContentId(""+file_name);

		message.addAttachmentPart(ap);
	    }
	}catch (Exception e){
	     // One failing file aborts the whole request, and files attached before it stay on the
	     // message.
	     e.printStackTrace();
	     throw new JAXRPCException(e);
        }

        boolean flag = true;
        return flag;
    }

    public boolean handleResponse(MessageContext context) {
        System.out.println("**********************ClientAttachFileHandler.handleResponse 디버그 시작*********************");

        SOAPMessageContext   sctx     = (SOAPMessageContext)context;
        SOAPMessage          message  = sctx.getMessage();

        try{
		System.out.println("**********************ClientAttachFileHandler.handleResponse 디버그 시작*********************");

		// writeTo serializes the whole response, attachments included.
		message.writeTo(System.out);

		System.out.println("**********************ClientAttachFileHandler.handleResponse 디버그 끝*********************");

        }catch (Exception e){
            e.printStackTrace();
        }

        boolean flag = true;
        return flag;
    }

    public boolean handleFault(MessageContext context) {

        System.out.println("**********************ClientAttachFileHandler.handleFault 디버그 시작*********************");
        return true;
    }

    public void init(HandlerInfo handlerInfo) {
	    System.out.println("**********************ClientAttachFileHandler.init 디버그 시작*********************");
        this.handlerInfo = handlerInfo;

	Map map = handlerInfo.getHandlerConfig();

	// The cast requires the config value to be a String[].
	files_location = (String[])map.get("files");
    }

    public void destroy() {

        System.out.println("**********************ClientAttachFileHandler.destroy 디버그 시작*********************");
    }


    public QName[] getHeaders() {

        System.out.println("**********************ClientAttachFileHandler.getHeaders 디버그 시작*********************");
        return null;
    }

    //파일읽기메소드.
    private static byte[] readFileFully(String filepath) throws IOException
    {
	System.out.println("filepath : "+filepath);
	File file = new File(filepath);
	FileInputStream fis = new FileInputStream(file);

	try
	{
	    long length = file.length();
	    // The buffer is sized from File.length, so a file of Integer.MAX_VALUE bytes or more is
	    // refused before allocation.
	    if (length >= Integer.MAX_VALUE)
		throw new IOException("File '"+filepath+"' is too large.");

	    byte[] filedata = new byte[(int)length];
    int offset = 0;
    int numRead = 0;
    // read may return fewer bytes than asked, so offset advances until the buffer is full or read
    // returns -1; ending early leaves offset short and raises the exception below.
    while ((offset < filedata.length)
	   && ((numRead=fis.read(filedata, offset, filedata.length-offset)) >= 0))
	    {
		offset += numRead;
	    }

    if (offset < filedata.length)
	throw new IOException("Could not completely read file '"+filepath+"'");

    fis.close();
	        return filedata;
	} catch (IOException e)
	{
	    throw e;
	}
         finally
	    {
	        if (fis != null)
			fis.close();
	    }

    }
    /**
     * Each getInputStream call returns a fresh stream over the same bytes, so the attachment can
     * be read more than once; writes to getOutputStream go to a separate buffer the input side
     * never sees.
     */
    class ByteDataSource implements DataSource{
	    private String name;
	    private String contentType;
	    private byte[] data;
	    private OutputStream os;
	    public ByteDataSource(String _name,String _contentType,byte[] _data){
		    name = _name;
		    data = _data;
		    contentType = _contentType;
		    os = new ByteArrayOutputStream();
	    }
	    public String getContentType(){
		    return contentType;
	    }
	    public InputStream getInputStream(){
		    return new ByteArrayInputStream(data);
	    }
	    public String getName(){
		    return name;
	    }
	    public OutputStream getOutputStream(){
		    return os;
	    }

    }

    /**
     * Copies the stream in 1024-byte chunks; a null stream gives null, and after an IOException
     * the bytes read so far are returned.
     */
    private static byte[] getStreamValue(InputStream in){
	    if(in==null) return null;
	    ByteArrayOutputStream stream    = new ByteArrayOutputStream();
	    try {
		byte[] buf = new   byte[1024];
		int count = in.read(buf);
		while ( count != -1 ){
		    stream.write(buf, 0, count);
		    count = in.read(buf);
		}
        }
        catch (IOException e)    {
            System.out.println(e);
        }
        return    stream.toByteArray();
    }
}
