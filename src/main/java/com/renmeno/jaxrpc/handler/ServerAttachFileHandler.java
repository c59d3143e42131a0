/*
 * Server-side JAX-RPC handler that writes every attachment of an incoming request to a file in a
 * fixed data directory, named from the attachment's Content-ID. Responses and faults pass through
 * with only a log line, and init just stores the HandlerInfo.
 */
package com.renmeno.jaxrpc.handler;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

public class ServerAttachFileHandler implements Handler   {

    private HandlerInfo handlerInfo;

    public boolean handleRequest(MessageContext context) {
        System.out.println("**********************ServerAttachFileHandler.handleRequest 디버그 시작*********************");

        SOAPMessageContext   sctx    = (SOAPMessageContext)context;
        SOAPMessage          message = sctx.getMessage();
        try{
	    // With no attachments the loop is skipped and the request proceeds.
	    Iterator it = message.getAttachments();
	    while(it.hasNext()){
		//첨부 파일을 웹서버 안의 data 위치에 저장
		//att.getContentId() 메소드를 이용하여 그 파일의 이름을 알 수 있습니다.

		AttachmentPart att = (AttachmentPart)it.next();

		DataHandler dh = att.getDataHandler();

		InputStream is = dh.getInputStream();

		System.out.println("att.getContentId()="+att.getContentId());

		// Keep only the last path segment so the file stays inside the data directory.
		String fileName = String.valueOf(att.getContentId());
		// Cuts after the later of the last '/' or '\\': "../x/a.txt" becomes "a.txt", and a null
		// Content-ID becomes the name "null" through valueOf.
		fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);

		// FileOutputStream replaces an existing file, so two attachments with the same Content-ID
		// leave only the last one.
		FileOutputStream fileOut = new FileOutputStream("I:/jeus/Jeus42/webhome/servlet_home/webapps/soap/WEB-INF/data/"+fileName);
		try{
		    // Copies one byte per read until -1 marks the end; the finally closes the file even
		    // when reading fails.
		    while(true){
			int c = is.read();
			if(c==-1) break;
			fileOut.write(c);
		    }
		    System.out.println(att.getContentId()+" is saved");
		}finally{
		    fileOut.close();
		}
	    }
	}catch (Exception e){
	    e.printStackTrace();
	    // A failure on any attachment rejects the whole request, and files already written remain
	    // on disk.
	    throw new JAXRPCException(e);
	}
	System.out.println("**********************ServerAttachFileHandler.handleRequest 디버그 끝*********************");

        boolean flag = true;
        return flag;
    }

    public boolean handleResponse(MessageContext context) {
	    System.out.println("**********************ServerAttachFileHandler.handleResponse 디버그 시작*********************");
        return true;
    }

    public boolean handleFault(MessageContext context) {
        System.out.println("**********************ServerAttachFileHandler.handleFault 디버그 시작*********************");
        return true;
    }

    public void init(HandlerInfo handlerInfo) {
        System.out.println("**********************ServerAttachFileHandler.init 디버그 시작*********************");
        this.handlerInfo = handlerInfo;

        handlerInfo.getHandlerConfig();
    }

    public void destroy() {
        System.out.println("**********************ServerAttachFileHandler.destroy 디버그 시작*********************");
    }

    public QName[] getHeaders() {
        System.out.println("**********************ServerAttachFileHandler.getHeaders 디버그 시작*********************");
        return null;
    }


    /**
     * Same chunked copy as the client handler: null in gives null, and an IOException returns what
     * was read so far.
     */
    private static byte[] getStreamValue(InputStream in){
	    if(in==null) return null;
	    ByteArrayOutputStream    stream    = new ByteArrayOutputStream();

	    try {
		byte[]   buf   = new    byte[1024];
		int count = in.read(buf);
		while   (count != -1 )    {
		    stream.write(buf, 0, count);
		    count = in.read(buf);
		}
	}  catch   (IOException e)    {
	    System.out.println(e);
	}
	return    stream.toByteArray();
    }
}
